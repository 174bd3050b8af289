/*
 * Request check that first says whether it applies to a request and then runs with the given
 * settings and patterns.
 */
package cn.lorriren.safe.support.http.request;

import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public interface HttpRequestChecker {
    boolean support(HttpServletRequest request);

    void check(HttpServletRequest request, HttpRequestProperties httpRequestProperties, List<Pattern> patterns);
}
