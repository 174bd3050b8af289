/*
 * Rejects a request whose scheme is blank or is not in the configured allowed list, throwing a
 * SafeHandlerException with no handler set and logging its message first. The allowed list is read
 * from HttpSchemeProperties on each call, so later changes to it apply to later requests.
 */
package cn.lorriren.safe.support.http.scheme;

import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.support.http.scheme.HttpSchemeProperties.HttpScheme;

import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认的 HTTP 协议检查实现
 * <p>
 * 用户可以通过实现 {@link HttpSchemeChecker} 进行扩展
 */
public class DefaultHttpSchemeChecker implements HttpSchemeChecker {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private HttpSchemeProperties properties;

    public DefaultHttpSchemeChecker(HttpSchemeProperties properties) {
        this.properties = properties;
    }

    @Override
    public void check(HttpServletRequest request) throws SafeHandlerException {
        // Upper-casing only affects the scheme shown in the error message, since the match below
        // ignores case; for example "https" becomes "HTTPS" and matches HttpScheme.HTTPS.
        String currentScheme = request.getScheme().toUpperCase();
        if (StringUtils.isBlank(currentScheme)) {
            SafeHandlerException e = new SafeHandlerException(null, "SCHEME不能空");
            log.error(e.getMessage());
            throw e;
        }
        List<HttpScheme> allowed = properties.getAllowed();
        if (allowed != null && !allowed.isEmpty()) {
            Optional<HttpScheme> match = allowed.stream().filter(scheme -> StringUtils.equalsIgnoreCase(scheme.getValue(), currentScheme)).findFirst();
            if (!match.isPresent()) {
                SafeHandlerException e = new SafeHandlerException(null, String.format("请求协议%s不允许", currentScheme));
                log.error(e.getMessage());
                throw e;
            }
        } else {
            // A null or empty allowed list rejects every request rather than allowing every
            // scheme.
            SafeHandlerException e = new SafeHandlerException(null, "允许SCHEME列表不能空");
            log.error(e.getMessage());
            throw e;
        }
    }
}
