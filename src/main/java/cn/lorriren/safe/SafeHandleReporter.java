/*
 * Collects SafeHandleReport entries and reports them, given a Spring StopWatch.
 */
package cn.lorriren.safe;

import org.springframework.util.StopWatch;

public interface SafeHandleReporter {

  void addSafeHandleReport(SafeHandleReport report);

  void report(StopWatch sw);
}
