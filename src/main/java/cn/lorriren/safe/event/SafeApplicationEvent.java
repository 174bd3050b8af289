/*
 * Application event whose source is the SafeHandlerException, paired with the request that raised
 * it.
 */
package cn.lorriren.safe.event;

import cn.lorriren.safe.SafeHandlerException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationEvent;

/**
 * 安全拦截事件，拦截器抛出异常时发布
 */
public class SafeApplicationEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1L;
    /**
     * The field is transient, so the request is not serialized and is null in a deserialized
     * event.
     */
    private final transient HttpServletRequest request;

    /**
     * The exception becomes the event source, which ApplicationEvent rejects with an exception
     * when it is null.
     */
    public SafeApplicationEvent(SafeHandlerException exception, HttpServletRequest request) {
        super(exception);
        this.request = request;
    }

    public SafeHandlerException getException() {
        return (SafeHandlerException) getSource();
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
