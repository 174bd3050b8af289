/*
 * Holds one request and response together with a DefaultHttpRequestMatcher created for each
 * context, and tells whether the request targets the safeConf pages or the favicon.
 */
package cn.lorriren.safe;

import cn.lorriren.safe.support.DefaultHttpRequestMatcher;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;


public class SafeRequestContext {
  private HttpServletRequest request;
  private HttpServletResponse response;
  private HttpRequestMatcher requestMatcher;

  public SafeRequestContext(HttpServletRequest request, HttpServletResponse response) {
    this.requestMatcher = new DefaultHttpRequestMatcher();
    this.request = request;
    this.response = response;
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public HttpServletResponse getResponse() {
    return response;
  }

  /**
   * True when the path matches any of the three patterns, which cover the safeConf path,
   * everything below it and the favicon.
   */
  public boolean isSafeConfRequest() {
    // The matcher compares against the path within the application, without the context path.
    List<String> paths =
        Stream.of("/safeConf", "/safeConf" + "/**", "/favicon.ico")
            .collect(Collectors.toList());
    return requestMatcher.match(paths, request);
  }
}
