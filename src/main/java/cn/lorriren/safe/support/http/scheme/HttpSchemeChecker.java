package cn.lorriren.safe.support.http.scheme;

import cn.lorriren.safe.SafeHandlerException;

import javax.servlet.http.HttpServletRequest;

/**
 * HTTP 协议检查器
 */
public interface HttpSchemeChecker {
    /**
     * HTTP 协议检查
     * @param request http请求
     */
    void check(HttpServletRequest request) throws SafeHandlerException;
}
