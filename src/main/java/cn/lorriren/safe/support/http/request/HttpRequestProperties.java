/*
 * Settings for request input checking: the filter regexes, the header names to trust, and flags
 * for header, input stream and multipart checks. Header checking is off by default, and the stream
 * and multipart checks are on. HttpRequestInputChecker reads headerEnabled and trustHeader
 * directly.
 */
package cn.lorriren.safe.support.http.request;

import cn.lorriren.safe.annotation.PropertiesField;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：HTTP请求检查 参数类
 */
public class HttpRequestProperties {
    /**
     * Holds regexes as plain strings; this class never compiles them.
     */
    @PropertiesField("正则表达式过滤列表")
    private List<String> ragex;
    /**
     * checkHeaders skips a header only when this list holds its exact name.
     */
    @PropertiesField("信任的Header名称列表")
    private List<String> trustHeader;
    @PropertiesField("启用Header过滤")
    private boolean headerEnabled;
    @PropertiesField("启用流过滤")
    private boolean inputstreamEnabled;
    @PropertiesField("启用多媒体过滤")
    private boolean multipartEnabled;

    /**
     * Header filtering defaults to off, and the input stream and multipart checks default to on.
     * Both lists start empty, not null.
     */
    public HttpRequestProperties() {
        this.ragex = new ArrayList();
        this.trustHeader = new ArrayList();
        this.headerEnabled = false;
        this.inputstreamEnabled = true;
        this.multipartEnabled = true;
    }

    public List<String> getRagex() {
        return this.ragex;
    }

    public void setRagex(List<String> ragex) {
        this.ragex = ragex;
    }

    public List<String> getTrustHeader() {
        return this.trustHeader;
    }

    public void setTrustHeader(List<String> trustHeader) {
        this.trustHeader = trustHeader;
    }

    public boolean isHeaderEnabled() {
        return this.headerEnabled;
    }

    public void setHeaderEnabled(boolean headerEnabled) {
        this.headerEnabled = headerEnabled;
    }

    public boolean isInputstreamEnabled() {
        return this.inputstreamEnabled;
    }

    public void setInputstreamEnabled(boolean inputstreamEnabled) {
        this.inputstreamEnabled = inputstreamEnabled;
    }

    public boolean isMultipartEnabled() {
        return this.multipartEnabled;
    }

    public void setMultipartEnabled(boolean multipartEnabled) {
        this.multipartEnabled = multipartEnabled;
    }

    /**
     * Only the stream and multipart flags are printed; the regexes, trusted headers and header
     * flag are left out of this text.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("inputstreamEnabled（是否检查输入流）：" + this.isInputstreamEnabled());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("multipartEnabled（是否检查文件上传）：" + this.isMultipartEnabled());
        buffer.append(System.getProperty("line.separator"));
        return buffer.toString();
    }
}
