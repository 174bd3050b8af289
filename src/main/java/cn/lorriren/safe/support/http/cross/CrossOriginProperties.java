package cn.lorriren.safe.support.http.cross;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.SafeRegexp;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

/**
 * 防Cross-Site Request Forgery（CSRF）攻击的配置参数
 *
 */
public class CrossOriginProperties {

    /** 启用 */
    @PropertiesField("启用")
    private boolean enabled = false;

    /** 过滤器顺序 */
    @PropertiesField("过滤器顺序")
    @Min(0)
    @Max(65536)
    private int order = 50;

    /** 跨域检查异常码 */
    @PropertiesField("错误码")
    private int errorCode = SafeErrorCode.CROSS.getCode();

    /**
     * 允许访问当前应用的地址域
     */
    @SafeRegexp(regexp = "^/\\S*", message = "允许访问当前应用的地址域必须是URI格式")
    @PropertiesField("允许访问当前应用的地址域")
    public List<String> context = new ArrayList<>();

    /**
     * 允许访问当前应用的外部来源（即允许的referl来源）
     */
    @SafeRegexp(regexp = "^http(s)?://\\S*", message = "允许访问当前应用的外部来源必须是http(s)://格式")
    @PropertiesField("允许访问当前应用的外部来源（即允许的referl来源）")
    public List<String> referer = new ArrayList<>();

    /** 允许跨域的URI白名单 */
    @SafeRegexp(regexp = "^/\\S*", message = "跨越白名单列表必须是URI格式")
    @PropertiesField("允许跨域的URI白名单列表")
    public List<String> trustUri = new ArrayList<>();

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

    /**
     * Compared by exact string equality with the request context path; an empty list places no
     * restriction.
     */
    public List<String> getContext() {
        return context;
    }

    public void setContext(List<String> context) {
        this.context = context;
    }

    public List<String> getReferer() {
        return referer;
    }

    public void setReferer(List<String> referer) {
        this.referer = referer;
    }

    public List<String> getTrustUri() {
        return trustUri;
    }

    public void setTrustUri(List<String> trustUri) {
        this.trustUri = trustUri;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("enabled（启用）：" + isEnabled() + System.lineSeparator());
        stringBuffer.append("order（过滤器顺序）：" + getOrder() + System.lineSeparator());
        stringBuffer.append("errorCode（错误码）：" + getErrorCode() + System.lineSeparator());
        stringBuffer.append("context（允许访问当前应用的地址域）：" + System.lineSeparator());
        for (String s : getContext()) {
            stringBuffer.append("\t" + s + System.lineSeparator());
        }
        stringBuffer.append("referer（允许访问当前应用的外部来源）：" + System.lineSeparator());
        for (String s : getReferer()) {
            stringBuffer.append("\t" + s + System.lineSeparator());
        }
        stringBuffer.append("whiteragex（跨域越白名单列表）：" + System.lineSeparator());
        for (String s : getTrustUri()) {
            stringBuffer.append("\t" + s + System.lineSeparator());
        }
        return stringBuffer.toString();
    }
}
