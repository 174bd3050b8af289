/*
 * Escapes a string for HTML by walking its code points. Letters, digits and listed immune
 * characters are kept, and every other code point is written as a hexadecimal character reference.
 * Null input returns null.
 */
package cn.lorriren.safe.codecs;

/**
 * HTML实体编码：字母、数字及免编码字符保持不变，其余字符编码为实体
 */
public class HtmlCodec {

    public String encode(char[] immune, String input) {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        input.codePoints().forEach(c -> {
            if (Character.isLetterOrDigit(c) || isImmune(immune, c)) {
                sb.appendCodePoint(c);
            } else {
                // For example, '<' (code point 0x3c) becomes &#x3c;, so "a<b" encodes to
                // "a&#x3c;b".
                sb.append("&#x").append(Integer.toHexString(c)).append(';');
            }
        });
        return sb.toString();
    }

    private boolean isImmune(char[] immune, int c) {
        if (immune != null) {
            for (char ch : immune) {
                if (ch == c) {
                    return true;
                }
            }
        }
        return false;
    }
}
