/*
 * Holds the settings of the scheme check: the enabled switch, the filter order, the error code and
 * the allowed schemes that DefaultHttpSchemeChecker matches against. The allowed list starts
 * empty, and only setAllowed swaps a null or empty list for HTTP and HTTPS. A configuration that
 * never calls the setter therefore leaves the checker rejecting every request.
 */
package cn.lorriren.safe.support.http.scheme;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.SafeHttpScheme;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP 协议校验配置
 *
 * @see HttpSchemeChecker
 */
public class HttpSchemeProperties {
    /**
     * Every instance that falls back to the default gets this same list object, because setAllowed
     * assigns it directly rather than copying it.
     */
    private static final List<HttpScheme> DEFAULT_ALLOWED = new ArrayList<>(Arrays.asList(HttpScheme.HTTP, HttpScheme.HTTPS));
    /**
     * 启动 HTTP 协议校验功能
     */
    @PropertiesField(value = "启用")
    private boolean enabled = false;

    @PropertiesField(value = "过滤器顺序")
    @Min(0)
    @Max(0x10000)
    private int order = 10;
    @PropertiesField(value = "错误码")
    private int errorCode = SafeErrorCode.SCHEME.getCode();

    @SafeHttpScheme(allowEmpty = true, values = {HttpScheme.HTTP, HttpScheme.HTTPS, HttpScheme.WS, HttpScheme.WSS})
    @PropertiesField(value = "允许使用的HTTP请求协议：HTTP、HTTPS")
    private List<HttpScheme> allowed = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public List<HttpScheme> getAllowed() {
        return allowed;
    }

    public void setAllowed(List<HttpScheme> allowed) {
        if (allowed == null || allowed.isEmpty()) {
            this.allowed = DEFAULT_ALLOWED;
        } else {
            this.allowed = allowed;
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("enabled（启用）：" + isEnabled() + System.lineSeparator());
        buffer.append("order（过滤器顺序）：" + getOrder() + System.lineSeparator());
        buffer.append("errorCode（错误码）：" + getErrorCode() + System.lineSeparator());
        // Joins the enum constants by their names, for example "HTTP,HTTPS".
        buffer.append("allowed（允许协议）：" + StringUtils.join(getAllowed(), ",") + System.lineSeparator());
        return buffer.toString();
    }

    /**
     * Each constant's value equals its name, and the checker compares that value
     * case-insensitively with the request scheme. setValue changes the value on the shared
     * constant, which changes matching for every user of it.
     */
    public static enum HttpScheme {
        HTTP("HTTP"),
        HTTPS("HTTPS"),
        WS("WS"),
        WSS("WSS");
        private String value;

        HttpScheme(String value) {
            this.value = value;
        }

        public String setValue(String value) {
            this.value = value;
            return value;
        }

        public String getValue() {
            return value;
        }
    }
}
