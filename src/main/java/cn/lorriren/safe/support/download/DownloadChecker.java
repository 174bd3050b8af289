/*
 * Guards downloads against directory traversal by running the shared HTTP request inspector with a
 * pattern list. That list joins the fixed ../ and ..\ expressions with any configured custom
 * expressions. The enabled flag, order and error code all come from the injected
 * DownloadProperties, so changing those settings changes how this handler behaves. A
 * SafeHandlerException raised by the inspector is tagged with this handler and rethrown.
 */
package cn.lorriren.safe.support.download;

import cn.lorriren.safe.AbstractSafeHandler;
import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.annotation.PropertiesType;
import cn.lorriren.safe.util.UrlPatternMatcher;
import cn.lorriren.safe.support.http.request.HttpRequestCheckerDispatcher;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PropertiesType("文件下载检查器")
public class DownloadChecker extends AbstractSafeHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final DownloadProperties properties;
    private final HttpRequestCheckerDispatcher inspector;

    public DownloadChecker(SafeHandleReporter safeHandleReporter, SafeRequestStrategy safeRequestStrategy, HttpRequestMatcher safeUriMatcher, DownloadProperties properties, HttpRequestCheckerDispatcher httpInspector) {
        super(safeHandleReporter, safeRequestStrategy, safeUriMatcher);
        this.properties = properties;
        this.inspector = httpInspector;
    }

    @Override
    public int getOrder() {
        return properties.getOrder();
    }

    @Override
    public boolean support(HttpServletRequest request) {
        // The request itself is not examined: every request is supported while the enabled flag is
        // set.
        return properties.isEnabled();
    }

    @Override
    public int getErrorCode() {
        return properties.getErrorCode();
    }

    @Override
    public void doHandleInternal(HttpServletRequest request, HttpServletResponse response) throws SafeHandlerException {
        if(support(request)) {
            try {
                logger.debug("文件下载检查器");
                logger.debug("配置参数：");
                logger.debug(this.properties.toString());
                // Rebuilt on each call with the fixed traversal expressions first, so an empty or
                // replaced custom list can never drop them.
                List<String> ragex = new ArrayList<>();
                ragex.addAll(DownloadProperties.READY_ONLY_RAGEX);
                ragex.addAll(this.properties.getRagex());
                inspector.checkRequest(request, properties, UrlPatternMatcher.compilePatterns(ragex));
            } catch (SafeHandlerException e) {
                // Tagging the exception attributes the failure to this handler; other exception
                // types pass through unwrapped.
                e.setHandler(this);
                throw e;
            }
        }

    }

}
