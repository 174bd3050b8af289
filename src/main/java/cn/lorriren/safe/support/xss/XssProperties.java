/*
 * Holds the XSS checker's settings on top of the shared request-check properties: an on/off
 * switch, the filter order, the error code and per-URI rule overrides, next to a shared list of
 * built-in patterns. setCustomer filters incoming override entries before storing them. toString
 * renders every setting as a readable multi-line dump, including the inherited input-stream,
 * multipart and global rule settings.
 */
package cn.lorriren.safe.support.xss;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.SafeHttpRequestCustomer;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;
import cn.lorriren.safe.support.http.request.HttpRequestCustomerProperties;
import cn.lorriren.safe.support.http.request.HttpRequestProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.apache.commons.lang3.StringUtils;

public class XssProperties extends HttpRequestProperties {

    /**
     * Built-in compiled patterns taken from XssRegexRules and shared by all instances; the checker
     * uses them when no per-URI patterns are returned for a request.
     */
    public static final List<Pattern> READY_ONLY_RAGEX = XssRegexRules.rules;

    /**
     * Off by default, so the checker skips every request until this is set to true.
     */
    @PropertiesField("启用")
    private boolean enabled = false;

    /**
     * The validation annotations limit this to 0..65536; it defaults to 60.
     */
    @PropertiesField("过滤器顺序")
    @Min(0)
    @Max(65536)
    private int order = 60;

    @PropertiesField("错误码")
    private int errorCode = SafeErrorCode.XSS.getCode();

    /**
     * Per-URI override entries; only entries that pass setCustomer's filter are stored here.
     */
    @SafeHttpRequestCustomer(message = "自定义URI过滤属性配置不合法")
    @PropertiesField("自定义URI")
    private List<HttpRequestCustomerProperties> customer = new ArrayList<>();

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

    public List<HttpRequestCustomerProperties> getCustomer() {
        return customer;
    }

    /**
     * Keeps only entries whose URI is not blank and whose rule list is non-null and non-empty. For
     * example, [{/a,[x]}, {' ',[y]}, {/b,[]}] leaves just {/a,[x]}. A null argument leaves the
     * list empty.
     */
    public void setCustomer(List<HttpRequestCustomerProperties> customer) {
        List<HttpRequestCustomerProperties> param = null;
        if (customer != null) {
            param = new ArrayList<>();
            for (int i = 0; i < customer.size(); i++) {
                HttpRequestCustomerProperties property = customer.get(i);
                if (StringUtils.isNoneBlank(property.getUri()) &&
                        property.getRagex() != null && !property.getRagex().isEmpty()) {
                    param.add(property);
                }
            }
        }
        // Filtering into param before clearing lets a caller pass in the list returned by
        // getCustomer without losing its entries; the existing list object is reused rather than
        // replaced.
        this.customer.clear();
        if (param != null) {
            this.customer.addAll(param);
        }
    }

    @Override
    public String toString() {
        // The checker logs this at debug level, so the dump shows the full effective
        // configuration, inherited fields included.
        StringBuffer sb = new StringBuffer();
        sb.append("enabled（启用）：" + this.isEnabled() + System.lineSeparator());
        sb.append("order（过滤器顺序）：" + this.getOrder() + System.lineSeparator());
        sb.append("errorCode（错误码）：" + this.getErrorCode() + System.lineSeparator());
        sb.append("inputstreamEnabled（是否检查输入流）：" + this.isInputstreamEnabled() + System.lineSeparator());
        sb.append("multipartEnabled（是否检查文件上传）：" + this.isMultipartEnabled() + System.lineSeparator());
        sb.append("READY_ONLY_RAGEX（默认表达式）：" + System.lineSeparator());
        for (Pattern ragex : READY_ONLY_RAGEX) {
            sb.append("\t" + ragex.toString() + System.lineSeparator());
        }
        sb.append("ragex（自定义表达式）：" + System.lineSeparator());
        for (String ragex : this.getRagex()) {
            sb.append("\t" + ragex + System.lineSeparator());
        }
        sb.append("customUri（自定义URI列表）：" + System.lineSeparator());
        for (HttpRequestCustomerProperties customer : this.getCustomer()) {
            sb.append("\t自定义URI:" + customer.getUri() + System.lineSeparator());
            for (String ragex : customer.getRagex()) {
                sb.append("\t\t" + ragex + System.lineSeparator());
            }
        }
        return sb.toString();
    }
}
