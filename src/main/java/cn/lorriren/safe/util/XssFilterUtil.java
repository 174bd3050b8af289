/*
 * URL-decodes request values and looks for script injection with case-insensitive regexes.
 * urlDecodeFully decodes again and again until the value stops changing, so input encoded several
 * times is checked in plain form; urlDecodeSafe and urlDecodeAll apply it to one value or to an
 * array. containsXss builds keyword and symbol regexes that allow whitespace between letters and
 * tests the value against a list of tag, call and attribute rules. The build methods produce such
 * keyword regexes from a word, and printXssRules prints generated rule lines and sample results to
 * standard output.
 */
package cn.lorriren.safe.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XSS过滤工具
 */
public class XssFilterUtil {
    private static final Logger log = LoggerFactory.getLogger(XssFilterUtil.class);

    /**
     * 反复URL解码，直到结果不再变化
     *
     * @param value 值
     * @param encoding 编码方式
     * @return
     */
    public static String urlDecodeFully(String value, String encoding) {
        String beforeDecode = null;
        String afterDecode = null;
        try {
            // Null and blank values are returned as they are, so null stays null.
            if (StringUtils.isBlank(value)) {
                return value;
            }
            // Null or blank encoding defaults to UTF-8; an unknown charset name raises
            // UnsupportedEncodingException and the input comes back unchanged.
            if (StringUtils.isBlank(encoding)) {
                encoding = "utf-8";
            }

            // URLDecoder also turns "+" into a space, so "a+b" decodes to "a b".
            afterDecode = URLDecoder.decode(value, encoding);
            beforeDecode = value;
            // Decoding repeats until a fixed point, so "%2541" becomes "%41" and then "A"; a
            // malformed escape such as "100%" leaves the value as it was.
            while (!StringUtils.equals(beforeDecode, afterDecode)) {
                beforeDecode = afterDecode;
                afterDecode = URLDecoder.decode(afterDecode, encoding);
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            log.debug("url解码异常：" + e.getMessage());
            return value;
        }
        return afterDecode;
    }

    /**
     * 安全URL解码
     *
     * @param value
     * @param encoding
     * @return
     */
    public static String urlDecodeSafe(String value, String encoding) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        return urlDecodeFully(value, encoding);
    }

    /**
     * url解码列表中所有元素
     * 
     * @param values
     * @param encoding
     * @return
     */
    public static String[] urlDecodeAll(String[] values, String encoding) {
        if (values == null || values.length == 0) {
            return values;
        }
        // The array is changed in place and the same reference is returned; null and blank entries
        // are left as they are.
        for (int i = 0; i < values.length; i++) {
            if (StringUtils.isBlank(values[i])) {
                continue;
            }
            values[i] = urlDecodeSafe(values[i], encoding);
        }
        return values;
    }

    /**
     * 正则 匹配xss（每个字母都有%编码的）
     *
     * @param word
     * @return
     */
    public static String buildEncodedRegex(String word) {
        if (StringUtils.isBlank(word)) {
            return word;
        }
        // 空白
        String fuzzy = "((^\\s*)|(\\S+\\s+))";
        for (int i = 0; i < word.length(); i++) {
            String wordEach = StringUtils.substring(word, i, i + 1);
            // The hex code is not zero-padded: 's' gives "73" and 'S' gives "53", so the piece for
            // 's' is "(%73)|s|(%53)".
            String wordEachHex = Integer.toHexString(wordEach.charAt(0));
            String wordEachUpperCaseHex = Integer.toHexString(wordEach.toUpperCase().charAt(0));
            // 每个字符 如：s --> (%73)|s|(%53)
            String wordEachFuzzy = "(%" + wordEachHex + ")|" + wordEach + "" + "|(%" + wordEachUpperCaseHex + ")";
            if (i < word.length() - 1) {
                // Each piece is offered as is and fully upper-cased, which also upper-cases hex
                // digits, so "%6a" is matched as "%6A" too; whitespace may follow each letter.
                fuzzy += "(" + wordEachFuzzy + "|" + wordEachFuzzy.toUpperCase() + ")(\\s)*";
            } else {
                // The last letter must be followed by whitespace and more text, or by whitespace
                // up to the end, so "script" matches "script x" but not "scripts".
                fuzzy += "(" + wordEachFuzzy + "|" + wordEachFuzzy.toUpperCase() + ")((\\s+\\S+)|(\\s*$))";
            }
        }
        return fuzzy;
    }

    /**
     * 正则 匹配xss（每个字母都是正则模式）
     *
     * @param word
     * @return
     */
    public static String buildFuzzyRegex(String word) {
        if (StringUtils.isBlank(word)) {
            return word;
        }
        String fuzzy = "";
        for (int i = 0; i < word.length(); i++) {
            // The set merges the two forms when case makes no difference, so "s" yields two
            // alternatives but "1" yields "(1)"; HashSet order is unspecified, so "S|s" may appear
            // instead of "s|S".
            Set<String> charSet = new HashSet<String>();
            String wordEach = StringUtils.substring(word, i, i + 1);
            String wordEachUpperCaseHex = wordEach.toUpperCase();
            charSet.add(wordEach);
            charSet.add(wordEachUpperCaseHex);
            // 每个字符 如：s --> s|S
            String wordEachFuzzy = StringUtils.join(charSet, "|");
            fuzzy += "(" + wordEachFuzzy + ")(\\s)*";
        }
        return fuzzy + "";
    }

