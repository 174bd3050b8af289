/*
 * Routes error statuses, cookies and the buffered body through configurable safety handling before
 * they reach the real response. sendError goes to handleError. For a 4xx or 5xx code whose
 * settings are present and enabled, it sets the configured status, logs and audits the request,
 * and then redirects to an error page or writes error text; other codes go to the container.
 * addCookie adds HttpOnly and max-age only to cookies that pass the count, length, pattern and
 * keyword checks. writeResponse copies the body buffered by the parent class into the real
 * response, optionally injecting tamper-proof scripts.
 */
package cn.lorriren.safe;

import cn.lorriren.safe.audit.AuditHandle;
import cn.lorriren.safe.autoconfigure.SafeProperties;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;
import cn.lorriren.safe.util.UrlPatternMatcher;
import cn.lorriren.safe.util.RequestUtils;
import cn.lorriren.safe.support.http.response.ResponseHeaderPropertes;
import cn.lorriren.safe.support.http.response.header.ResponseHeaderErrorPropertes;
import cn.lorriren.safe.support.tamperproof.TamperProofUtils;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 安全测试相应拦截，处理异常
 *
 */
public class SafeErrorResponse extends BufferedResponseWrapper {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private HttpServletRequest request;
    /**
     * Counts every cookie added while cookie handling is enabled, rejected ones included, and is
     * compared with the configured maximum.
     */
    private int cookieCount = 0;
    private AuditHandle auditHandle;
    private ResponseHeaderPropertes headerProperties;

    public SafeErrorResponse(HttpServletRequest request,
                             HttpServletResponse response,
                             ResponseHeaderPropertes headerProperties,
                             AuditHandle auditHandle) {
        super(response);
        this.request = request;
        this.headerProperties = headerProperties;
        this.auditHandle = auditHandle;

    }

    /**
     * 针对response头相应异常处理
     *
     * @param sc 状态码
     * @throws IOException 异常
     */
    @Override
    public void sendError(int sc) throws IOException {
        sendError(sc, null);
    }

    /**
     * 针对response头相应异常处理
     *
     * @param sc  状态码
     * @param msg 异常消息
     * @throws IOException 异常
     */
    @Override
    public void sendError(int sc, String msg) throws IOException {
        // Favicon requests keep the container's normal error handling, so a missing icon is
        // neither rewritten nor audited.
        if (StringUtils.startsWithAny(request.getRequestURI(), "/favicon.ico")) {
            super.sendError(sc, msg);
        } else {
            handleError(sc, msg);
        }
    }

    /**
     * 将缓存的响应内容写入真实的response
     *
     * @param isTamperProofAppend 为true时不再做防篡改处理
     */
    public void writeResponse(HttpServletRequest request,
                              HttpServletResponse response,
                              boolean isTamperProofAppend,
                              SafeProperties safeConfig) throws IOException {

        char[] body = null;
        // The body is copied with the same kind of writer or stream that the application used,
        // because the parent class holds only one of the two buffers.
        if (this.isUsingWriter()) {
            body = this.getWriterChars();
            // When isTamperProofAppend is true the injection is skipped, so a caller that has
            // already added the scripts does not add them twice.
            if (safeConfig.getTamperProofing().isEnabled() &&
                    !isTamperProofAppend) {

                body = TamperProofUtils.injectScriptsIntoChars(request, response, safeConfig, body);
            }
            PrintWriter writer = response.getWriter();
            writer.write(body);
            writer.flush();
            // Closing the real writer ends the body, so this must be the last write to the
            // response.
            writer.close();

        } else {
            byte[] bytes = this.getStreamBytes();
            if (safeConfig.getTamperProofing().isEnabled()
                    && !isTamperProofAppend) {
                bytes = TamperProofUtils.injectScriptsIntoBytes(request, response, safeConfig, bytes);
                // Only the stream path resets Content-Length, because injection changes the body
                // length from any length set earlier; the writer path sets no length at all.
                response.setContentLength(bytes.length);
            }

            OutputStream outputStream = response.getOutputStream();
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();

        }
    }


