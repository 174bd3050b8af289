/*
 * Holds the Host check settings: an enable switch, the handler order, the error code, the list of
 * accepted Host values, and the URI patterns exempt from the check. HostRequestHandler reads the
 * first three. The Host checker compares the header against allowed and skips requests whose URI
 * matches an entry of trustUri.
 */
package cn.lorriren.safe.support.http.host;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.SafeRegexp;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.apache.commons.lang3.StringUtils;

public class HostProperties {
    @PropertiesField("启用")
    private boolean enabled = false;
    @PropertiesField("过滤器顺序")
    @Min(0)
    @Max(65536)
    private int order = 30;
    @PropertiesField("错误码")
    private int errorCode = SafeErrorCode.HTTP_HOST.getCode();
    /**
     * Each entry must be the exact Host value expected, including any port the client sends,
     * because the checker compares whole strings ignoring case.
     */
    @SafeRegexp(regexp = "^(?!\\w*(://))(\\S.)*\\S+(:\\d{1,5})?",
            message = "主机头列表应采用{Domain|IP}:Port的格式,并且不能带有如http://的前缀")
    @PropertiesField("允许响应服务器地址列表")
    private List<String> allowed = new ArrayList<>();
    /**
     * Entries are resolved against the request's context path before matching. The annotation asks
     * for a leading slash, but the checker also accepts entries without one.
     */
    @SafeRegexp(regexp = "^/\\S*", message = "跨越白名单列表必须是URI格式")
    @PropertiesField("允许任意主机的URI白名单列表")
    public List<String> trustUri = new ArrayList<>();

    public HostProperties() {
    }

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

    public List<String> getAllowed() {
        return allowed;
    }

    public void setAllowed(List<String> allowed) {
        this.allowed = allowed;
    }

    public List<String> getTrustUri() {
        return trustUri;
    }

    public void setTrustUri(List<String> trustUri) {
        this.trustUri = trustUri;
    }

    @Override
    public String toString() {
        // Prints enabled, order, errorCode, and allowed joined with commas; trustUri is not
        // printed.
        StringBuffer buffer = new StringBuffer();
        buffer.append("enabled（启用）：" + isEnabled() + System.lineSeparator());
        buffer.append("order（过滤器顺序）：" + getOrder() + System.lineSeparator());
        buffer.append("errorCode（错误码）：" + getErrorCode() + System.lineSeparator());
        buffer.append("allowed（允许HOST）：" + StringUtils.join(getAllowed(), ",") + System.lineSeparator());
        return buffer.toString();
    }
}
