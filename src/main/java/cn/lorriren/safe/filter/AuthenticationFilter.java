/*
 * Session-based gate for configured URI prefixes. A request to a protected path other than the
 * login page and auth endpoint is redirected to the login page when the session has no "auth"
 * attribute, and the requested URI is saved as "target". Once "auth" is set, the next protected
 * request is redirected back to that target and later ones go down the chain.
 */
package cn.lorriren.safe.filter;

import cn.lorriren.safe.autoconfigure.SafeProperties;
import cn.lorriren.safe.util.RequestUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

public class AuthenticationFilter extends OncePerRequestFilter {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private SafeProperties properties;

    public AuthenticationFilter(SafeProperties properties) {
        this.properties = properties;
    }

    /**
     * Prefixes from auth.starWithUris are joined to the context path and compared ignoring case.
     * For example, "/app" plus "/safeConf" matches "/app/SAFECONF/index".
     */
    public boolean isProtectedUri(HttpServletRequest request, String contextPath) {
        List<String> starWithUris = properties.getAuth().getStarWithUris();
        for (String starWithUri : starWithUris) {
            if (StringUtils.startsWithIgnoreCase(request.getRequestURI(), contextPath + starWithUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the protected-path check, this prefix comparison is case-sensitive.
     */
    public boolean isLoginPage(HttpServletRequest request, String contextPath) {
        return StringUtils.startsWithAny(request.getRequestURI(), contextPath + "/safeConf" + "/auth", contextPath + "/safeConf" + "/login.html");
    }


    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // 获取上下文
        String contextPath = StringUtils.equalsAny(request.getContextPath(), "/", "") ? "" : request.getContextPath();
        // getSession() creates a session when none exists, so every request, protected or not,
        // ends up with one.
        HttpSession session = request.getSession();
        String requestURI = request.getRequestURI();
        if (isProtectedUri(request, contextPath) &&
                !isLoginPage(request, contextPath)) { // 受保护的请求
            if (session.getAttribute("auth") == null) {// 未登录
                session.setAttribute("target", requestURI);
                log.info(String.format("客户端IP%s访问%s时需要认证，已重定向至认证页面", RequestUtils.getClientIp(request), requestURI));
                response.sendRedirect(contextPath + "/safeConf" + "/login.html");
            } else { // 已登录
                // The saved target is removed before the redirect, so the following request to it
                // passes down the chain instead of being redirected again.
                if (session.getAttribute("target") != null) {
                    String target = session.getAttribute("target").toString();
                    session.removeAttribute("target");
                    log.info(String.format("客户端IP%s认证成功后，已重定向至认证前的页面%s", RequestUtils.getClientIp(request), target));
                    response.sendRedirect(target);
                } else {
                    filterChain.doFilter(request, response);
                }
            }
        } else {
            filterChain.doFilter(request, response);
        }
    }
}