    private void handleError(int code, String message) throws IOException {

        ResponseHeaderErrorPropertes error4xx = headerProperties.getError4xx();
        ResponseHeaderErrorPropertes error5xx = headerProperties.getError5xx();
        logger.debug("4XX响应拦截");
        logger.debug(String.valueOf(error4xx));
        logger.debug("5XX响应拦截");
        logger.debug(String.valueOf(error5xx));
        // Each branch needs its settings present and enabled and the code in its range. For
        // example, 404 with error4xx disabled skips both branches and reaches the container's
        // sendError unchanged.
        if (error4xx != null
                && error4xx.isEnabled()
                && (code >= 400 && code < 500)) {
            // The client sees the configured status instead of the original one. The original code
            // survives only in the log, the audit message and, when errorpoint is set, the
            // headers.
            super.setStatus(error4xx.getStatusCode());
            logger.error(String.format("访问资源%s时发生%d异常", request.getRequestURI(), code));
            if (auditHandle != null) {
                // 审计码为50000加HTTP状态码，未列出的状态码统一按APP_BAD_REQUEST记录
                int auditCode = SafeErrorCode.APP_BAD_REQUEST.getCode();
                if (code == SafeErrorCode.APP_UNAUTHORIZED.getCode() - 50000
                        || code == SafeErrorCode.APP_UNAUTHORIZED.getCode() - 50000) {
                    auditCode = code + 50000;
                } else if (code == SafeErrorCode.APP_FORBIDDEN.getCode() - 50000) {
                    auditCode = code + 50000;
                } else if (code == SafeErrorCode.APP_NOT_FOUND.getCode() - 50000) {
                    auditCode = code + 50000;
                } else if (code == SafeErrorCode.APP_METHOD_NOT_ALLOWED.getCode() - 50000) {
                    auditCode = code + 50000;
                } else if (code == SafeErrorCode.APP_REQUEST_TIMEOUT.getCode() - 50000) {
                    auditCode = code + 50000;
                }
                auditHandle.sendAudit(request.getRequestURI(), request.getContentType(),
                        request.getContentLength(),
                        request.getMethod(),
                        RequestUtils.getClientIp(request),
                        RequestUtils.getHeaders(request),
                        RequestUtils.getAttributes(request),
                        auditCode,
                        String.format("访问资源%s时发生%d异常", request.getRequestURI(), code), null);
            }
            // Passes this wrapper, so the header, status and redirect calls made there are
            // delegated to the real response.
            handleClientError(this, error4xx, code, message);
        } else if (error5xx != null
                && error5xx.isEnabled()
                && code >= 500
                && code < 600) {
            super.setStatus(error5xx.getStatusCode());

            logger.error(String.format("访问资源%s时发生%d异常", request.getRequestURI(), code));
            if (auditHandle != null) {
                // Server errors are audited as 50000 plus the status with no lookup; for example,
                // 503 is recorded as 50503.
                auditHandle.sendAudit(
                        request.getRequestURI(),
                        request.getContentType(),
                        request.getContentLength(),
                        request.getMethod(),
                        RequestUtils.getClientIp(request),
                        RequestUtils.getHeaders(request),
                        RequestUtils.getAttributes(request),
                        50000 + code,
                        String.format("访问资源%s时发生%d异常", request.getRequestURI(), code), null);
            }
            handleServerError(this, error5xx, code, message);
        } else {
            // Reached only when neither branch applies; the one-argument form is kept when no
            // message was given.
            if (message != null) {
                super.sendError(code, message);
            } else {
                super.sendError(code);
            }
        }
    }

    /**
     * 针对Cookie响应异常处理
     */
    @Override
    public void addCookie(Cookie cookie) {

        // When cookie handling is disabled, the cookie is passed on unchanged and is not counted.
        if (headerProperties.getCookie().isEnabled()) {
            cookieCount++;
            // A cookie that fails validation is still added, only without the HttpOnly and max-age
            // settings.
            if (isCookieValid(cookie)) {
                if (headerProperties.getCookie().isHttpOnly()) {
                    cookie.setHttpOnly(true);
                }
                // A timeout of -1 leaves the cookie's own max age in place; any other value, 0
                // included, replaces it.
                if (headerProperties.getCookie().getTimeout() != -1) {
                    cookie.setMaxAge(headerProperties.getCookie().getTimeout());
                }
            }
        }
        super.addCookie(cookie);
    }

