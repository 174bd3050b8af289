/*
 * Rejects requests whose Host header is blank or not in the configured allow list, except for URIs
 * listed as trusted. check first calls isTrustedUri, which prefixes each trusted pattern with the
 * context path and matches it against the request URI. Only untrusted requests reach the Host
 * comparison. Failures throw SafeHandlerException with a null handler for the calling handler to
 * fill in.
 */
package cn.lorriren.safe.support.http.host;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.autoconfigure.SafeProperties;

import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHostHttpRequestHeaderChecker implements HostHttpRequestHeaderChecker {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final SafeProperties properties;

    private final HttpRequestMatcher matcher;

    public DefaultHostHttpRequestHeaderChecker(SafeProperties properties, HttpRequestMatcher matcher) {
        this.properties = properties;
        this.matcher = matcher;
    }


    @Override
    public void check(HttpServletRequest request) throws SafeHandlerException {
        // Trust is tested first, so a trusted URI passes even with a blank or unlisted Host.
        if (isTrustedUri(request)) {
            return;
        }

        String host = request.getHeader(HEADER_HOST);
        if (StringUtils.isBlank(host)) {
            SafeHandlerException ex = new SafeHandlerException(null, "HOST不能为空");
            logger.error(ex.getMessage());
            throw ex;
        }
        List<String> allowed = this.properties.getHost().getAllowed();
        // An empty allow list rejects every untrusted request; it does not allow all of them.
        if (allowed == null || allowed.isEmpty()) {
            SafeHandlerException ex = new SafeHandlerException(null, "允许的HOST列表不能为空");
            logger.error(ex.getMessage());
            throw ex;
        }

        // Compares the whole header value, port included, ignoring case: "Example.com:8080"
        // matches an entry "example.com:8080" but not "example.com".
        Optional<String> has = allowed.stream().filter(v -> StringUtils.equalsIgnoreCase(v, host)).findFirst();
        if (!has.isPresent()) {
            throw new SafeHandlerException(null, String.format("HOST（%s）不允许。", host));
        }

    }

    private boolean isTrustedUri(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        // Patterns are relative to the context path: with context "/app", both "/api" and "api"
        // become "/app/api" before they are matched against the URI.
        for (String path : this.properties.getHost().getTrustUri()) {
            String check = null;
            if (path.startsWith("/")) {
                check = contextPath + path;
            } else {
                check = contextPath + "/" + path;
            }
            if (this.matcher.getPathMatcher().match(check, uri)) {
                return true;
            }
        }
        return false;
    }

}
