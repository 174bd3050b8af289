/*
 * Binds everything under the acloud.safe prefix into one object: a few top-level switches plus one
 * nested properties object per protection feature. Every nested section is created with its
 * defaults up front, so its getter returns a usable object even when the configuration omits it,
 * unless a setter has put null there. The auto-configuration shares this one instance among the
 * filters, handlers and controllers it builds. Handlers such as DownloadChecker and ReplayGuard
 * receive only their own section through the matching getter.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.PropertiesType;
import cn.lorriren.safe.annotation.SafeRegexp;
import cn.lorriren.safe.audit.AuditProperties;
import cn.lorriren.safe.auth.AuthProperties;
import cn.lorriren.safe.limiter.SafeLimiterProperties;
import cn.lorriren.safe.support.download.DownloadProperties;
import cn.lorriren.safe.support.http.cross.CrossOriginProperties;
import cn.lorriren.safe.support.http.crypto.CryptoProperties;
import cn.lorriren.safe.support.http.header.HttpRequestHeaderProperties;
import cn.lorriren.safe.support.http.host.HostProperties;
import cn.lorriren.safe.support.http.method.HttpMethodProperties;
import cn.lorriren.safe.support.http.response.ResponseHeaderPropertes;
import cn.lorriren.safe.support.http.scheme.HttpSchemeProperties;
import cn.lorriren.safe.support.replay.ReplayProperties;
import cn.lorriren.safe.support.sql.SqlProperties;
import cn.lorriren.safe.support.tamperproof.TamperProofProperties;
import cn.lorriren.safe.support.upload.UploadProperties;
import cn.lorriren.safe.support.xss.XssProperties;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "acloud.safe")
@PropertiesType(value = "安全拦截配置")
public class SafeProperties {

    /**
     * Bound from acloud.safe.enabled, the same key that gates SafeAutoConfiguration.
     */
    @PropertiesField(value = "启用")
    private boolean enabled = false;

    /**
     * Offset added to Integer.MIN_VALUE when the filters are registered; the default 1 puts the
     * safe filter right after Spring Boot's character encoding filter and the auth filter 10 after it.
     */
    @PropertiesField(value = "过滤器顺序")
    private int filterOrder = 1;

    /**
     * Off unless acloud.safe.logger-level is set to true.
     */
    @PropertiesField(value = "开启日志级别管理")
    private boolean loggerLevel = false;

    /**
     * Each entry must match ^/\S*, so it has to begin with a slash: "/health" passes and "health"
     * does not. The list starts empty, so a missing property leaves an empty list rather than
     * null.
     */
    @SafeRegexp(regexp = "^/\\S*", message = "跨越白名单列表必须是URI格式")
    @PropertiesField(value = "允许跳过安全拦截的URI白名单列表")
    public List<String> trustUri = new ArrayList<String>();

    /**
     * Bound from acloud.safe.auth; the enabled key under that same prefix gates AuthController and
     * the auth filter in SafeAutoConfiguration.
     */
    @PropertiesField(value = "安全拦截配置认证")
    private AuthProperties auth = new AuthProperties();

    @PropertiesField(value = "客户端锁定")
    private SafeLimiterProperties limit = new SafeLimiterProperties();

    @PropertiesField(value = "审计实现类配置")
    private AuditProperties audit = new AuditProperties();

    @PropertiesField(value = "数据库配置")
    private SafeDataSourceProperties datasource = new SafeDataSourceProperties();

    @PropertiesField(value = "响应头配置")
    @Valid
    private ResponseHeaderPropertes responseHeader = new ResponseHeaderPropertes();

    /**
     * This is the object that ReplayHandlerConfiguration gives a resource loader and initialises
     * before the ReplayGuard is built, so it is changed after binding.
     */
    @PropertiesField(value = "重放攻击过滤器配置")
    @Valid
    private ReplayProperties replay = new ReplayProperties();

    @PropertiesField(value = "加密通信过滤器配置")
    @Valid
    private CryptoProperties crypto = new CryptoProperties();

    @PropertiesField(value = "文件上传过滤器配置")
    @Valid
    private UploadProperties upload = new UploadProperties();

    /**
     * DownloadChecker receives this exact object when its customizer runs; replacing it later
     * through setDownload leaves the checker holding the old one.
     */
    @PropertiesField(value = "文件下载过滤器配置")
    @Valid
    private DownloadProperties download = new DownloadProperties();

    @PropertiesField(value = "XSS攻击过滤器配置")
    @Valid
    private XssProperties xss = new XssProperties();

    @PropertiesField(value = "防篡改过滤器配置")
    @Valid
    private TamperProofProperties tamperProofing = new TamperProofProperties();

    @PropertiesField(value = "请求标头过滤器配置")
    @Valid
    private HttpRequestHeaderProperties header = new HttpRequestHeaderProperties();

    @PropertiesField(value = "请求地址过滤器配置")
    @Valid
    private HostProperties host = new HostProperties();

    @PropertiesField(value = "请求方法过滤器配置")
    @Valid
    private HttpMethodProperties httpMethod = new HttpMethodProperties();

    @PropertiesField(value = "请求协议过滤器配置")
    @Valid
    private HttpSchemeProperties httpScheme = new HttpSchemeProperties();

    @PropertiesField(value = "SQL注入过滤器配置")
    @Valid
    private SqlProperties sql = new SqlProperties();

    @PropertiesField(value = "跨域攻击过滤器配置")
    @Valid
    private CrossOriginProperties crossOrigin = new CrossOriginProperties();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getFilterOrder() {
        return filterOrder;
    }

    public void setFilterOrder(int filterOrder) {
        this.filterOrder = filterOrder;
    }

    public boolean isLoggerLevel() {
        return loggerLevel;
    }

    public void setLoggerLevel(boolean loggerLevel) {
        this.loggerLevel = loggerLevel;
    }

    /**
     * Returns the live list rather than a copy, so a caller that adds entries changes what every
     * holder of this object sees.
     */
    public List<String> getTrustUri() {
        return trustUri;
    }

    public void setTrustUri(List<String> trustUri) {
        this.trustUri = trustUri;
    }

    /**
     * Like every getter here, this returns the stored nested object itself, so changes made
     * through it apply to the shared configuration.
     */
    public AuthProperties getAuth() {
        return auth;
    }

    public void setAuth(AuthProperties auth) {
        this.auth = auth;
    }

    public SafeLimiterProperties getLimit() {
        return limit;
    }

    public void setLimit(SafeLimiterProperties limit) {
        this.limit = limit;
    }

    @JsonIgnore
    public SafeDataSourceProperties getDatasource() {
        return datasource;
    }

    public void setDatasource(SafeDataSourceProperties datasource) {
        this.datasource = datasource;
    }

    public AuditProperties getAudit() {
        return audit;
    }

    public void setAudit(AuditProperties audit) {
        this.audit = audit;
    }

    public ReplayProperties getReplay() {
        return replay;
    }

    public void setReplay(ReplayProperties replay) {
        this.replay = replay;
    }

    public CryptoProperties getCrypto() {
        return crypto;
    }

    public void setCrypto(CryptoProperties crypto) {
        this.crypto = crypto;
    }

    public UploadProperties getUpload() {
        return upload;
    }

    public void setUpload(UploadProperties upload) {
        this.upload = upload;
    }

    public DownloadProperties getDownload() {
        return download;
    }

    public void setDownload(DownloadProperties download) {
        this.download = download;
    }

    public XssProperties getXss() {
        return xss;
    }

    public void setXss(XssProperties xss) {
        this.xss = xss;
    }

    public TamperProofProperties getTamperProofing() {
        return tamperProofing;
    }

    public void setTamperProofing(TamperProofProperties tamperProofing) {
        this.tamperProofing = tamperProofing;
    }

    public HttpRequestHeaderProperties getHeader() {
        return header;
    }

    public void setHeader(HttpRequestHeaderProperties header) {
        this.header = header;
    }

    public HostProperties getHost() {
        return host;
    }

    public void setHost(HostProperties host) {
        this.host = host;
    }

    public HttpMethodProperties getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethodProperties httpMethod) {
        this.httpMethod = httpMethod;
    }

    public HttpSchemeProperties getHttpScheme() {
        return httpScheme;
    }

    public void setHttpScheme(HttpSchemeProperties httpScheme) {
        this.httpScheme = httpScheme;
    }

    public SqlProperties getSql() {
        return sql;
    }

    public void setSql(SqlProperties sql) {
        this.sql = sql;
    }

    public CrossOriginProperties getCrossOrigin() {
        return crossOrigin;
    }

    public void setCrossOrigin(CrossOriginProperties crossOrigin) {
        this.crossOrigin = crossOrigin;
    }

    /**
     * Bound like the other sections, from acloud.safe.response-header, and pre-filled with its
     * defaults.
     */
    public ResponseHeaderPropertes getResponseHeader() {
        return responseHeader;
    }

    public void setResponseHeader(ResponseHeaderPropertes responseHeader) {
        this.responseHeader = responseHeader;
    }

}
