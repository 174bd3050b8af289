/*
 * Turns each audit call into an AuditServiceApplicationEvent published through the Spring context
 * for listeners to handle; until a publisher is injected, audit does nothing.
 */
package cn.lorriren.safe.audit;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * 审计事件发布器.
 *
 */
public class AuditServiceEventPublisher implements AuditService, ApplicationEventPublisherAware {

    /**
     * Set by Spring through setApplicationEventPublisher, and stays null outside a Spring context.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Override
    public void audit(AuditLog auditLog) {
        if (this.applicationEventPublisher != null) {
            this.applicationEventPublisher.publishEvent(new AuditServiceApplicationEvent(auditLog));
        }
    }
}
