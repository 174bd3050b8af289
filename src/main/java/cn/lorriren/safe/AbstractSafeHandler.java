/*
 * Base for request handlers that wrap a subclass check in a fixed template and record the outcome.
 * handle first asks support; for a supported request it has the strategy buffer the body, runs
 * doHandleInternal, and on success adds a request report. Any exception is logged, converted to a
 * SafeHandlerException, reported and rethrown. Either way the strategy resets the request
 * afterwards, and unsupported or passing requests continue down the chain. Subclasses can add to
 * either report through the two customize hooks.
 */
package cn.lorriren.safe;

import cn.lorriren.safe.annotation.PropertiesType;
import cn.lorriren.safe.util.RequestUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSafeHandler implements SafeHandler {
  protected final Logger logger = LoggerFactory.getLogger(getClass());
  protected final SafeHandleReporter reporter;
  protected final SafeRequestStrategy strategy;
  protected final HttpRequestMatcher requestMatcher;

  public AbstractSafeHandler(SafeHandleReporter reporter, SafeRequestStrategy strategy,
      HttpRequestMatcher requestMatcher) {
    this.reporter = reporter;
    this.strategy = strategy;
    this.requestMatcher = requestMatcher;
  }

  @Override
  public String getName() {
    // Uses the non-blank value of a PropertiesType annotation on the concrete class, otherwise its
    // simple name; e.g. an unannotated FooHandler is named "FooHandler".
    PropertiesType annotation = getClass().getAnnotation(PropertiesType.class);
    String value = annotation == null ? null : annotation.value();
    return StringUtils.isNoneBlank(value) ? value : getClass().getSimpleName();
  }

  /**
   * Accepts every request by default; subclasses override it to limit which requests reach
   * doHandleInternal.
   */
  @Override
  public boolean support(HttpServletRequest request) {
    return true;
  }

  @Override
  public final void handle(HttpServletRequest request, HttpServletResponse response,
      SafeHanderChain chain) throws SafeHandlerException {
    if (support(request)) {
      SafeHandlerException exception = null;
      try {
        // Called before doHandleInternal so that any body reading the check does works on the
        // buffered copy.
        strategy.copyOriginalInputStream(request);
        doHandleInternal(request, response);
        // Reached only when the check returns normally, so a failed request gets the exception
        // report instead of this one.
        reportRequest(request);
      } catch (Exception e) {
        if (logger.isErrorEnabled()) {
          logger.error(e.getMessage(), e);
        }
        exception = toSafeException(e);
        reportException(request, exception);
        // Rethrowing skips chain.doHandle below, so no later handler runs for a failed request.
        throw exception;
      } finally {
        // Runs on success and on failure, so the next reader of the request starts from a reset
        // state.
        strategy.reset(request);
      }
    }
    chain.doHandle(request, response);
  }

  protected void reportRequest(HttpServletRequest request) {
    getReporter()
        .addSafeHandleReport(
            SafeHandleReport.builderForPath(
                    requestMatcher.getUrlPathHelper().getLookupPathForRequest(request))
                .contentType(request.getContentType())
                .contentLength(request.getContentLength())
                .requestMethod(request.getMethod())
                .clientAddress(RequestUtils.getClientAddress(request))
                .headers(RequestUtils.getHeaders(request))
                .attributes(RequestUtils.getAttributes(request))
                .handler(this)
                .customize(i -> customizeReport(request, i))
                .build());
  }

  /**
   * Unlike reportRequest it sets no handler, so the report takes it from the exception through
   * SafeHandleReport.setException.
   */
  protected void reportException(HttpServletRequest request, SafeHandlerException exception) {
    getReporter()
        .addSafeHandleReport(
            SafeHandleReport.builderForException(
                    requestMatcher.getUrlPathHelper().getLookupPathForRequest(request), exception)
                .contentType(request.getContentType())
                .contentLength(request.getContentLength())
                .requestMethod(request.getMethod())
                .clientAddress(RequestUtils.getClientAddress(request))
                .headers(RequestUtils.getHeaders(request))
                .attributes(RequestUtils.getAttributes(request))
                .customize(i -> customizeExceptionReport(request, exception, i))
                .build());
  }

  /**
   * Both hooks run last in the builder chain, so they can add an extra description or override any
   * field set before them; both do nothing by default.
   */
  protected void customizeReport(HttpServletRequest request, SafeHandleReport.SafeHandleReportBuilder builder) {}

  protected void customizeExceptionReport(
      HttpServletRequest request, SafeHandlerException exception, SafeHandleReport.SafeHandleReportBuilder builder) {}

  protected abstract void doHandleInternal(HttpServletRequest request, HttpServletResponse response)
      throws SafeHandlerException;

  public SafeHandleReporter getReporter() {
    return reporter;
  }

  public HttpRequestMatcher getRequestMatcher() {
    return requestMatcher;
  }

  /**
   * A SafeHandlerException or subclass passes through unchanged and keeps its own handler;
   * anything else is wrapped with this handler, a fixed message and the original as cause.
   */
  public SafeHandlerException toSafeException(Exception e) {
    if (SafeHandlerException.class.isAssignableFrom(e.getClass())) {
      return (SafeHandlerException) e;
    } else {
      return new SafeHandlerException(this, "系统错误。", e);
    }
  }

  @Override
  public String toString() {
    return "Name: " + getName() + ", ErroCode: " + getErrorCode();
  }
}
