/*
 * Callback that receives a SafeHandlersBuilder so it can add handlers or set the strategy and
 * reporter.
 */
package cn.lorriren.safe.config;

/**
 * 拦截执行器构建器自定义
 */
@FunctionalInterface
public interface SafeHandlersBuilderCustomizer {
    void customize(SafeHandlersBuilder safeHandlersBuilder);
}
