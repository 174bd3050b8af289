/*
 * Builds the regular-expression source strings used to spot XSS payloads. Two private helpers
 * produce lookup maps: one spells risky keywords letter by letter with optional whitespace between
 * letters, and the other wraps punctuation in optional whitespace. buildRegexRules stitches these
 * pieces into twelve rule strings. Each rule requires its keyword or tag to sit at the start, or
 * after whitespace, a quote, a parenthesis or a colon. The rules are returned uncompiled so
 * callers choose the flags; main compiles them case-insensitively and runs them against a sample
 * browser user-agent string.
 */
package cn.lorriren.safe.support.xss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则表达式生成规则
 */
public class XssRegexPatterns {

    /**
     * 关键字
     */
    private static Map<String, String> buildKeywordPatterns() {
        Map<String, String> keywords = new HashMap<>();
        keywords.put("script", "(s|S)(\\s)*(c|C)(\\s)*(r|R)(\\s)*(i|I)(\\s)*(p|P)(\\s)*(t|T)(\\s)*");
        keywords.put("javascript", "(j|J)(\\s)*(a|A)(\\s)*(v|V)(\\s)*(a|A)(\\s)*(s|S)(\\s)*(c|C)(\\s)*(r|R)(\\s)*(i|I)(\\s)*(p|P)(\\s)*(t|T)(\\s)*");
        keywords.put("eval", "(e|E)(\\s)*(v|V)(\\s)*(a|A)(\\s)*(l|L)(\\s)*");
        keywords.put("exec", "(e|E)(\\s)*(x|X)(\\s)*(e|E)(\\s)*(c|C)(\\s)*");
        keywords.put("expression", "(e|E)(\\s)*(x|X)(\\s)*(p|P)(\\s)*(r|R)(\\s)*(e|E)(\\s)*(s|S)(\\s)*(s|S)(\\s)*(i|I)(\\s)*(o|O)(\\s)*(n|N)(\\s)*");
        keywords.put("vbscript", "(v|V)(\\s)*(b|B)(\\s)*(s|S)(\\s)*(c|C)(\\s)*(r|R)(\\s)*(i|I)(\\s)*(p|P)(\\s)*(t|T)(\\s)*");
        keywords.put("onload", "(o|O)(\\s)*(n|N)(\\s)*(l|L)(\\s)*(o|O)(\\s)*(a|A)(\\s)*(d|D)(\\s)*");
        keywords.put("src", "(s|S)(\\s)*(r|R)(\\s)*(c|C)(\\s)*");
        keywords.put("img", "(i|I)(\\s)*(m|M)(\\s)*(g|G)(\\s)*");
        keywords.put("style", "(s|S)(\\s)*(t|T)(\\s)*(y|Y)(\\s)*(l|L)(\\s)*(e|E)(\\s)*");
        keywords.put("function", "(f|F)(\\s)*(u|U)(\\s)*(n|N)(\\s)*(c|C)(\\s)*(t|T)(\\s)*(i|I)(\\s)*(o|O)(\\s)*(n|N)(\\s)*");
        keywords.put("window", "(w|W)(\\s)*(i|I)(\\s)*(n|N)(\\s)*(d|D)(\\s)*(o|O)(\\s)*(w|W)(\\s)*");
        keywords.put("document", "(d|D)(\\s)*(o|O)(\\s)*(c|C)(\\s)*(u|U)(\\s)*(m|M)(\\s)*(e|E)(\\s)*(n|N)(\\s)*(t|T)(\\s)*");
        return keywords;
    }

    /**
     * 符号，前后允许空白
     */
    private static  Map<String, String> buildSymbolPatterns() {
        Map<String, String> keywords = new HashMap<>();
        // 组合标签
        keywords.put("<", "((\\s)*<(\\s)*)");
        keywords.put("/", "((\\s)*/(\\s)*)");
        keywords.put(">", "((\\s)*>(\\s)*)");
        // 组和函数
        keywords.put("(", "((\\s)*\\((\\s)*)");
        keywords.put(")", "((\\s)*\\)(\\s)*)");
        // 组合数组
        keywords.put("[", "((\\s)*[(\\s)*)");
        keywords.put("]", "((\\s)*](\\s)*)");
        // 组合计算，含小数点
        keywords.put(".", "((\\s)*\\.(\\s)*)");
        keywords.put(":", "((\\s)*:(\\s)*)");
        // 组合语句
        keywords.put("=", "((\\s)*=(\\s)*)");
        keywords.put("\"", "((\\s)*\"(\\s)*)");
        keywords.put("'", "((\\s)*'(\\s)*)");
        return keywords;
    }

