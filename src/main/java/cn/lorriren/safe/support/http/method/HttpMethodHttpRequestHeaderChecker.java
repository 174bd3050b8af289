/*
 * Marker type that lets the HTTP method check be injected on its own.
 */
package cn.lorriren.safe.support.http.method;

import cn.lorriren.safe.support.http.HttpRequestHeaderChecker;

public interface HttpMethodHttpRequestHeaderChecker extends HttpRequestHeaderChecker {
}
