/*
 * Callback that receives a SafeHandlerException together with the request and response it arose
 * from.
 */
package cn.lorriren.safe;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface SafeExceptionHandler {
  /** 异常处理。 */
  void handle(
      HttpServletRequest request, HttpServletResponse response, SafeHandlerException exception);
}
