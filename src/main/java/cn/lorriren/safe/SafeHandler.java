/*
 * A handler in a chain: it may decline a request through support, and handle receives a
 * SafeHanderChain to pass the request on. Extending Spring's Ordered gives each handler an order
 * value.
 */
package cn.lorriren.safe;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.Ordered;

public interface SafeHandler extends Ordered {
  String getName();

  int getErrorCode();

  /** 是否处理该请求。 */
  boolean support(HttpServletRequest request);

  /** 拦截器处理方法。 */
  void handle(HttpServletRequest request, HttpServletResponse response, SafeHanderChain chain)
      throws SafeHandlerException;

  /**
   * Continuation a handler invokes to pass the request on, as AbstractSafeHandler does after its
   * own check.
   */
  public interface SafeHanderChain {
    void doHandle(HttpServletRequest request, HttpServletResponse response)
        throws SafeHandlerException;
  }
}
