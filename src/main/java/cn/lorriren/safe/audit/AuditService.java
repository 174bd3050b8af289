package cn.lorriren.safe.audit;

/**
 * Contract that receives each AuditLog built by AuditHandle.
 */
public interface AuditService {
    public void audit(AuditLog auditLog);
}
