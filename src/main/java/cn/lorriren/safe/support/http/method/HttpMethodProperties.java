/*
 * Holds the settings for the HTTP method check: the on/off flag, the filter order, the error code
 * and the list of allowed methods. HttpMethodFilter reads the flag, order and error code, and
 * HttpMethodRequestHeaderChecker reads the allowed list on every request. The allowed list starts
 * empty and is only filled by setAllowed, which falls back to GET and POST when given null or an
 * empty list.
 */
package cn.lorriren.safe.support.http.method;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.SafeHttpMethod;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述：HTTP请求方法检查
 */
public class HttpMethodProperties {

    /**
     * Every instance that falls back in setAllowed stores this same list object, so a change made
     * through getAllowed on one of them is seen by all the others.
     */
    private static final List<HttpMethod> DEFAULT_ALLOWED = new ArrayList<>(Arrays.asList(new HttpMethod[]{HttpMethod.GET, HttpMethod.POST}));

    @PropertiesField("启用")
    private boolean enabled = false;

    @PropertiesField("过滤器顺序")
    @Min(0)
    @Max(65536)
    private int order = 20;

    @PropertiesField("错误码")
    private int errorCode = SafeErrorCode.HTTP_METHOD.getCode();

    /**
     * The field starts empty. If setAllowed is never called, the checker therefore rejects every
     * request with its "allowed list empty" error while the filter is enabled.
     */
    @SafeHttpMethod(values = {HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET, HttpMethod.POST, HttpMethod.PUT,
            HttpMethod.DELETE, HttpMethod.TRACE, HttpMethod.CONNECT}, allowEmpty = true)
    @PropertiesField("允许使用的HTTP请求方法")
    private List<HttpMethod> allowed = new ArrayList<>();

    public HttpMethodProperties() {
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getOrder() {
        return this.order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public List<HttpMethod> getAllowed() {
        return this.allowed;
    }

    /**
     * Given null or an empty list, the setter stores [GET, POST]. Any other list is stored as
     * given.
     */
    public void setAllowed(List<HttpMethod> allowed) {
        if (allowed == null || allowed.isEmpty()) {
            allowed = DEFAULT_ALLOWED;
        }

        this.allowed = allowed;
    }

    /**
     * The filter logs this text at debug level; allowed methods are joined with commas, e.g.
     * "GET,POST".
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("enabled（启用）：" + isEnabled() + System.lineSeparator());
        buffer.append("order（过滤器顺序）：" + getOrder() + System.lineSeparator());
        buffer.append("errorCode（错误码）：" + getErrorCode() + System.lineSeparator());
        buffer.append("allowed（允许方法）：" + StringUtils.join(getAllowed(), ",") + System.lineSeparator());
        return buffer.toString();
    }

    /**
     * Each constant's value starts equal to its name. The checker compares a request's method to
     * this value, ignoring case.
     */
    public static enum HttpMethod {
        OPTIONS("OPTIONS"),
        HEAD("HEAD"),
        GET("GET"),
        POST("POST"),
        PUT("PUT"),
        DELETE("DELETE"),
        TRACE("TRACE"),
        CONNECT("CONNECT");

        private String value;

        private HttpMethod(String value) {
            this.value = value;
        }

        /**
         * The value is held on the enum constant itself, so a change here affects every use of
         * that constant in the JVM. The method returns the new value.
         */
        public String setValue(String value) {
            return this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
}