    public static ArrayList<String> buildRegexRules() {
        // Rule order is fixed: style and script tags first, then keyword calls, then the src and
        // img attribute rules.
        ArrayList<String> patterns = new ArrayList();
        Map<String, String> symbols = buildSymbolPatterns();
        Map<String, String> keywords = buildKeywordPatterns();

        // omt: open and end markup tag, 开头和结束的标签 <style ? ? ?></ style>
        String omtStyleRule = "(^|\\s|'|\"|\\)|\\(|:)"+
                symbols.get("<") +
                symbols.get("/") + "{0,1}" +
                keywords.get("style") +
                "(\\s+\\w*" + symbols.get("=") + "\\w*\\s*)*" + symbols.get(">") +
                "(.*?)";
        // The tag rule needs '<', an optional '/' so closing tags also match, the keyword, any
        // number of name=value attributes made of word characters, then '>'. For example, ' </
        // style >' matches. The trailing lazy (.*?) can match nothing, so it never lengthens a
        // match.
        patterns.add(omtStyleRule);
        String omtScriptRule = "(^|\\s|'|\"|\\)|\\(|:)"+
                symbols.get("<") +
                symbols.get("/") + "{0,1}" +
                keywords.get("script") +
                "(\\s+\\w*" + symbols.get("=") + "\\w*\\s*)*" + symbols.get(">") +
                "(.*?)";
        patterns.add(omtScriptRule);

        // javascript
        String jsRule = "(^|\\s|'|\"|\\)|\\(|:)"+
                keywords.get("javascript") +
                "(" + symbols.get(":") + "|" + symbols.get("(") + ")" +
                "(.*?)";
        // Keyword rules need ':' or '(' after the keyword, so 'javascript:' and 'eval (' match but
        // a bare word does not. 'xeval(' is also missed, because 'x' is not in the leading group.
        patterns.add(jsRule);

        // vbscript
        String vbsRule = "(^|\\s|'|\"|\\)|\\(|:)"+
                keywords.get("vbscript") +
                "(" + symbols.get(":") + "|" + symbols.get("(") + ")" +
                "(.*?)";
        patterns.add(vbsRule);

        // function
        String functionRule = "(^|\\s|'|\"|\\)|\\(|:)"+
                keywords.get("function") +
                "(" + symbols.get(":") + "|" + symbols.get("(") + ")" +
                "(.*?)";
        patterns.add(functionRule);

        // window
        String windowsRule = "(^|\\s|'|\"|\\)|\\(|:)"+
                keywords.get("window") +
                "(" + symbols.get(".") + "|" + symbols.get(":") + "|" + symbols.get("(") + ")" +
                "(.*?)";
        // window and document also accept '.', which catches property access such as
        // 'document.cookie'.
        patterns.add(windowsRule);

        // document
        String documentsRule = "(^|\\s|'|\"|\\)|\\(|:)"+
                keywords.get("document") +
                "(" + symbols.get(".") + "|" + symbols.get(":") + "|" + symbols.get("(") + ")" +
                "(.*?)";
        patterns.add(documentsRule);

        // expression
        String expressionRule = "(^|\\s|'|\"|\\)|\\(|:)"+
                keywords.get("expression") +
                "(" + symbols.get(":") + "|" + symbols.get("(") + ")" +
                "(.*?)";
        patterns.add(expressionRule);

        // eval
        String evalRule = "(^|\\s|'|\"|\\)|\\(|:)"+
                keywords.get("eval") +
                "(" + symbols.get(":") + "|" + symbols.get("(") + ")" +
                "(.*?)";
        patterns.add(evalRule);

        // exec
        String execRule = "(^|\\s|'|\"|\\)|\\(|:)"+
                keywords.get("exec") +
                "(" + symbols.get(":") + "|" + symbols.get("(") + ")" +
                "(.*?)";
        patterns.add(execRule);

        // src
        String srcRule = "(^|\\s|'|\"|\\)|\\(|:)" +
                keywords.get("src") +
                "[\\S\\s]*" + symbols.get("=") + "[\\S\\s]*" +
                "(.*?)";
        // [\S\s]* crosses any character, line breaks included, so 'src' only needs some '='
        // somewhere after it. For example, both ' src=x' and ' src and later a=b' match.
        patterns.add(srcRule);

        // img
        String imgRule = "(^|\\s|'|\"|\\)|\\(|:)" +
                symbols.get("<") + keywords.get("img") +
                "[\\S\\s]+" + keywords.get("src") + "[\\S\\s]*" + symbols.get("=") + "[\\S\\s]*" +
                "(.*?)";
        // Requires '<img', at least one more character, then 'src' and later an '=', as in ' <img
        // a src=x'.
        patterns.add(imgRule);

        return patterns;
    }

    public static void main(String[] args) {
        String str = "Mozilla/5.0 ( ' Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.121 Safari/537.36";
        List<String> list = buildRegexRules();
        for (String pstr: list) {
            // MULTILINE lets '^' in each rule's leading group match at every line start, and
            // DOTALL lets '.' cross line breaks. Each printed line pairs the find() result with
            // its rule string.
            Pattern pattern = Pattern.compile(pstr, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            Matcher matcher = pattern.matcher(str);
            System.out.println(matcher.find() + " --:-- " +pstr);
        }
    }
}
