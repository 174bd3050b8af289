/*
 * Contract for matching request paths against URL patterns, either a list or a single pattern,
 * given a request or an already extracted path. The exposed PathMatcher and UrlPathHelper let
 * callers compute lookup paths the same way the matcher does.
 */
package cn.lorriren.safe;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.PathMatcher;
import org.springframework.web.util.UrlPathHelper;

public interface HttpRequestMatcher {
  /** 多个确定的URL匹配。 */
  boolean match(List<String> pattern, HttpServletRequest request);

  /** 多个确定的URL匹配。 */
  boolean match(List<String> pattern, String requestPathWithContext);

  /** 单个模式URL匹配。 */
  boolean match(String pattern, HttpServletRequest request);

  /** 单个模式URL匹配。 */
  boolean match(String pattern, String requestPathWithContext);

  public PathMatcher getPathMatcher();

  public UrlPathHelper getUrlPathHelper();
}