    /**
     * 正则 匹配xss（每个字母都是正则模式,有前置空白）
     *
     * @param word
     * @return
     */
    public static String buildLeadingSpaceFuzzyRegex(String word) {
        if (StringUtils.isBlank(word)) {
            return word;
        }
        String fuzzy = "(\\s)*";
        for (int i = 0; i < word.length(); i++) {
            Set<String> charSet = new HashSet<String>();
            String wordEach = StringUtils.substring(word, i, i + 1);
            // 正则元字符转义，如 ( --> \(
            if (StringUtils.containsAny(wordEach, "\\^$.|?*+()[]{}")) {
                wordEach = "\\" + wordEach;
            }
            // Upper-casing an escaped symbol such as "\(" leaves it unchanged, so the set holds
            // one entry.
            String wordEachUpperCaseHex = wordEach.toUpperCase();
            charSet.add(wordEach);
            charSet.add(wordEachUpperCaseHex);
            // 每个字符 如：s --> s|S
            String wordEachFuzzy = StringUtils.join(charSet, "|");
            fuzzy += "(" + wordEachFuzzy + ")(\\s)*";
        }
        return fuzzy + "";
    }

    /**
     * 测试：xss防御规则
     * 
     * @param args
     * @throws UnsupportedEncodingException
     */
    public static void printXssRules(String[] args) throws UnsupportedEncodingException {
        List<String> words = Arrays.asList("script", "javascript", "eval", "expression", "vbscript", "onload", "src",
                "img", "style", "function", "window", "document");
        words.forEach(item -> System.out.println("xssWord.put(\"" + item + "\", \"" + XssFilterUtil.buildFuzzyRegex(item) + "\");"));

        List<String> chars = Arrays.asList("<", "/", ">", "(", ")", "[", "]", ".", ":", "=", "\"", "'");
        chars.forEach(item -> System.out.println("xssChar.put(\"" + item + "\", \"" + XssFilterUtil.buildLeadingSpaceFuzzyRegex(item) + "\");"));

        // The samples split keywords with spaces, as in "sc riP t", to show that whitespace inside
        // a word is still caught.
        List<String> testWords = Arrays.asList("< sc riP t text mm = 'ww'>alert(123);</script>", " < jav ascript ( alert(123);", " < src = 'ss", "xxx functi on ：", " window .  xas", " docu men t(  zxcs", "<s Cri Pt>alert(123);</Script>");
        testWords.forEach(item -> System.out.println(XssFilterUtil.containsXss(item) + " --> " + item));
    }

