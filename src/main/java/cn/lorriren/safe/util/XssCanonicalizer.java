/*
 * Strips URL encoding and HTML entities from a value. It repeats until the text stops changing, up
 * to ten rounds, or stops after one round when restrictMultiple is set.
 */
package cn.lorriren.safe.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.springframework.web.util.HtmlUtils;

/**
 * 转码工具：去除URL编码、HTML实体及多重编码，得到匹配用的原文
 */
public class XssCanonicalizer {

    /** 多重编码最多解码的次数 */
    private static final int MAX_ROUNDS = 10;

    /**
     * @param input            原始值
     * @param restrictMultiple 为true时只解码一次
     * @return 转码后的值，null时返回null
     */
    public static String canonicalize(String input, boolean restrictMultiple) {
        if (input == null) {
            return null;
        }
        String working = input;
        for (int i = 0; i < MAX_ROUNDS; i++) {
            // 孤立的%按字面处理，避免URL解码异常；每轮只解码一层
            String decoded = URLDecoder.decode(working.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), StandardCharsets.UTF_8);
            decoded = HtmlUtils.htmlUnescape(decoded);
            // Stops once a round changes nothing: "&amp;lt;" gives "&lt;", then "<", then no
            // change.
            if (decoded.equals(working)) {
                break;
            }
            working = decoded;
            if (restrictMultiple) {
                break;
            }
        }
        return working;
    }

    /**
     * Null entries stay null, and a null array gives null.
     */
    public static String[] canonicalize(String[] inputs, boolean restrictMultiple) {
        if (inputs == null) {
            return null;
        }
        String[] result = new String[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            result[i] = canonicalize(inputs[i], restrictMultiple);
        }
        return result;
    }
}
