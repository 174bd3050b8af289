/*
 * Contract for checking an incoming HTTP request, signalling failure by throwing
 * SafeHandlerException.
 */
package cn.lorriren.safe.support.upload;

import cn.lorriren.safe.SafeHandlerException;

import javax.servlet.http.HttpServletRequest;

/**
 * 文件上传合法性校验器
 */
public interface FileUploadChecker {
    void check(HttpServletRequest request) throws SafeHandlerException;
}
