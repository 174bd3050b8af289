/*
 * Static checks that match request parameters, headers and file names against a list of regex
 * patterns. Each name and value is tested twice, first in its raw form and then after
 * XssCanonicalizer decodes it, so a pattern that matches either form rejects the input. The first
 * match throws SafeHandlerException with a null handler, leaving the caller to attach one. Header
 * checking runs only when the properties enable it, and headers named in the trust list are
 * skipped entirely.
 */
package cn.lorriren.safe.support.http.request;

import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.util.UrlPatternMatcher;
import cn.lorriren.safe.util.XssCanonicalizer;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：HTTP请求检查处理 输入项检查器
 */
public class HttpRequestInputChecker {
    private static final Logger logger = LoggerFactory.getLogger(HttpRequestInputChecker.class);

    public HttpRequestInputChecker() {
    }

    /**
     * 检查参数
     *
     * @param request
     * @param patterns 过滤正则列表
     */
    public static void checkParameters(HttpServletRequest request, List<Pattern> patterns) throws SafeHandlerException {
        // Without any parameter names there is nothing to check, so the method returns at once.
        Enumeration<String> names = request.getParameterNames();
        if (null == names) {
            return;
        }

        while (names.hasMoreElements()) {
            String name = names.nextElement();
            // The raw name is tested before the decoded one, so an encoded name such as
            // "%3Cscript" is still caught once decoded, even though its raw form passes.
            if (UrlPatternMatcher.matchAnyPattern(patterns, name)) {
                throw new SafeHandlerException(null, String.format("原始名称（%s）不允许。", name));
            }

            String nameSafe = XssCanonicalizer.canonicalize(name, false);
            if (UrlPatternMatcher.matchAnyPattern(patterns, nameSafe)) {
                throw new SafeHandlerException(null, String.format("转码名称（%s）不允许。", nameSafe));
            }

            // The values are logged raw at debug level before they are checked.
            String[] values = request.getParameterValues(name);
            logger.debug(String.format("原始参数：%s=[%s]", name, StringUtils.join(values, ",")));
            // A null or empty value array skips the value checks, but the name has already been
            // checked.
            if (values != null && values.length > 0) {
                for (int i = 0; i < values.length; ++i) {
                    if (UrlPatternMatcher.matchAnyPattern(patterns, values[i])) {
                        throw new SafeHandlerException(null, String.format("原始名称（%s）的原始值（%s）不允许。", name, values[i]));
                    }
                }

                // All values are decoded together, and the decoded array is checked only once
                // every raw value has passed.
                String[] canonicalize = XssCanonicalizer.canonicalize(values, false);
                logger.debug(String.format("参数转码：%s=[%s]", nameSafe, StringUtils.join(canonicalize, ",")));
                if (canonicalize != null && canonicalize.length > 0) {
                    for (int i = 0; i < canonicalize.length; ++i) {
                        if (UrlPatternMatcher.matchAnyPattern(patterns, canonicalize[i])) {
                            throw new SafeHandlerException(null, String.format("名称（%s）的值（%s）不允许。", name, canonicalize[i]));
                        }
                    }
                }
            }
        }

    }

    /**
     * 检查头
     *
     * @param request
     * @param properties
     * @param patterns   过滤正则列表
     */
    public static void checkHeaders(HttpServletRequest request, HttpRequestProperties properties, List<Pattern> patterns) throws SafeHandlerException {
        // Header checking is off unless headerEnabled is set; it defaults to false.
        if (!properties.isHeaderEnabled()) {
            return;
        }

        Enumeration<String> names = request.getHeaderNames();
        if (null == names) {
            return;
        }

        while (names.hasMoreElements()) {
            String name = names.nextElement();
            // A header is skipped only when the trust list holds its exact name, since
            // List.contains uses String equality, which is case-sensitive. A null or empty trust
            // list trusts no header.
            if (properties.getTrustHeader() == null || properties.getTrustHeader().size() <= 0 || !properties.getTrustHeader().contains(name)) {
                if (UrlPatternMatcher.matchAnyPattern(patterns, name)) {
                    throw new SafeHandlerException(null, String.format("标头原始名称（%s）不允许。", name));
                }

                String nameSafe = XssCanonicalizer.canonicalize(name, false);
                if (UrlPatternMatcher.matchAnyPattern(patterns, nameSafe)) {
                    throw new SafeHandlerException(null, String.format("标头转码名称（%s）不允许。", nameSafe));
                }

                // getHeader returns only the first value of a repeated header, so later values of
                // that header are not checked here.
                String value = request.getHeader(name);
                logger.debug(String.format("标头原始参数：%s=[%s]", name, StringUtils.join(new String[]{value}, ",")));
                if (UrlPatternMatcher.matchAnyPattern(patterns, value)) {
                    throw new SafeHandlerException(null, String.format("标头原始名称（%s）的原始值（%s）不允许。", name, value));
                }

                // The decoded value goes through the same patterns, so a value that is only
                // encoded in its raw form is still rejected.
                String canonicalize = XssCanonicalizer.canonicalize(value, false);
                logger.debug(String.format("标头参数转码：%s=[%s]", nameSafe, StringUtils.join(new String[]{canonicalize}, ",")));
                if (UrlPatternMatcher.matchAnyPattern(patterns, canonicalize)) {
                    throw new SafeHandlerException(null, String.format("标头名称（%s）的值（%s）不允许。", name, canonicalize));
                }
            }
        }

    }

    /**
     * 检查文件名
     *
     * @param names
     * @param patterns 过滤正则列表
     */
    public static void checkFileNames(Iterator<String> names, List<Pattern> patterns) throws SafeHandlerException {
        // File names get the same raw-then-decoded test as parameter names. A null iterator means
        // there is nothing to check.
        if (null == names) {
            return;
        }

        String name;
        while (names.hasNext()) {
            name = names.next();
            if (UrlPatternMatcher.matchAnyPattern(patterns, name)) {
                throw new SafeHandlerException(null, String.format("文件原始名称（%s）不允许。", name));
            }

            String nameSafe = XssCanonicalizer.canonicalize(name, false);
            if (UrlPatternMatcher.matchAnyPattern(patterns, nameSafe)) {
                throw new SafeHandlerException(null, String.format("文件转码名称（%s）不允许。", nameSafe));
            }
        }
    }
}
