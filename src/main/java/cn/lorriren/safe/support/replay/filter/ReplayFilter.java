/*
 * Runs the replay handler's validation before a request goes further down the servlet chain. If
 * validation throws a SafeHandlerException, the exception handler writes the response and the
 * chain stops there; otherwise the request passes on unchanged.
 */
package cn.lorriren.safe.support.replay.filter;

import cn.lorriren.safe.SafeExceptionHandler;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.support.replay.ReplayHandler;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

public class ReplayFilter extends OncePerRequestFilter {
    private final ReplayHandler handler;
    private final SafeExceptionHandler exceptionHandler;

    public ReplayFilter(ReplayHandler handler, SafeExceptionHandler exceptionHandler) {
        this.handler = handler;
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        try {
            this.handler.validate(request);
        } catch (SafeHandlerException e) {
            handleFailure(request, response, filterChain, e);
            // Returning here keeps a rejected request from reaching later filters or its target
            // after the failure response has been written.
            return;
        }
        filterChain.doFilter(request, response);
    }

    /**
     * Overridable hook: the chain is passed in, but this default only hands the request, response
     * and exception to the exception handler.
     */
    protected void handleFailure(HttpServletRequest request, HttpServletResponse response, FilterChain chain, SafeHandlerException e) throws IOException {
        this.exceptionHandler.handle(request, response, e);
    }
}
