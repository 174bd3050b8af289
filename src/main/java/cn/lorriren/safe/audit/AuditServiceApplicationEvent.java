/*
 * Spring application event that carries an AuditLog as its source. getAuditLog casts the source
 * back, so publishers must pass an AuditLog.
 */
package cn.lorriren.safe.audit;

import org.springframework.context.ApplicationEvent;

public class AuditServiceApplicationEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    public AuditServiceApplicationEvent(Object source) {
        super(source);
    }

    public AuditLog getAuditLog() {
        return (AuditLog) getSource();
    }
}
