/*
 * Contract for Host-header checkers, naming the header they read as HEADER_HOST.
 */
package cn.lorriren.safe.support.http.host;

import cn.lorriren.safe.support.http.HttpRequestHeaderChecker;

public interface HostHttpRequestHeaderChecker extends HttpRequestHeaderChecker {

    String HEADER_HOST = "Host";
}
