/*
 * Holds the download checker's settings on top of the inherited request-inspection settings, such
 * as the custom expression list. These are an enabled switch that is off by default, an order
 * validated to 0–65536, an error code taken from the download entry of SafeErrorCode, and a
 * URI-check switch. The fixed traversal expressions are a shared constant that DownloadChecker
 * places ahead of the custom ones. toString produces the multi-line dump that DownloadChecker
 * writes to its debug log.
 */
package cn.lorriren.safe.support.download;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;
import cn.lorriren.safe.support.http.request.HttpRequestProperties;

import java.util.Arrays;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

/**
 * 文件下载检查器配置参数
 *
 */
public class DownloadProperties extends HttpRequestProperties {

    /** 固定表达式，匹配包含../或..\的路径 */
    public static final List<String> READY_ONLY_RAGEX = Arrays.asList("(.*?)\\.\\./(.*?)", "(.*?)\\.\\.\\\\(.*?)");

    /** 启用 */
    @PropertiesField("启用")
    private boolean enabled = false;

    /** 过滤器顺序 */
    @PropertiesField("过滤器顺序")
    @Min(0)
    @Max(65536)
    private int order = 210;

    /** 下载检查异常码 */
    @PropertiesField("错误码")
    private int errorCode = SafeErrorCode.DOWNLOAD.getCode();

    /** 检查URI */
    @PropertiesField("检查URI")
    private boolean uriEnabled = true;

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

    public boolean isUriEnabled() {
        return uriEnabled;
    }

    public void setUriEnabled(boolean uriEnabled) {
        this.uriEnabled = uriEnabled;
    }

    @Override
    public String toString() {
        // Includes the inherited input-stream and multipart switches and both expression groups,
        // one expression per tab-indented line; uriEnabled is not listed.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("enabled（启用）：" + isEnabled() + System.lineSeparator());
        stringBuffer.append("order（过滤器顺序）：" + getOrder() + System.lineSeparator());
        stringBuffer.append("errorCode（错误码）：" + getErrorCode() + System.lineSeparator());
        stringBuffer.append("inputstreamEnabled（是否检查输入流）：" + isInputstreamEnabled() + System.lineSeparator());
        stringBuffer.append("multipartEnabled（是否检查文件上传）：" + isMultipartEnabled() + System.lineSeparator());
        stringBuffer.append("READY_ONLY_RAGEX（默认表达式）：" + System.lineSeparator());
        for (String s : READY_ONLY_RAGEX) {
            stringBuffer.append("\t" + s + System.lineSeparator());
        }
        stringBuffer.append("ragex（自定义表达式）：" + System.lineSeparator());
        for (String s : this.getRagex()) {
            stringBuffer.append("\t" + s + System.lineSeparator());
        }
        return stringBuffer.toString();
    }

}
