/*
 * Holds the SQL-injection checker's settings on top of the shared HTTP request properties: switch,
 * filter order, error code, level, single-quote allowance and per-URI pattern overrides. It also
 * carries the built-in keyword pattern that the checker adds to the configured ones. setCustomer
 * stores only entries that have both a URI and patterns, and toString renders the settings line by
 * line for debug logging.
 */
package cn.lorriren.safe.support.sql;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.SafeArray;
import cn.lorriren.safe.annotation.SafeHttpRequestCustomer;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;
import cn.lorriren.safe.support.http.request.HttpRequestCustomerProperties;
import cn.lorriren.safe.support.http.request.HttpRequestProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.apache.commons.lang3.StringUtils;

public class SqlProperties extends HttpRequestProperties {
    /**
     * Single default pattern: a listed keyword must be preceded by a double dash, the string
     * start, whitespace or a quote, and followed by whitespace, a quote or the string end. For
     * example "1 or 1=1" matches on " or ", "select" alone matches through ^ and $, while "order"
     * does not, because "or" is followed by a letter.
     */
    public static final List<String> READY_ONLY_RAGEX = Stream.of(
                    ".*(?:--|^|\\s|\"|')(and|or|exec|execute|insert|select|delete|update|alter|create|drop|count|chr|char|asc|mid|substring|master|truncate|declare|xp_cmdshell|restore|net +user|net +localgroup +administrators)(\\s|\"|'|$).*"
            )
            .collect(Collectors.toList());

    @PropertiesField("启用")
    private boolean enabled = false;

    /**
     * Bean validation limits the order to 0 through 65536 inclusive.
     */
    @PropertiesField("过滤器顺序")
    @Min(0)
    @Max(65536)
    private int order = 70;

    /**
     * Defaults to the SQL entry of SafeErrorCode.
     */
    @PropertiesField("错误码")
    private int errorCode = SafeErrorCode.SQL.getCode();

    /**
     * Limited to HIGH, MEDIUM or LOWER, and the annotation also allows an empty value.
     */
    @SafeArray(allowEmpty = true, values = {"HIGH", "MEDIUM", "LOWER"})
    @PropertiesField("过滤器级别（HIGH:高级别，MEDIUM:普通级别，LOWER:低级别）")
    private String level = "HIGH";

    @PropertiesField("是否允许单引号")
    private boolean allowSingleQuotes = false;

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

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public boolean isAllowSingleQuotes() {
        return allowSingleQuotes;
    }

    public void setAllowSingleQuotes(boolean allowSingleQuotes) {
        this.allowSingleQuotes = allowSingleQuotes;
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
     * Filters the incoming list before storing it, dropping any entry whose URI is blank or whose
     * pattern list is null or empty. For example, an entry "/a" with no patterns and an entry " "
     * with one pattern are both dropped. Null input leaves the list empty.
     */
    public void setCustomer(List<HttpRequestCustomerProperties> customer) {
        List<HttpRequestCustomerProperties> properties = null;
        if (customer != null) {
            properties = new ArrayList<>();
            for (int i = 0; i < customer.size(); i++) {
                HttpRequestCustomerProperties p = customer.get(i);
                if (!StringUtils.isNoneBlank(p.getUri())) {
                    continue;
                }
                if (p.getRagex() == null || p.getRagex().isEmpty()) {
                    continue;
                }
                properties.add(p);
            }
        }
        // Clearing happens only after the filtered copy exists, so passing in the list returned by
        // getCustomer still works and holders of that list see the new contents.
        this.customer.clear();
        if (properties != null) {
            this.customer.addAll(properties);
        }
    }

    @Override
    public String toString() {
        // Every line ends with the platform line separator, and labels keep their Chinese
        // descriptions next to the field names.
        StringBuffer buffer = new StringBuffer();

        buffer.append("enabled（启用）：" + this.isEnabled() + System.lineSeparator());
        buffer.append("order（过滤器顺序）：" + this.getOrder() + System.lineSeparator());
        buffer.append("errorCode（错误码）：" + this.getErrorCode() + System.lineSeparator());
        buffer.append("inputstreamEnabled（是否检查输入流）：" + this.isInputstreamEnabled() + System.lineSeparator());
        buffer.append("multipartEnabled（是否检查文件上传）：" + this.isMultipartEnabled() + System.lineSeparator());
        buffer.append("allowSingleQuotes（是否允许单引号）：" + this.isAllowSingleQuotes() + System.lineSeparator());
        buffer.append("READY_ONLY_RAGEX（默认表达式）：" + System.lineSeparator());
        for (String s : READY_ONLY_RAGEX) {
            buffer.append("\t" + s + System.lineSeparator());
        }
        buffer.append("ragex（自定义表达式）：" + System.lineSeparator());
        for (String s : this.getRagex()) {
            buffer.append("\t" + s + System.lineSeparator());
        }

        buffer.append("customUri（自定义URI列表）：" + System.lineSeparator());
        // Each custom URI line is followed by its patterns, indented one level deeper.
        for (HttpRequestCustomerProperties o : this.getCustomer()) {
            buffer.append("\t自定义URI:" + o.getUri() + System.lineSeparator());
            for (String s : o.getRagex()) {
                buffer.append("\t\t" + s + System.lineSeparator());
            }
        }
        return buffer.toString();
    }
}
