/*
 * Serializable record of one audited request. It holds what was received: URI, content type and
 * length, method, client address, host, referer, origin, and the headers and parameters each as a
 * single string. It also holds the error code, error message, a description and the creation time.
 * It has no behaviour beyond getters and setters, so whoever fills it decides the format of each
 * string.
 */
package cn.lorriren.safe.audit;

import java.io.Serializable;
import java.util.Date;

/**
 * 审计日志，对应safe_audit_log表
 */
public class AuditLog implements Serializable {
    /**
     * A fixed value, so serialized instances stay readable while the field set stays compatible.
     * It must be changed when the fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /** 主键 */
    private String id;

    /** 请求地址 */
    private String requestUri;

    /** 内容类型 */
    private String contentType;

    /** 内容长度 */
    private int contentLength;

    /** 请求方法 */
    private String httpMethod;

    /** 客户端地址 */
    private String remoteAddr;

    /** 主机 */
    private String host;

    /** 来源 */
    private String referer;

    /** 源 */
    private String origin;

    /** 请求头 */
    private String headers;

    /** 请求参数 */
    private String parameters;

    /** 错误码 */
    private int errorCode;

    /** 错误信息 */
    private String errorMessage;

    /** 描述 */
    private String description;

    /** 创建时间 */
    private Date createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * contentLength is a primitive int, so an unset value reads as 0 rather than null, and lengths
     * beyond Integer.MAX_VALUE cannot be held.
     */
    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    /**
     * errorCode is a primitive int, so it reads as 0 when it was never set.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it also changes this
     * record's createTime.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
