/*
 * Rejects JSON text in which any object key or string value matches one of the given patterns,
 * walking objects and arrays recursively. Each text is tested as written and again after
 * canonicalizing. Numbers, booleans and nulls are not checked.
 */
package cn.lorriren.safe.util;

import cn.lorriren.safe.SafeHandlerException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * JSON内容校验：键和字符串值按原文及转码后逐一匹配
 */
public class JsonFilterValidator {

    public static boolean isValidJson(String json) {
        return json != null && JSON.isValid(json);
    }

    public static void validateJson(String json, List<Pattern> patterns) throws SafeHandlerException {
        // The text should pass isValidJson first, since fastjson throws its own exception on
        // malformed input rather than a SafeHandlerException.
        validateValue(JSON.parse(json), patterns);
    }

    private static void validateValue(Object value, List<Pattern> patterns) throws SafeHandlerException {
        if (value instanceof JSONObject) {
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                validateText(entry.getKey(), patterns);
                validateValue(entry.getValue(), patterns);
            }
        } else if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                validateValue(item, patterns);
            }
        } else if (value instanceof String) {
            validateText((String) value, patterns);
        }
    }

    private static void validateText(String text, List<Pattern> patterns) throws SafeHandlerException {
        if (UrlPatternMatcher.matchAnyPattern(patterns, text)) {
            // The first match anywhere in the tree throws, with the offending text in the message.
            throw new SafeHandlerException(null, String.format("JSON原始内容（%s）不允许。", text));
        }
        // Decoding in several rounds catches layered encoding: "%253C" becomes "%3C" and then "<".
        String canonicalized = XssCanonicalizer.canonicalize(text, false);
        if (UrlPatternMatcher.matchAnyPattern(patterns, canonicalized)) {
            throw new SafeHandlerException(null, String.format("JSON转码内容（%s）不允许。", canonicalized));
        }
    }
}
