/*
 * Decides whether a request's Referer and Origin headers fit the configured cross-origin rules,
 * throwing a SafeHandlerException with no handler set at the first rule that fails. Four steps run
 * in order. If both headers are sent, the Referer must contain the Origin. The Referer must be
 * present unless the servlet path is trusted, and it must match an allowed origin pattern or share
 * protocol, host and port with the request URL. A present Origin gets the same origin test.
 * Finally, the context path must appear in the configured list whenever that list is non-empty.
 */
package cn.lorriren.safe.support.http.cross;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.autoconfigure.SafeProperties;
import cn.lorriren.safe.support.DefaultHttpRequestMatcher;

import com.google.common.collect.Sets;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrossOriginRequestChecker implements CrossOriginHttpRequestHeaderChecker {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final HttpRequestMatcher matcher;
    private final SafeProperties properties;

    public CrossOriginRequestChecker(HttpRequestMatcher matcher, SafeProperties properties) {
        super();
        this.matcher = matcher;
        this.properties = properties;
    }

    @Override
    public void check(HttpServletRequest httpRequest) throws SafeHandlerException {
        // 检查引用地址（referer）和来源（origin）
        checkRefererContainsOrigin(httpRequest);
        checkRefererDomain(httpRequest);
        checkOriginDomain(httpRequest);
        checkContextPath(httpRequest);
    }

    private List<String> allowedOrigins() {
        List<String> referer = this.properties.getCrossOrigin().getReferer();
        List<String> hostAllowed = this.properties.getHost().getAllowed();
        List<String> schemes = this.properties.getHttpScheme().getAllowed().stream()
                .map(e -> e.getValue())
                .distinct()
                .collect(Collectors.toList());
        return Stream.of(normalizeUrlPatterns(referer),
                Optional.ofNullable(schemes).orElseGet(() -> new ArrayList<>()).stream()
                        .filter(Objects::nonNull)
                        .flatMap(scheme -> Optional.ofNullable(hostAllowed).orElseGet(() -> new ArrayList<>()).stream()
                                .filter(Objects::nonNull)
                                .map(host -> buildPattern(scheme, host)))
                        .collect(Collectors.toList()))
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Drops blank entries and appends "**" to those ending in a slash; the HashSet removes
     * duplicates and does not keep the configured order.
     */
    private List<String> normalizeUrlPatterns(List<String> list) {
        Set<String> set = Sets.newHashSet();
        for (String string : list) {
            if(StringUtils.isNotBlank(string)) {
                set.add(StringUtils.endsWith(string, "/") ? string + "**" : string);
            }
        }
        return new ArrayList<>(set);
    }

    private String buildPattern(String protocol, String host) {
        String result = null;
        if(StringUtils.isNoneBlank(protocol) && StringUtils.isNoneBlank(host)) {
            result =  StringUtils.lowerCase(protocol + "://" + host + (host.endsWith("/") ? "**" : "/**"));
        }
        return result;
    }

    private void checkRefererContainsOrigin(HttpServletRequest httpRequest) throws SafeHandlerException {
        String referer = StringUtils.lowerCase(httpRequest.getHeader(HEADER_REFERER));
        String origin = StringUtils.lowerCase(httpRequest.getHeader(HEADER_ORIGIN));

        logger.debug("1、检查引用地址（referer）与来源（origin）。");
        logger.debug("引用地址（referer）：" + referer);
        logger.debug("来源（origin）：" + origin);
        if(StringUtils.isNotBlank(referer) && StringUtils.isNotBlank(origin)
                && !referer.contains(origin)) {
            throw new SafeHandlerException(null,
                    String.format("引用（%s）中不包含来源（%s）。", referer, origin));
        }
    }

    private void checkRefererDomain(HttpServletRequest httpRequest) throws SafeHandlerException {
        logger.debug("2、检查引用地址。");
        String requestUrl = StringUtils.lowerCase(httpRequest.getRequestURL().toString());
        logger.debug("请求地址（url）：" + requestUrl);
        String reference = httpRequest.getHeader(HEADER_REFERER);
        logger.debug("引用地址（referer）：" + reference);
        // 来源为空，检查是否为可信任地址
        if(StringUtils.isBlank(reference) && !isTrustedUri(httpRequest)) {
            throw new SafeHandlerException(null, String.format("来源不允许为空，请求地址（%s）。", requestUrl));
        } else if(StringUtils.isNotBlank(reference)) {
            // 是否允许跨域
            boolean allowed = allowedOrigins()
                    .stream()
                    .filter(StringUtils::isNoneBlank)
                    .filter(url -> matcher.getPathMatcher().match(url, reference))
                    .findFirst()
                    .isPresent();
            logger.debug("是否允许跨域：" + allowed);
            if(!allowed) {
                logger.debug("检查请求地址与引用地址是否同域。");
                if(!isSameOrigin(requestUrl, reference)) {
                    throw new SafeHandlerException(null,
                            String.format("请求地址（%s）与引用地址（%s）不属于同一个域。", requestUrl, reference));
                }
            }
        }
    }

    private void checkOriginDomain(HttpServletRequest httpRequest) throws SafeHandlerException {
        logger.debug("3、检查来源。");
        String requestUrl = StringUtils.lowerCase(httpRequest.getRequestURL().toString());
        logger.debug("请求地址（url）：" + requestUrl);
        String origin = httpRequest.getHeader(HEADER_ORIGIN);
        logger.debug("来源（origin）：" + origin);
        // 来源为空，直接跳过
        if(StringUtils.isBlank(origin)) {
            return;
        }
        // 是否允许跨域
        boolean allowed = allowedOrigins()
                .stream()
                .filter(StringUtils::isNotBlank)
                .filter(url -> matcher.getPathMatcher().match(url, origin))
                .findFirst()
                .isPresent();
        if(!allowed) {
            logger.debug("检查请求地址与来源是否同域。");
            if(!isSameOrigin(requestUrl, origin)) {
                throw new SafeHandlerException(null,
                        String.format("请求地址（%s）与来源（%s）不属于同一个域。", requestUrl, origin));
            }
        }
    }

    private void checkContextPath(HttpServletRequest httpRequest) throws SafeHandlerException {
        logger.debug("4、检查上下文。");
        String contextPath = httpRequest.getContextPath();
        logger.debug("上下文（context）：" + contextPath);
        // 请求上下文为空，直接跳过
        if(StringUtils.isBlank(contextPath)) {
            return;
        }
        // With context ["/shop"], a request under "/shop" passes and one under "/admin" fails; a
        // null or empty list allows every context, and the root context with its empty path skips
        // this step.
        List<String> allowedContexts = this.properties.getCrossOrigin().getContext();
        // 已配置允许访问当前应用的地址域且未包含当前上下文，则错误
        if(allowedContexts != null && !allowedContexts.isEmpty() && !allowedContexts.contains(contextPath)) {
            throw new SafeHandlerException(null, String.format("上下文（%s）不允许。", contextPath));
        }
    }

    /**
     * 白名单中的资源允许跨域
     */
    private boolean isTrustedUri(HttpServletRequest httpRequest) {
        // Trusted patterns are the configured trust URIs plus the auth start-with URIs, the latter
        // only while auth is enabled.
        String uri = httpRequest.getServletPath();
        // 在白名单模式后追加"/**"进行匹配，或模式后紧跟"?"
        List<String> trustedUris = Lists.newArrayList();
        trustedUris.addAll(this.properties.getCrossOrigin().getTrustUri());
        if(this.properties.getAuth().isEnabled()) {
            trustedUris.addAll(this.properties.getAuth().getStarWithUris());
        }
        for (String pattern : trustedUris) {
            if(!pattern.startsWith("/")) {
                pattern = "/" + pattern;
            }
            if(matcher.getPathMatcher().match(pattern + "/**", uri)
                    || StringUtils.startsWith(uri, pattern + "?")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否同域，同协议、同域名同端口
     */
    private boolean isSameOrigin(String url1, String url2) {
        try {
            // Blank input, or a string java.net.URL cannot parse, counts as a different origin
            // rather than an error.
            if(StringUtils.isBlank(url1) || StringUtils.isBlank(url2)) {
                return false;
            }
            URL URL1 = new URL(url1);
            URL URL2 = new URL(url2);
            return StringUtils.equals(URL1.getProtocol(), URL2.getProtocol())
                    && StringUtils.equals(URL1.getHost(), URL2.getHost())
                    && URL1.getPort() == URL2.getPort();
        } catch (Exception e) {
            return false;
        }
    }

    public static void main(String[] args) {
        HttpRequestMatcher matcher = new DefaultHttpRequestMatcher();
        System.out.println(matcher.getPathMatcher().match("/safeConf/**", "/safeConf/audit"));
    }

}
