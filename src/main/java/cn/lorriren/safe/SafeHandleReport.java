/*
 * Mutable record of one handler run on one request: path, method, content type and length, client
 * address, headers and attributes, plus the handler and, on failure, its exception. Reports are
 * assembled through the nested builder, which fills a single instance in place, and toString
 * renders one as a log line. Setting an exception fills in the handler, and setting a handler
 * fills in the handler name, each only while still empty, so values set explicitly before them are
 * kept.
 */
package cn.lorriren.safe;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class SafeHandleReport {
  private String requestPath;
  private String contentType;
  private int contentLength;
  private String requestMethod;
  private String clientAddress;
  private Map<String, String> headers;
  private Map<String, String> attributes;
  private SafeHandlerException exception;
  private String extraDescription;
  private SafeHandler handler;
  private String handlerName;

  public String getRequestPath() {
    return requestPath;
  }

  public void setRequestPath(String requestPath) {
    this.requestPath = requestPath;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public int getContentLength() {
    return contentLength;
  }

  public void setContentLength(int contentLength) {
    this.contentLength = contentLength;
  }

  public String getRequestMethod() {
    return requestMethod;
  }

  public void setRequestMethod(String requestMethod) {
    this.requestMethod = requestMethod;
  }

  public String getClientAddress() {
    return clientAddress;
  }

  public void setClientAddress(String clientAddress) {
    this.clientAddress = clientAddress;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, String> attributes) {
    this.attributes = attributes;
  }

  public String getExtraDescription() {
    return extraDescription;
  }

  public void setExtraDescription(String extraDescription) {
    this.extraDescription = extraDescription;
  }

  public SafeHandlerException getException() {
    return exception;
  }

  public SafeHandler getHandler() {
    return handler;
  }

  /**
   * Takes the handler from the exception only when none is set yet, so a handler set earlier is
   * kept; the exception must not be null.
   */
  public void setException(SafeHandlerException exception) {
    this.exception = exception;
    if (handler == null) {
      this.handler = exception.getHandler();
    }
  }

  /**
   * Derives handlerName only when no name is set, so handlerName(...) called before handler(...)
   * keeps its value, while called after it overwrites the derived one.
   */
  public void setHandler(SafeHandler handler) {
    this.handler = handler;
    if (handlerName == null) {
      this.handlerName = handler.getName();
    }
  }

  public boolean hasException() {
    return exception != null;
  }

  public String getHandlerName() {
    return handlerName;
  }

  public void setHandlerName(String handlerName) {
    this.handlerName = handlerName;
  }

  /**
   * Starts with the handler's own getName() rather than the handlerName field, then a pass or fail
   * mark with the handler's error code, method + path (+ content type when non-blank), and the
   * optional address, exception message, extra description and three headers; it needs a non-null
   * handler.
   */
  @Override
  public String toString() {

    StringBuilder builder = new StringBuilder();
    builder.append(handler.getName());

    if (hasException()) {
      builder
          .append("，检查异常×")
          .append(" { 异常编码：")
          .append(handler.getErrorCode())
          .append(" ");
    } else {
      builder.append("，检查正常√");
    }
    builder
        .append(" { 请求：")
        .append(getRequestMethod())
        .append(" + ")
        .append(getRequestPath())
        .append(StringUtils.isNoneBlank(getContentType()) ? " + " + getContentType() : "");

    if (clientAddress != null) {
      builder.append(" , 客户端地址：").append(clientAddress);
    }
    if (hasException()) {
      builder.append(" , 异常消息：").append(exception.getMessage());
    }
    if (extraDescription != null) {
      builder.append(" , 额外描述：").append(extraDescription);
    }

    if (headers != null) {
      // The lookup is by exact key, so these headers appear only when the map holds lower-case
      // names or ignores case.
      if (headers.get("referer") != null) {
        builder.append(" , 来源Referer：").append(headers.get("referer"));
      }
      if (headers.get("origin") != null) {
        builder.append(" , 来源origin：").append(headers.get("origin"));
      }
      if (headers.get("host") != null) {
        builder.append(" , 请求host：").append(headers.get("host"));
      }
    }

    builder.append(" } ");
    return builder.toString();
  }

  public static SafeHandleReportBuilder builderForPath(String requestPath) {
    return new SafeHandleReportBuilder().requestPath(requestPath);
  }

  public static SafeHandleReportBuilder builderForException(
      String requestPath, SafeHandlerException exception) {
    return new SafeHandleReportBuilder().requestPath(requestPath).exception(exception);
  }

  public static String padTo32(String s) {
    return padTo(s, 32);
  }

  /**
   * Right-aligns s in a field of size characters: null or empty gives size spaces, a string
   * already at least size long is returned uncut, and e.g. padTo("abc", 5) gives "  abc".
   */
  public static String padTo(String s, int size) {
    if (StringUtils.isEmpty(s)) {
      return StringUtils.rightPad("", size, " ");
    } else if (size <= s.length()) {
      return s;
    } else {
      return StringUtils.leftPad(s, size, " ");
    }
  }

  /**
   * Each builder fills one report created in its instance initializer; build returns that same
   * object, so setters called after build still change it.
   */
  public static class SafeHandleReportBuilder {
    SafeHandleReport report;

    {
      report = new SafeHandleReport();
    }

    /**
     * Creates the headers map lazily on first use; if a map was passed to headers(...) earlier,
     * the entry goes into that caller's map itself.
     */
    public SafeHandleReportBuilder header(String name, String value) {
      Map<String, String> headers = report.getHeaders();
      if (headers == null) {
        headers = new HashMap<>();
        report.setHeaders(headers);
      }
      headers.put(name, value);
      return this;
    }

    public SafeHandleReportBuilder requestPath(String requestPath) {
      report.setRequestPath(requestPath);
      return this;
    }

    public SafeHandleReportBuilder headers(Map<String, String> headers) {
      report.setHeaders(headers);
      return this;
    }

    public SafeHandleReportBuilder attributes(Map<String, String> attributes) {
      report.setAttributes(attributes);
      return this;
    }

    public SafeHandleReportBuilder clientAddress(String clientAddress) {
      report.setClientAddress(clientAddress);
      return this;
    }

    public SafeHandleReportBuilder exception(SafeHandlerException exception) {
      report.setException(exception);
      return this;
    }

    public SafeHandleReportBuilder extraDescription(String extraDescription) {
      report.setExtraDescription(extraDescription);
      return this;
    }

    public SafeHandleReportBuilder requestMethod(String requestMethod) {
      report.setRequestMethod(requestMethod);
      return this;
    }

    public SafeHandleReportBuilder handler(SafeHandler handler) {
      report.setHandler(handler);
      return this;
    }

    public SafeHandleReportBuilder contentType(String contentType) {
      report.setContentType(contentType);
      return this;
    }

    public SafeHandleReportBuilder contentLength(int contentLength) {
      report.setContentLength(contentLength);
      return this;
    }

    public SafeHandleReportBuilder handlerName(String handlerName) {
      report.setHandlerName(handlerName);
      return this;
    }

    /**
     * Lets a caller apply further builder calls inline within a fluent chain; a null consumer is
     * ignored.
     */
    public SafeHandleReportBuilder customize(Consumer<SafeHandleReportBuilder> consumber) {
      if (consumber != null) {
        consumber.accept(this);
      }
      return this;
    }

    public SafeHandleReport build() {
      return this.report;
    }
  }
}
