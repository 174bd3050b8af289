/*
 * Callback that receives an existing SafeHandlerExecutor so it can be adjusted.
 */
package cn.lorriren.safe.config;

import cn.lorriren.safe.support.SafeHandlerExecutor;

/**
 * 拦截执行器自定义
 */
@FunctionalInterface
public interface SafeHandlersCustomizer {
    void customize(SafeHandlerExecutor safeHandlerExecutor);
}
