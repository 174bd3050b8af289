/*
 * Contract for a check on an outgoing response that rejects it by throwing SafeHandlerException.
 */
package cn.lorriren.safe.support.http;

import cn.lorriren.safe.SafeHandlerException;

import javax.servlet.http.HttpServletResponse;

public interface HttpResponceHeaderChecker {

    void check(HttpServletResponse response) throws SafeHandlerException;

}
