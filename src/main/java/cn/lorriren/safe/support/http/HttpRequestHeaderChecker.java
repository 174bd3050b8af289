/*
 * Contract for a check that inspects an incoming request and rejects it by throwing
 * SafeHandlerException.
 */
package cn.lorriren.safe.support.http;

import cn.lorriren.safe.SafeHandlerException;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求头检验
 */
public interface HttpRequestHeaderChecker {

    void check(HttpServletRequest httpRequest) throws SafeHandlerException;

}
