/*
 * Holds the header checker's settings: an enable switch, the handler order, the error code, count
 * and length limits, and the name and value patterns passed to UrlPatternMatcher.matchRegex.
 * DefaultHttpRequestHeaderChecker and HttpRequestHeaderHandler read it through getters on each
 * request. toString renders every field for the handler's debug log.
 */
package cn.lorriren.safe.support.http.header;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

public class HttpRequestHeaderProperties {
    @PropertiesField("启用")
    private boolean enabled = false;

    @PropertiesField("过滤器顺序")
    @Min(0)
    @Max(65536)
    private int order = 40;

    @PropertiesField("错误码")
    private int errorCode = SafeErrorCode.HEADER.getCode();

    /**
     * Caps both the number of header names and the number of values under any one name, since the
     * same toStringArray counts both.
     */
    @PropertiesField("标头最大个数")
    private int maxSize = 20;
    @PropertiesField("标头名称最大长度")
    private int nameMaxSize = 128;
    /**
     * Applies to each raw value separately, not to all of a header's values joined together.
     */
    @PropertiesField("标头值最大长度")
    private int valueMaxSize = 2048;

    /**
     * Passed unchanged, prefix included, to UrlPatternMatcher.matchRegex; a name is rejected when
     * that call returns true.
     */
    @PropertiesField("标头名称验证表达式")
    private String nameRegx = "~^[a-zA-Z0-9\\-_]{1,128}$";
    @PropertiesField("标头值验证表达式")
    private String valueRegx = "~^[a-zA-Z0-9()\\-=\\*\\.\\?;,+\\/:&_@ ]*$";

    public HttpRequestHeaderProperties() {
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

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getNameMaxSize() {
        return nameMaxSize;
    }

    public void setNameMaxSize(int nameMaxSize) {
        this.nameMaxSize = nameMaxSize;
    }

    public int getValueMaxSize() {
        return valueMaxSize;
    }

    public void setValueMaxSize(int valueMaxSize) {
        this.valueMaxSize = valueMaxSize;
    }

    public String getNameRegx() {
        return nameRegx;
    }

    public void setNameRegx(String nameRegx) {
        this.nameRegx = nameRegx;
    }

    public String getValueRegx() {
        return valueRegx;
    }

    public void setValueRegx(String valueRegx) {
        this.valueRegx = valueRegx;
    }

    @Override
    public String toString() {
        // Writes one "field（label）：value" line per property, each ended with the platform line
        // separator.
        StringBuffer buffer = new StringBuffer();
        buffer.append("enabled（启用）：" + isEnabled() + System.lineSeparator());
        buffer.append("order（过滤器顺序）：" + getOrder() + System.lineSeparator());
        buffer.append("errorCode（错误码）：" + getErrorCode() + System.lineSeparator());
        buffer.append("maxSize（标头最大个数\"）：" + getMaxSize() + System.lineSeparator());
        buffer.append("nameMaxSize（标头名称最大长度）：" + getNameMaxSize() + System.lineSeparator());
        buffer.append("valueMaxSize（标头值最大长度）：" + getValueMaxSize() + System.lineSeparator());
        buffer.append("nameRegx（标头名称验证表达式）：" + getNameRegx() + System.lineSeparator());
        buffer.append("valueRegx（标头值验证表达式）：" + getValueRegx() + System.lineSeparator());
        return buffer.toString();
    }
}
