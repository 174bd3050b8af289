/*
 * Unchecked exception that ties a failure to the SafeHandler that raised it, so reports and
 * exception handlers can read that handler's name and error code. Constructors without a handler
 * leave it null until setHandler is called.
 */
package cn.lorriren.safe;

public class SafeHandlerException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  private SafeHandler handler;

  public SafeHandlerException(SafeHandler handler) {
    this.handler = handler;
  }

  public SafeHandlerException(SafeHandler handler, String message) {
    super(message);
    this.handler = handler;
  }

  public SafeHandlerException(String message) {
    super(message);
  }

  public SafeHandlerException(SafeHandler handler, String message, Throwable cause) {
    super(message, cause);
    this.handler = handler;
  }

  public SafeHandlerException(SafeHandler handler, Throwable cause) {
    super(cause);
    this.handler = handler;
  }

  public SafeHandlerException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Both getters delegate to the handler, so they require one from a constructor or setHandler.
   */
  public int getErrorCode() {
    return handler.getErrorCode();
  }

  public String getHandlerName() {
    return handler.getName();
  }

  public SafeHandler getHandler() {
    return handler;
  }

  public void setHandler(SafeHandler handler) {
    this.handler = handler;
  }
}
