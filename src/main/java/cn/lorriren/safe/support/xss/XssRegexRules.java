/*
 * Compiles the built-in XSS patterns once, when the class loads.
 */
package cn.lorriren.safe.support.xss;

import cn.lorriren.safe.util.UrlPatternMatcher;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 内置的XSS正则规则，由XssRegexPatterns生成并编译
 */
public class XssRegexRules {

    /**
     * Wrapped read-only so that callers sharing the list cannot change it.
     */
    public static final List<Pattern> rules =
            Collections.unmodifiableList(UrlPatternMatcher.compilePatterns(XssRegexPatterns.buildRegexRules()));
}
