/*
 * Main per-request filter. It first turns away clients the limiter reports as locked. It then runs
 * the handler executor, which returns a request context or throws SafeHandlerException for the
 * exception handler. Trusted URIs then go down the chain directly. All others pass through a
 * SafeErrorResponse wrapper, whose content is written to the real response after the chain
 * returns.
 */
package cn.lorriren.safe.filter;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeExceptionHandler;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.SafeRequestContext;
import cn.lorriren.safe.SafeErrorResponse;
import cn.lorriren.safe.audit.AuditHandle;
import cn.lorriren.safe.autoconfigure.SafeProperties;
import cn.lorriren.safe.limiter.SafeLimiterHandle;
import cn.lorriren.safe.support.SafeHandlerExecutor;
import cn.lorriren.safe.util.RequestUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

public class SafeFilter extends OncePerRequestFilter {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private SafeProperties properties;
    private HttpRequestMatcher requestMatcher;
    private SafeHandlerExecutor handlerExecutor;
    private SafeExceptionHandler exceptionHandler;
    private SafeLimiterHandle limiter;
    /**
     * Read once from the properties in the constructor, so later property changes don't switch
     * limiting on or off.
     */
    private boolean limitEnabled = false;
    private AuditHandle auditHandle;

    public SafeFilter(SafeProperties properties, HttpRequestMatcher requestMatcher, SafeHandlerExecutor handlerExecutor, SafeExceptionHandler exceptionHandler, SafeLimiterHandle limiter, AuditHandle auditHandle) {
        this.properties = properties;
        this.requestMatcher = requestMatcher;
        this.handlerExecutor = handlerExecutor;
        this.exceptionHandler = exceptionHandler;
        this.limiter = limiter;
        this.limitEnabled = properties.getLimit().isEnabled();
        this.auditHandle = auditHandle;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        if (limitEnabled && limiter.isLocked(request)) {
            // lockTime is divided by 60 with integer truncation for the number shown. For example,
            // 300 gives 5 and 90 gives 1.
            log.error(String.format("客户端%s错误次数太多，已被锁定%d分钟", RequestUtils.getClientIp(request), properties.getLimit().getLockTime() / 60));
            response.setContentType("text/html;charset=UTF-8");
            PrintWriter writer = response.getWriter();
            writer.write(String.format("错误次数太多，请%d分钟后重试", properties.getLimit().getLockTime() / 60));
            writer.flush();
            // Closing the writer and returning means the chain never runs for a locked client.
            writer.close();
            return;
        }

        SafeRequestContext context;
        try {
            context = handlerExecutor.execute(request, response);
        } catch (SafeHandlerException ex) {
            exceptionHandler.handle(request, response, ex);
            return;
        }
        // Trusted URIs go down the chain with the wrapped request and the raw response, with no
        // rewritten output.
        if (isTrustedUri(request)) {
            filterChain.doFilter(context.getRequest(), response);
        } else {
            // The wrapper gets the request context's request, the response-header settings and the
            // audit handle. A SafeHandlerException from downstream goes to the exception handler
            // and skips the final write.
            SafeErrorResponse errorResponse = new SafeErrorResponse(request, response, properties.getResponseHeader(), auditHandle);
            try {
                filterChain.doFilter(context.getRequest(), errorResponse);
            } catch (SafeHandlerException e) {
                exceptionHandler.handle(request, response, e);
                return;
            }
            // 写入输出内容
            try {
                // Output is written only after the chain has finished. An IOException here is
                // logged, not rethrown.
                errorResponse.writeResponse(request, response, context.isSafeConfRequest(), properties);
            } catch (IOException e) {
                log.error(e.getMessage());
            }

        }

    }


    /**
     * 检查请求地址是否为可信地址
     */
    private boolean isTrustedUri(HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        String contextPath = request.getContextPath();
        List<String> trustUris = properties.getResponseHeader().getTrustUri();
        for (String trustUri : trustUris) {
            String fullUri;
            if (trustUri.startsWith("/")) {
                fullUri = contextPath + trustUri;
            } else {
                fullUri = contextPath + "/" + trustUri;
            }
            if (requestMatcher.getPathMatcher().match(fullUri, requestURI)) {
                // 可信地址放行
                return true;
            }

        }
        return false;
    }


}
