/*
 * Validates every request header name and each of its values against configured limits and
 * patterns, and throws SafeHandlerException at the first violation. check hands off to
 * checkHeaders, which reads names and values through toStringArray, so the count limit is enforced
 * first. Each name is tested raw and again after XssCanonicalizer.canonicalize. Values are tested
 * raw for length and pattern, then canonicalized as one array and tested again. The exceptions
 * carry a null handler for the caller to fill in.
 */
package cn.lorriren.safe.support.http.header;

import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.support.http.HttpRequestHeaderChecker;
import cn.lorriren.safe.util.UrlPatternMatcher;
import cn.lorriren.safe.util.XssCanonicalizer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHttpRequestHeaderChecker implements HttpRequestHeaderChecker {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Getters are read on every call, so changes made through the setters apply to the next
     * request.
     */
    private final HttpRequestHeaderProperties properties;

    public DefaultHttpRequestHeaderChecker(HttpRequestHeaderProperties properties) {

        this.properties = properties;
    }

    @Override
    public void check(HttpServletRequest request) throws SafeHandlerException {

        this.checkHeaders(request);
    }


    /**
     * 标头验证
     */
    protected void checkHeaders(HttpServletRequest request) throws SafeHandlerException {
        // toStringArray throws as soon as more than maxSize names are present, so an oversized
        // header set fails before any name is checked.
        String[] headers = toStringArray(request.getHeaderNames());
        if (headers == null || headers.length == 0) {
            return;
        }

        for (String header : headers) {
            // Measured in chars of the raw name; with the default 128, a 129-character name fails
            // here.
            if (header.length() > properties.getNameMaxSize()) {
                throw new SafeHandlerException(null, String.format("原始Header名称（%s）的长度不允许超过%d。", header, properties.getNameMaxSize()));
            }

            // A name is rejected when matchRegex returns true for the configured pattern; the same
            // pattern is applied again below to the canonicalized name, so both spellings are
            // tested.
            if (UrlPatternMatcher.matchRegex(properties.getNameRegx(), header)) {
                throw new SafeHandlerException(null, String.format("原始Header名称（%s）不允许。", header));
            }

            // 转码
            String xssAfter = XssCanonicalizer.canonicalize(header, false);
            if (UrlPatternMatcher.matchRegex(properties.getNameRegx(), xssAfter)) {
                throw new SafeHandlerException(null, String.format("转码Header名称（%s）不允许。", xssAfter));
            }

            // The same maxSize limit also bounds the number of values under one header, because
            // values go through toStringArray as well.
            String[] values = toStringArray(request.getHeaders(header));
            // 原始的标头
            logger.debug(String.format("原始Header：%s=[%s]", header, StringUtils.join(values, ",")));
            if (values == null || values.length == 0) {
                continue;
            }

            for (int i = 0; i < values.length; i++) {
                // 原始值验证
                if (values[i].length() > properties.getValueMaxSize()) {
                    throw new SafeHandlerException(null, String.format("原始Header名称（%s）的原始值（%s）长度不允许超过%d。", header, values[i], properties.getValueMaxSize()));
                }

                if (UrlPatternMatcher.matchRegex(properties.getValueRegx(), values[i])) {
                    throw new SafeHandlerException(null, String.format("原始Header名称（%s）的原始值（%s）不允许。", header, values[i]));
                }

            }


            // Canonicalization runs only after every raw value has passed, and its result is
            // tested with the same value pattern; valueMaxSize is not applied again to the
            // canonical values.
            String[] canonicalValues = XssCanonicalizer.canonicalize(values, false);
            // 转码的标头
            logger.debug(String.format("Header转码：%s=[%s]", xssAfter, StringUtils.join(canonicalValues, ",")));
            if (canonicalValues == null || canonicalValues.length == 0) {
                continue;
            }

            // 转码值验证
            for (int i = 0; i < canonicalValues.length; i++) {
                if (UrlPatternMatcher.matchRegex(properties.getValueRegx(), canonicalValues[i])) {
                    throw new SafeHandlerException(null, String.format("Header（%s）的值（%s）不允许。", header, canonicalValues[i]));
                }
            }
        }
    }


    /**
     * Drains the enumeration into an array and counts as it goes; with maxSize 20, the 21st
     * element throws before it is read. A null enumeration yields an empty array.
     */
    protected String[] toStringArray(Enumeration<String> enumeration) {
        List<String> list = new ArrayList<>();
        if (enumeration != null) {
            int i = 0;
            while (enumeration.hasMoreElements()) {
                i++;
                if (i > properties.getMaxSize()) {
                    throw new SafeHandlerException(null, String.format("Header条目不允许超过%d条。", properties.getMaxSize()));
                }

                list.add(enumeration.nextElement());
            }
        }

        return list.toArray(new String[list.size()]);
    }
}
