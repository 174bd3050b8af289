/*
 * Screens multipart uploads within the safe-handler chain: support admits a request only when it
 * is multipart and UploadProperties is enabled, and doHandleInternal passes it to the
 * FileUploadChecker. Every failure leaves as a SafeHandlerException naming this handler, and both
 * order and error code are read from the properties.
 */
package cn.lorriren.safe.support.upload;

import cn.lorriren.safe.AbstractSafeHandler;
import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.annotation.PropertiesType;
import cn.lorriren.safe.util.RequestUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartException;

/**
 * 功能：文件上传检查器
 */
@PropertiesType(value = "文件上传检查器")
public class UploadGuard extends AbstractSafeHandler {

    private final Logger log = LoggerFactory.getLogger(this.getClass());


    /**
     * Source of the enabled flag, the order and the error code; its toString is also written to
     * the debug log on each checked request.
     */
    private final UploadProperties properties;

    private final FileUploadChecker checker;

    public UploadGuard(SafeHandleReporter reporter, SafeRequestStrategy securityStrategy, HttpRequestMatcher requestMatcher, UploadProperties properties, FileUploadChecker checker) {
        super(reporter, securityStrategy, requestMatcher);
        this.properties = properties;
        this.checker = checker;
    }

    @Override
    public int getOrder() {
        return properties.getOrder();
    }

    @Override
    public boolean support(HttpServletRequest request) {
        return RequestUtils.isMultipartRequest(request) && properties.isEnabled();
    }

    @Override
    public int getErrorCode() {
        return properties.getErrorCode();
    }

    @Override
    public void doHandleInternal(HttpServletRequest request, HttpServletResponse response) throws SafeHandlerException {
        // support is checked again here, so a disabled guard or a non-multipart request passes
        // through without any check.
        if (support(request)) {
            try {
                //文件上传处理器
                log.debug("文件上传检查器");
                log.debug("配置参数：");
                log.debug(properties.toString());
                checker.check(request);
            } catch (SafeHandlerException safeHandlerException) {
                // An exception from the checker already carries its own message; attaching this
                // handler and rethrowing keeps it from reaching the catch-all below and being
                // wrapped again.
                safeHandlerException.setHandler(this);
                throw safeHandlerException;
            } catch (MultipartException multipartException) {
                multipartException.printStackTrace();
                // When the cause is an IllegalStateException, the error one level below it decides
                // the message; any other cause gets the generic multipart message.
                Throwable cause = multipartException.getCause();
                if (cause instanceof IllegalStateException) {
                    // Without a cause of its own, the IllegalStateException itself is reported.
                    Throwable itemSkippedException = cause.getCause() != null ? cause.getCause() : cause;
                    String itemClassName = itemSkippedException.getClass().getName();
                    // A suffix match, so any class whose name ends this way, such as
                    // FileSizeLimitExceededException, is reported as a file that is too large.
                    if (StringUtils.endsWith(itemClassName, "SizeLimitExceededException")) {
                        //上传文件大小大于配置的值
                        throw new SafeHandlerException(this, "上传文件过大：" + itemSkippedException.getMessage());
                    } else {
                        //文件上传拦截器IllegalStateException
                        throw new SafeHandlerException(this, "文件上传处理器IllegalStateException：" + itemSkippedException.getMessage());
                    }

                } else {
                    //文件上传拦截器MultipartException
                    throw new SafeHandlerException(this, "文件上传处理器MultipartException：" + multipartException.getMessage());
                }

            } catch (Exception ex) {
                // Any other failure is wrapped with only its message, so its original type and
                // stack trace are not carried on.
                throw new SafeHandlerException(this, "文件上传处理器异常：" + ex.getMessage());
            }
        }
    }


}
