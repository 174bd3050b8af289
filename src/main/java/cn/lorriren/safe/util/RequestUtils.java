/*
 * Static servlet helpers that read the client address, headers, parameters and body, build query
 * strings and write text responses. I/O failures are logged and swallowed, so callers get an empty
 * body or an unwritten response rather than an exception.
 */
package cn.lorriren.safe.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;

/**
 * 请求工具类
 */
public class RequestUtils {
    private static final Logger log = LoggerFactory.getLogger(RequestUtils.class);

    /**
     * 获取客户端IP，优先取代理头
     */
    public static String getClientIp(HttpServletRequest request) {
        for (String name : new String[]{"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"}) {
            String ip = request.getHeader(name);
            if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
                return StringUtils.trim(StringUtils.substringBefore(ip, ","));
            }
        }
        return request.getRemoteAddr();
    }

    /**
     * 获取客户端地址，与getClientIp相同
     */
    public static String getClientAddress(HttpServletRequest request) {
        return getClientIp(request);
    }

    /**
     * 获取请求头，名称转为小写
     */
    public static Map<String, String> getHeaders(HttpServletRequest request) {
        Map<String, String> headers = new HashMap<>();
        if (request.getHeaderNames() != null) {
            for (String name : Collections.list(request.getHeaderNames())) {
                // Names that differ only in case share one key, and the later one overwrites the
                // earlier. For a repeated header, only the value getHeader returns is kept.
                headers.put(name.toLowerCase(Locale.ROOT), request.getHeader(name));
            }
        }
        return headers;
    }

    /**
     * 获取请求参数，多个值以逗号连接
     */
    public static Map<String, String> getAttributes(HttpServletRequest request) {
        Map<String, String> attributes = new HashMap<>();
        // a=1&a=2 gives "1,2", so a value that itself contains a comma cannot be told apart from
        // two values.
        request.getParameterMap().forEach((k, v) -> attributes.put(k, StringUtils.join(v, ",")));
        return attributes;
    }

    public static boolean isMultipartRequest(HttpServletRequest request) {
        // A missing content type gives false.
        return StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/");
    }

    /**
     * 读取请求体，缓存的输入流每次读取都从头开始
     */
    public static String getRequestBody(HttpServletRequest request) {
        // Without a declared encoding the body is read as UTF-8.
        Charset charset = request.getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(request.getCharacterEncoding());
        try {
            return StreamUtils.copyToString(request.getInputStream(), charset);
        } catch (IOException e) {
            log.error("读取请求体异常：" + e.getMessage());
            // A read failure returns "", the same as an empty body.
            return "";
        }
    }

    /**
     * 构造查询字符串，空参数时返回空串
     */
    public static String buildQueryString(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        // Only values are URL-encoded (UTF-8, with a space as "+"); keys are used as given, and a
        // null value becomes empty, so {q=a b} gives "?q=a+b". Pairs follow the map's iteration
        // order.
        return "?" + params.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(StringUtils.defaultString(e.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    public static String toQueryString(Map<String, String> params) {
        return buildQueryString(params);
    }

    /**
     * 向响应写入文本
     */
    public static void writeText(HttpServletResponse response, String text) {
        try {
            PrintWriter writer = response.getWriter();
            writer.write(text);
            // Flushing commits the response, so headers set after this call have no effect.
            writer.flush();
        } catch (IOException e) {
            log.error("写入响应异常：" + e.getMessage());
        }
    }

    public static void writeResponse(HttpServletResponse response, String text) {
        writeText(response, text);
    }
}
