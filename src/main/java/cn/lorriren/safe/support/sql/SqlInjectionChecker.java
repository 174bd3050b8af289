/*
 * Checks requests against SQL-keyword regular expressions when the SQL properties enable it.
 * doHandleInternal chooses the pattern set. If the request matches a custom URI entry, only that
 * entry's patterns apply; otherwise the built-in keyword pattern and the configured patterns are
 * combined. The request dispatcher then checks the request with those patterns and the properties.
 * Any SafeHandlerException it raises is tagged with this handler and rethrown.
 */
package cn.lorriren.safe.support.sql;

import cn.lorriren.safe.AbstractSafeHandler;
import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.annotation.PropertiesType;
import cn.lorriren.safe.support.http.request.HttpRequestCheckerDispatcher;
import cn.lorriren.safe.util.UrlPatternMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PropertiesType("SQL注入检查器")
public class SqlInjectionChecker extends AbstractSafeHandler {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final SqlProperties properties;
    private final HttpRequestCheckerDispatcher requestChecker;

    public SqlInjectionChecker(SafeHandleReporter reporter, SafeRequestStrategy strategy,
                               HttpRequestMatcher matcher, SqlProperties properties, HttpRequestCheckerDispatcher requestChecker) {
        super(reporter, strategy, matcher);
        this.properties = properties;
        this.requestChecker = requestChecker;
    }

    @Override
    public int getOrder() {
        return properties.getOrder();
    }

    @Override
    public boolean support(HttpServletRequest request) {
        // Support depends only on the enabled flag and never on the request itself.
        return properties.isEnabled();
    }

    @Override
    public int getErrorCode() {
        return properties.getErrorCode();
    }

    @Override
    protected void doHandleInternal(HttpServletRequest request, HttpServletResponse response)
            throws SafeHandlerException {
        // The support check is repeated here, so the method returns quietly when the checker is
        // disabled, even if it is reached without a prior support call.
        if (!support(request))
            return;

        try {
            log.debug("SQL注入检查器");

            log.debug("配置参数：");
            log.debug(properties.toString());

            List<Pattern> ragexs = new ArrayList<>();
            // Patterns of a matching custom URI replace the default and configured ones
            List<Pattern> patterns = requestChecker.matchCustomPatterns(request, properties.getCustomer());
            // Any non-null result replaces the defaults entirely; only null falls back to the
            // built-in and configured patterns.
            if (patterns != null) {
                ragexs.addAll(patterns);
            } else {
                ragexs.addAll(UrlPatternMatcher.compilePatterns(SqlProperties.READY_ONLY_RAGEX));
                ragexs.addAll(UrlPatternMatcher.compilePatterns(properties.getRagex()));
            }
            // The patterns are compiled afresh on each request, and any SafeHandlerException from
            // the check reaches the catch below.
            requestChecker.checkRequest(request, properties, ragexs);

        } catch (SafeHandlerException e) {
            // Setting this checker on the exception before rethrowing records which handler
            // rejected the request.
            e.setHandler(this);
            throw e;
        }
    }
}
