/*
 * Contract for validating a request against replay, throwing SafeHandlerException on rejection.
 */
package cn.lorriren.safe.support.replay;

import cn.lorriren.safe.SafeHandlerException;

import javax.servlet.http.HttpServletRequest;

public interface ReplayHandler {

    void validate(HttpServletRequest request) throws SafeHandlerException;

}
