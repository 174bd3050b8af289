/*
 * Fluent builder that collects handlers, a request strategy and a reporter, then produces a
 * SafeHandlerExecutor. Each setter returns the builder for chaining. strategy and reporter stay
 * null unless set, and build passes them on as they are.
 */
package cn.lorriren.safe.config;

import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeHandler;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.support.SafeHandlerExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * 安全拦截执行器构建器
 */
public class SafeHandlersBuilder {
    private final List<SafeHandler> handlers = new ArrayList<>();
    private SafeRequestStrategy strategy;
    private SafeHandleReporter reporter;

    public SafeHandlersBuilder setStrategy(SafeRequestStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    public SafeHandlersBuilder setReporter(SafeHandleReporter reporter) {
        this.reporter = reporter;
        return this;
    }

    public SafeHandlersBuilder addHandler(SafeHandler handler) {
        this.handlers.add(handler);
        return this;
    }

    /**
     * 构造执行器，拦截器按order排序
     */
    public SafeHandlerExecutor build() {
        SafeHandlerExecutor executor = new SafeHandlerExecutor(strategy, reporter);
        executor.setHandlers(handlers);
        // Sorting happens here after the handlers are set, so handlers added through addHandler in
        // any order still end up sorted.
        executor.sortHandlers(null);
        return executor;
    }
}