    private boolean isCookieValid(Cookie cookie) {
        String name = cookie.getName();
        String value = cookie.getValue();
        String msg = null;
        // cookieCount is incremented before this check, so with a maximum of 3 the fourth cookie
        // fails (4 > 3).
        if (cookieCount > headerProperties.getCookie().getMaxCookieCount()) {
            msg = String.format("Cookie条目不允许超过%d条。",
                    headerProperties.getCookie().getMaxCookieCount());
        }
        // The checks run in order and each failure overwrites msg, so only the last failing
        // check's message is logged.
        if (StringUtils.length(name) > headerProperties.getCookie().getMaxCookieNameLength()) {
            msg = String.format("Cookie名称（%s）的长度不允许超过%d。",
                    name,
                    headerProperties.getCookie().getMaxCookieNameLength());
        }
        if (!UrlPatternMatcher.matchRegex(headerProperties.getCookie().getCookieNamePattern(), name)) {
            msg = String.format("Cookie名称（%s）不允许。", name);
        }
        if (StringUtils.length(value) > headerProperties.getCookie().getMaxCookieValueLength()) {
            msg = String.format("Cookie名称（%s）的值（%s）长度不允许超过%d。",
                    name,
                    value,
                    headerProperties.getCookie().getMaxCookieValueLength());
        }
        // Blank values skip the pattern check, but the length check above still applies to them.
        if (StringUtils.isNotBlank(value) && !UrlPatternMatcher.matchRegex(headerProperties.getCookie().getCookieValuePattern(), value)) {
            msg = String.format("Cookie名称（%s）的值（%s）不允许。",
                    name,
                    value);
        }
        // The keywords are held in one '|'-separated string; a name equal to any of them, ignoring
        // case, is rejected.
        if (StringUtils.equalsAnyIgnoreCase(
                name,
                StringUtils.split(headerProperties.getCookie().getSensitiveKeywords(), "|"))) {
            msg = String.format("Cookie名称（%s）为关键字，不允许。", name);
        }

        if (msg != null) {
            logger.error(msg);
            return false;
        }
        return true;
    }


    /**
     * 4XX异常处理：按配置写入错误码头信息，跳转到错误页或直接输出错误信息
     *
     * @param response         response信息
     * @param error            配置错误信息
     * @param code             异常状态
     * @param errorStatusMsg   异常消息
     */
    protected void handleClientError(HttpServletResponse response,
                                     ResponseHeaderErrorPropertes error,
                                     int code, String errorStatusMsg) {

        // codepoint adds the configured status, and errorpoint adds the original code and message,
        // both to the response headers and to the map used for the redirect query or the text
        // body.
        boolean codepoint = error.isCodepoint();
        boolean errorpoint = error.isErrorpoint();
        String errorPage = error.getErrorPage();

        Map<String, String> map = new HashMap<>();
        if (codepoint) {
            map.put("APPLICATION_ERROR_CODE", String.valueOf(error.getStatusCode()));
            response.setHeader("APPLICATION_ERROR_CODE", String.valueOf(error.getStatusCode()));
        }
        if (errorpoint) {

            map.put("HTTP_STATUS_CODE", String.valueOf(code));
            map.put("HTTP_STATUS_MESSAGE", errorStatusMsg);

            response.setHeader("HTTP_STATUS_CODE", String.valueOf(code));
            response.setHeader("HTTP_STATUS_MESSAGE", errorStatusMsg);
        }
        response.setStatus(error.getStatusCode());

        // Content type and UTF-8 encoding are set before any output so that the error text is
        // encoded as UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        // A non-blank errorPage gets a redirect with the map appended as a query string. Otherwise
        // the map is written as JSON after a fixed prefix, e.g. {"APPLICATION_ERROR_CODE":"400"}
        // when only codepoint is set and the configured status is 400.
        if (StringUtils.isNotBlank(errorPage)) {
            try {
                response.sendRedirect(errorPage + RequestUtils.buildQueryString(map));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            RequestUtils.writeText(response,
                    "SafeModule::Application Error:" + JSON.toJSONString(map));
        }
    }

    /**
     * Takes the same steps as handleClientError but for 5xx codes, except that the configured
     * status is stored under SERVER_ERROR_CODE and the text prefix is "SafeModule::Server Error:".
     */
    protected void handleServerError(HttpServletResponse response,
                                     ResponseHeaderErrorPropertes error,
                                     int code, String errorStatusMsg) {

        boolean codepoint = error.isCodepoint();
        boolean errorpoint = error.isErrorpoint();
        String errorPage = error.getErrorPage();

        Map<String, String> map = new HashMap<>();
        if (codepoint) {
            map.put("SERVER_ERROR_CODE", String.valueOf(error.getStatusCode()));
            response.setHeader("SERVER_ERROR_CODE", String.valueOf(error.getStatusCode()));
        }
        if (errorpoint) {

            map.put("HTTP_STATUS_CODE", String.valueOf(code));
            map.put("HTTP_STATUS_MESSAGE", errorStatusMsg);

            response.setHeader("HTTP_STATUS_CODE", String.valueOf(code));
            response.setHeader("HTTP_STATUS_MESSAGE", errorStatusMsg);
        }
        response.setStatus(error.getStatusCode());

        response.setContentType("text/html;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        if (StringUtils.isNotBlank(errorPage)) {
            try {
                response.sendRedirect(errorPage + RequestUtils.buildQueryString(map));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            RequestUtils.writeText(response, "SafeModule::Server Error:" + JSON.toJSONString(map));
        }
    }


}
