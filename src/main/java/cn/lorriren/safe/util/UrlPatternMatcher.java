/*
 * Matches request URLs and values against rule lists. Paths go through a Spring PathMatcher;
 * values go through case-insensitive regexes that are either compiled per call or compiled once by
 * compilePatterns and then passed to matchAnyPattern. Each matcher returns false instead of
 * matching when its matcher, its pattern or pattern list, or its input is null or blank, so a
 * missing rule means "no match". The Any variants stop at the first hit, and matchAnyPattern lets
 * base64 image data URIs through unchecked.
 */
package cn.lorriren.safe.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.PathMatcher;

/**
 * 路径规则匹配器
 */
public class UrlPatternMatcher {
    private static final Logger log = LoggerFactory.getLogger(UrlPatternMatcher.class);

    /**
     * 图片base64格式
     */
    private static final Pattern base64ImagePattern = Pattern.compile("^data:(image|img)\\/(png|jpg|jpeg|icon);base64,[A-Za-z0-9+/=_\\-\\s]*$", Pattern.CASE_INSENSITIVE);

    /**
     * 路径模式匹配
     *
     * @param pathMatcher 路径匹配对象
     * @param pattern 路径模式（路径表达式）
     * @param url 请求URL路径
     * @return
     */
    public static boolean matchPath(PathMatcher pathMatcher, String pattern, String url) {
        log.debug("路经模式：" + pattern);
        log.debug("路经：" + url);
        if (pathMatcher == null || StringUtils.isBlank(pattern) || StringUtils.isBlank(url)) {
            log.debug("路经对象或模式（路经表达式）或路经为空");
            return false;
        }
        // The PathMatcher contract takes the pattern first and the concrete path second, so
        // swapping them changes the result.
        boolean matched = pathMatcher.match(pattern, url);
        log.debug("结果：" + matched);
        return matched;
    }

    /**
     * 路径表达式匹配
     * 
     * @param pathMatcher 路径匹配对象
     * @param patterns 路径模式（路径表达式）
     * @param url 请求URL路径
     * @return
     */
    public static boolean matchAnyPath(PathMatcher pathMatcher, List<String> patterns, String url) {
        if (pathMatcher == null || patterns == null || patterns.isEmpty()
                || StringUtils.isBlank(url)) {
            log.debug("模式（路经表达式）列表或路经为空");
            return false;
        }
        for (String pattern : patterns) {
            if (matchPath(pathMatcher, pattern, url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 正则表达式匹配
     * 
     * @param pattern 模式（正则表达式）
     * @param value 值
     * @return
     */
    public static boolean matchRegex(String pattern, String value) {
        if (StringUtils.isBlank(pattern) || StringUtils.isBlank(value)) {
            log.debug("模式（正则表达式）或值为空");
            return false;
        }
        // find() looks for the regex anywhere in the value, so "abc" matches "xxabcxx", and DOTALL
        // lets "." cross line breaks; an invalid regex throws PatternSyntaxException on every
        // call.
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        Matcher m = p.matcher(value);
        return m.find();
    }

    /**
     * 正则表达式匹配
     *
     * @param patterns 模式（正则表达式）列表
     * @param value 值
     * @return
     */
    public static boolean matchAnyRegex(List<String> patterns, String value) {
        if (patterns == null || patterns.isEmpty() || StringUtils.isBlank(value)) {
            log.debug("模式（正则表达式）列表或值为空");
            return false;
        }
        for (String pattern : patterns) {
            if (matchRegex(pattern, value)) {
                log.debug("命中正则表达式：" + pattern);
                log.debug("匹配值：" + value);
                return true;
            }
        }
        return false;
    }

    /**
     * 正则编译匹配
     * 
     * @param patterns 编译模式（正则）列表
     * @param value 值
     * @return
     */
    public static boolean matchAnyPattern(List<Pattern> patterns, String value) {
        if (patterns == null || patterns.isEmpty() || StringUtils.isBlank(value)) {
            log.debug("模式（正则表达式）列表或值为空");
            return false;
        }
        // matches() needs the whole value to be the data URI, so an image prefix followed by text
        // such as "<" is still checked against the patterns.
        Matcher imgMatcher = base64ImagePattern.matcher(value);
        if (imgMatcher.matches()) {
            log.debug("图片base64格式，跳过正则表达式检查");
            return false;
        }
        Matcher m = null;
        for (Pattern p : patterns) {
            m = p.matcher(value);
            if (m.find()) {
                log.debug("命中正则表达式：" + p.toString());
                log.debug("匹配值：" + value);
                return true;
            }
        }
        return false;
    }

    /**
     * 编译模式（正则表达式）
     * 
     * @param regexList
     * @return
     */
    public static List<Pattern> compilePatterns(List<String> regexList) {
        // The list must not be null. With one argument isNoneBlank acts like isNotBlank, so blank
        // entries are skipped and the result can be shorter than the input. The flags are the same
        // as in matchRegex, so precompiled and per-call matching agree.
        List<Pattern> list = new ArrayList<Pattern>();
        for (String regex : regexList) {
            if (StringUtils.isNoneBlank(regex)) {
                list.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
            }
        }
        return list;
    }
}
