/*
 * Matches request paths against patterns, using Ant-style patterns by default. The request
 * overloads first reduce the request to its lookup path through the UrlPathHelper. They then
 * delegate to the string overloads, which trim the pattern and pass it to the PathMatcher. A list
 * of patterns matches when any single pattern matches.
 */
package cn.lorriren.safe.support;

import cn.lorriren.safe.HttpRequestMatcher;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.util.UrlPathHelper;

public class DefaultHttpRequestMatcher implements HttpRequestMatcher {

    private PathMatcher pathMatcher;

    private UrlPathHelper urlPathHelper;
    
    
    public DefaultHttpRequestMatcher(){
    	this(null, null);
    }

    public DefaultHttpRequestMatcher(PathMatcher pathMatcher, UrlPathHelper urlPathHelper) {
        // A null argument falls back to an AntPathMatcher or a default UrlPathHelper, so the
        // getters never return null.
        this.pathMatcher = (pathMatcher != null ? pathMatcher : new AntPathMatcher());
        this.urlPathHelper = (urlPathHelper != null ? urlPathHelper : new UrlPathHelper());
    }
    

    @Override
    public boolean match(List<String> patterns, HttpServletRequest request) {
        String lookupPath = getUrlPathHelper().getLookupPathForRequest(request);
        return match(patterns, lookupPath);
    }
    
    @Override
    public boolean match(List<String> patterns, String path) {
        // Stops at the first pattern that matches, and an empty list yields false.
        return patterns.stream()
        		.filter(pattern -> match(pattern, path))
        		.findAny().isPresent();
    }

    @Override
    public boolean match(String pattern, HttpServletRequest request) {
        String lookupPath = getUrlPathHelper().getLookupPathForRequest(request);
        return match(pattern, lookupPath);
    }

    @Override
    public boolean match(String pattern, String path) {
        return getPathMatcher().match(pattern.trim(), path);
    }

    @Override
    public PathMatcher getPathMatcher() {
        return pathMatcher;
    }

    @Override
    public UrlPathHelper getUrlPathHelper() {
        return urlPathHelper;
    }

}
