/*
 * Handles a rejected request in up to two ways. When rate limiting is enabled, it reports the
 * remote address to SafeLimiterHandle. When auditing was enabled at construction, it builds an
 * AuditLog from the request details and passes it to AuditService. The limit flag is read again on
 * every call, while the audit flag takes effect only once, when the constructor decides whether to
 * keep the service.
 */
package cn.lorriren.safe.audit;

import cn.lorriren.safe.autoconfigure.SafeProperties;
import cn.lorriren.safe.limiter.SafeLimiterHandle;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class AuditHandle {

    private SafeProperties safeProperties;
    private AuditService auditService;
    private SafeLimiterHandle safeLimiterHandle;

    public AuditHandle(SafeProperties safeProperties, AuditService auditService, SafeLimiterHandle safeLimiterHandle) {
        this.safeProperties = safeProperties;
        // A null service means auditing is off for the life of this object, even if the property
        // changes later.
        this.auditService = safeProperties.getAudit().isEnabled() ? auditService : null;
        this.safeLimiterHandle = safeLimiterHandle;
    }

    public void sendAudit(String requestUri, String contentType, int contentLength, String httpMethod, String remoteAddr, Map<String, String> headers, Map<String, String> parameters, int errorCode, String errorMessage,
            String description) {
        if (this.safeProperties.getLimit().isEnabled()) {
            this.safeLimiterHandle.recordViolation(remoteAddr);
        }
        if (this.auditService != null) {
            AuditLog auditLog = new AuditLog();
            auditLog.setRequestUri(requestUri);
            auditLog.setContentType(contentType);
            auditLog.setContentLength(contentLength);
            auditLog.setHttpMethod(httpMethod);
            auditLog.setRemoteAddr(remoteAddr);
            // Lookups use lowercase header names, so the map must be keyed in lowercase for host,
            // referer and origin to be found. The map must also be non-null.
            auditLog.setHost(headers.get("host"));
            auditLog.setReferer(headers.get("referer"));
            auditLog.setOrigin(headers.get("origin"));
            // The full header and parameter maps are stored as JSON strings, which
            // AuditServiceAbstract later parses back into objects.
            auditLog.setHeaders(JSON.toJSONString(headers));
            auditLog.setParameters(JSON.toJSONString(parameters));
            auditLog.setDescription(description);
            auditLog.setErrorCode(errorCode);
            auditLog.setErrorMessage(errorMessage);
            this.auditService.audit(auditLog);
        }
    }
}
