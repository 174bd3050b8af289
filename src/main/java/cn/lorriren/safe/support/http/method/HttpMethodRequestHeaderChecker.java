/*
 * Checks a request's method against the allowed list in HttpMethodProperties and throws
 * SafeHandlerException if it fails. The list is read again on each call, so setter changes apply
 * at once.
 */
package cn.lorriren.safe.support.http.method;

import cn.lorriren.safe.SafeHandlerException;

import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpMethodRequestHeaderChecker implements HttpMethodHttpRequestHeaderChecker {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final HttpMethodProperties properties;

    public HttpMethodRequestHeaderChecker(HttpMethodProperties properties){
        this.properties = properties;
    }

    @Override
    public void check(HttpServletRequest request) throws SafeHandlerException {

        // A blank method is rejected before the list is consulted.
        String method = request.getMethod();
        if (StringUtils.isBlank(method)) {
            SafeHandlerException exception = new SafeHandlerException("METHOD不能为空");
            logger.error(exception.getMessage());
            throw exception;
        }

        // An empty allowed list is treated as a misconfiguration and rejects the request; it does
        // not mean that every method is allowed.
        List<HttpMethodProperties.HttpMethod> allowed = properties.getAllowed();
        if (CollectionUtils.isEmpty(allowed)) {
            SafeHandlerException exception = new SafeHandlerException("允许METHOD列表不能空");
            logger.error(exception.getMessage());
            throw exception;
        }

        // The match ignores case, so a request method "get" matches GET. A method not in the enum,
        // such as "PATCH", can never match.
        Optional optional = allowed.stream().filter((httpMethod) -> {
            return StringUtils.equalsIgnoreCase(httpMethod.getValue(), method);
        }).findFirst();
        // Each failure is logged at error level before it is thrown; the exception carries no
        // handler, and the filter attaches one.
        if (!optional.isPresent()) {
            SafeHandlerException exception = new SafeHandlerException(String.format("METHOD（%s）不允许。", method));
            logger.error(exception.getMessage());
            throw exception;
        }
    }
}
