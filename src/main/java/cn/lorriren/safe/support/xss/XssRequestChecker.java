/*
 * Runs the XSS check when it is enabled, taking its order and error code from XssProperties. For
 * each request it picks a pattern set: either the per-URI override patterns, or the built-in
 * patterns plus the compiled global rules. It then hands the request, the settings and the
 * patterns to the dispatcher to inspect. Failures raised by the dispatcher are tagged with this
 * handler and rethrown.
 */
package cn.lorriren.safe.support.xss;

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

@PropertiesType("XSS注入检查器")
public class XssRequestChecker extends AbstractSafeHandler {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final XssProperties properties;

    private final HttpRequestCheckerDispatcher requestCustomerResolver;

    /**
     * Both the settings and the dispatcher are kept by reference, so later changes to the settings
     * object affect subsequent requests.
     */
    public XssRequestChecker(SafeHandleReporter reporter,
                             SafeRequestStrategy safeRequestStrategy,
                             HttpRequestMatcher requestMatcher,
                             XssProperties properties,
                             HttpRequestCheckerDispatcher requestCustomerResolver) {
        super(reporter, safeRequestStrategy, requestMatcher);
        this.properties = properties;
        this.requestCustomerResolver = requestCustomerResolver;
    }

    @Override
    public int getOrder() {
        return this.properties.getOrder();
    }

    /**
     * Depends only on the enabled flag; the request itself is not inspected.
     */
    @Override
    public boolean support(HttpServletRequest request) {
        return this.properties.isEnabled();
    }

    @Override
    public int getErrorCode() {
        return this.properties.getErrorCode();
    }

    @Override
    public void doHandleInternal(HttpServletRequest request,
                          HttpServletResponse response) throws SafeHandlerException {
        // Repeats the enabled check, so a direct call still does nothing when the check is
        // disabled.
        if (!this.support(request)) {
            return;
        }
        try {
            logger.debug("XSS注入检查器");
            logger.debug("配置参数：");
            logger.debug(properties.toString());
            List<Pattern> patterns = new ArrayList<>();
            // A non-null result replaces the defaults entirely: matching overrides neither add to
            // nor keep the built-in and global rules.
            List<Pattern> customPatterns = this.requestCustomerResolver.matchCustomPatterns(request, properties.getCustomer());
            if (customPatterns != null) {
                patterns.addAll(customPatterns);
            } else {
                patterns.addAll(XssProperties.READY_ONLY_RAGEX);
                patterns.addAll(UrlPatternMatcher.compilePatterns(properties.getRagex()));
            }
            this.requestCustomerResolver.checkRequest(request, this.properties, patterns);
        } catch (SafeHandlerException err) {
            // Records which handler raised the error before passing it on; other exceptions are
            // not caught here.
            err.setHandler(this);
            throw err;
        }
    }
}
