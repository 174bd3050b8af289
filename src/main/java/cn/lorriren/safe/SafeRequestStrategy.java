/*
 * Operations that wrap a request and then work on the wrapper: buffering and resetting the body,
 * replacing the stream holder, parameters and query string, and resetting a part's stream.
 * AbstractSafeHandler calls copyOriginalInputStream before each check and reset afterwards.
 */
package cn.lorriren.safe;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public interface SafeRequestStrategy {
  SafeRequestContext wrap(HttpServletRequest request, HttpServletResponse response);

  void reset(HttpServletRequest request);

  void reset(Part part, InputStream inputStream);

  void setStreamHolder(HttpServletRequest request, StreamHolder streamHolder);

  void setParamters(HttpServletRequest request, Map<String, List<String>> parameterMap);

  void setQueryString(HttpServletRequest request, String queryString);

  void copyOriginalInputStream(HttpServletRequest request);

  /** 通过请求获取请求包装器 SafeHttpRequest 。 */
  static Optional<SafeHttpRequestWrapper> getSafeHttpRequest(HttpServletRequest request) {
    // Matches only when the object itself is a SafeHttpRequestWrapper or subclass; one nested
    // inside another wrapper yields an empty Optional.
    if (SafeHttpRequestWrapper.class.isAssignableFrom(request.getClass())) {
      return Optional.of((SafeHttpRequestWrapper) request);
    }
    return Optional.empty();
  }
}