    /**
     * 检查xss
     * 
     * @param value
     * @return
     */
    public static boolean containsXss(String value) {
        // Both tables are rebuilt on each call and have the shape produced by buildFuzzyRegex and
        // buildLeadingSpaceFuzzyRegex; "exec" appears here but is not in the word list that
        // printXssRules prints.
        Map<String, String> xssWord = new HashMap<String, String>();
        xssWord.put("script", "(s|S)(\\s)*(c|C)(\\s)*(r|R)(\\s)*(i|I)(\\s)*(p|P)(\\s)*(t|T)(\\s)*");
        xssWord.put("javascript", "(j|J)(\\s)*(a|A)(\\s)*(v|V)(\\s)*(a|A)(\\s)*(s|S)(\\s)*(c|C)(\\s)*(r|R)(\\s)*(i|I)(\\s)*(p|P)(\\s)*(t|T)(\\s)*");
        xssWord.put("eval", "(e|E)(\\s)*(v|V)(\\s)*(a|A)(\\s)*(l|L)(\\s)*");
        xssWord.put("exec", "(e|E)(\\s)*(x|X)(\\s)*(e|E)(\\s)*(c|C)(\\s)*");
        xssWord.put("expression", "(e|E)(\\s)*(x|X)(\\s)*(p|P)(\\s)*(r|R)(\\s)*(e|E)(\\s)*(s|S)(\\s)*(s|S)(\\s)*(i|I)(\\s)*(o|O)(\\s)*(n|N)(\\s)*");
        xssWord.put("vbscript", "(v|V)(\\s)*(b|B)(\\s)*(s|S)(\\s)*(c|C)(\\s)*(r|R)(\\s)*(i|I)(\\s)*(p|P)(\\s)*(t|T)(\\s)*");
        xssWord.put("onload", "(o|O)(\\s)*(n|N)(\\s)*(l|L)(\\s)*(o|O)(\\s)*(a|A)(\\s)*(d|D)(\\s)*");
        xssWord.put("src", "(s|S)(\\s)*(r|R)(\\s)*(c|C)(\\s)*");
        xssWord.put("img", "(i|I)(\\s)*(m|M)(\\s)*(g|G)(\\s)*");
        xssWord.put("style", "(s|S)(\\s)*(t|T)(\\s)*(y|Y)(\\s)*(l|L)(\\s)*(e|E)(\\s)*");
        xssWord.put("function", "(f|F)(\\s)*(u|U)(\\s)*(n|N)(\\s)*(c|C)(\\s)*(t|T)(\\s)*(i|I)(\\s)*(o|O)(\\s)*(n|N)(\\s)*");
        xssWord.put("window", "(w|W)(\\s)*(i|I)(\\s)*(n|N)(\\s)*(d|D)(\\s)*(o|O)(\\s)*(w|W)(\\s)*");
        xssWord.put("document", "(d|D)(\\s)*(o|O)(\\s)*(c|C)(\\s)*(u|U)(\\s)*(m|M)(\\s)*(e|E)(\\s)*(n|N)(\\s)*(t|T)(\\s)*");

        Map<String, String> xssChar = new HashMap<String, String>();
        xssChar.put("<", "(\\s)*(<)(\\s)*");
        xssChar.put("/", "(\\s)*(/)(\\s)*");
        xssChar.put(">", "(\\s)*(>)(\\s)*");
        xssChar.put("(", "(\\s)*(\\()(\\s)*");
        xssChar.put(")", "(\\s)*(\\))(\\s)*");
        xssChar.put("[", "(\\s)*(\\[)(\\s)*");
        xssChar.put("]", "(\\s)*(\\])(\\s)*");
        xssChar.put(".", "(\\s)*(\\.)(\\s)*");
        xssChar.put(":", "(\\s)*(:)(\\s)*");
        xssChar.put("=", "(\\s)*(=)(\\s)*");
        xssChar.put("\"", "(\\s)*(\")(\\s)*");
        xssChar.put("'", "(\\s)*(')(\\s)*");

        // Since find() is used, the leading and trailing "(.*?)" of each rule do not change
        // whether it hits; they only widen the matched span.
        ArrayList<String> xssRegexList = new ArrayList<String>();

        // css
        xssRegexList.add("(.*?)" + xssChar.get("<") + xssChar.get("/") + "{0,1}\\s*" + xssWord.get("style") + "(\\s+\\w*" + xssChar.get("=") + "\\w*\\s*)*" + xssChar.get(">") + "(.*?)");
        // javascript
        xssRegexList.add("(.*?)" + xssChar.get("<") + xssChar.get("/") + "{0,1}\\s*" + xssWord.get("script") + "(\\s+\\w*" + xssChar.get("=") + "\\w*\\s*)*" + xssChar.get(">") + "(.*?)");
        // javascript:alert
        xssRegexList.add("(.*?)" + xssWord.get("javascript") + "(" + xssChar.get(":") + "|" + xssChar.get("(") + ")(.*?)");
        // Whitespace between letters is allowed, so "e v a l (" hits, while "evaluate" does not,
        // because the letters after "eval" are not one of the listed symbols.
        xssRegexList.add("(.*?)" + xssWord.get("vbscript") + "(" + xssChar.get(":") + "|" + xssChar.get("(") + ")(.*?)");
        xssRegexList.add("(.*?)" + xssWord.get("function") + "(" + xssChar.get(":") + "|" + xssChar.get("(") + ")(.*?)");
        xssRegexList.add("(.*?)" + xssWord.get("window") + "(" + xssChar.get(".") + "|" + xssChar.get(":") + "|" + xssChar.get("(") + ")(.*?)");
        xssRegexList.add("(.*?)" + xssWord.get("document") + "(" + xssChar.get(".") + "|" + xssChar.get(":") + "|" + xssChar.get("(") + ")(.*?)");
        xssRegexList.add("(.*?)" + xssWord.get("expression") + "(" + xssChar.get(":") + "|" + xssChar.get("(") + ")(.*?)");
        xssRegexList.add("(.*?)" + xssWord.get("eval") + "(" + xssChar.get(":") + "|" + xssChar.get("(") + ")(.*?)");
        xssRegexList.add("(.*?)" + xssWord.get("exec") + "(" + xssChar.get(":") + "|" + xssChar.get("(") + ")(.*?)");

        // src="javascript:alert(123);"
        xssRegexList.add("(.*?)" + xssWord.get("src") + "[\\S\\s]*" + xssChar.get("=") + "[\\S\\s]*(.*?)");
        // <img src = "" onerror = alert(123)">
        xssRegexList.add("(.*?)" + xssChar.get("<") + xssWord.get("img") + "[\\S\\s]+" + xssWord.get("src") + "[\\S\\s]*" + xssChar.get("=") + "[\\S\\s]*(.*?)");

        // The loop stops at the first rule that hits, so later rules are not compiled for that
        // value.
        boolean result = false;
        for (String xssRegex : xssRegexList) {
            // A null value throws NullPointerException. Every pattern is recompiled on every call.
            // A keyword matches only when followed by its symbol, as in "eval(" or "window.".
            if (Pattern.compile(xssRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(value).find()) {
                result = true;
                break;
            }
        }
        return result;
    }

}
