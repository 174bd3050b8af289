/*
 * Wires the audit beans while acloud.safe.audit.enabled is true or unset. The type property picks
 * where records go: "datasource" builds the DAO on the application DataSource, "sqlite" builds it
 * through the application-home helper, and "remote" gets a service but no DAO. batch-enabled
 * chooses between the batch and the single-record service. The console controller is built with
 * the DAO and limiter when a DAO bean exists, and with nothing otherwise.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.audit.AuditService;
import cn.lorriren.safe.audit.AuditServiceBatchImp;
import cn.lorriren.safe.audit.AuditServiceController;
import cn.lorriren.safe.audit.AuditServiceDao;
import cn.lorriren.safe.audit.AuditServiceSignImp;
import cn.lorriren.safe.autoconfigure.jdbc.AbstractApplicationHomeUtil;
import cn.lorriren.safe.limiter.SafeLimiterHandle;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.Nullable;

/**
 * Ordered after the DataSource auto-configuration so that the DataSource the datasource DAO needs
 * is already defined.
 */
@Configuration
@AutoConfigureAfter(value = {DataSourceAutoConfiguration.class})
@ConditionalOnProperty(prefix = "acloud.safe.audit",name = "enabled", havingValue = "true", matchIfMissing = true )
public class AuditAutoConfiguration {

    // SpEL over the type property, which defaults to "none" and is lowercased first, so "Remote"
    // or "SQLite" still match. "none" or any other value leaves no AuditService at all.
    private static final String AUDIT_SERVICE_CONDITION = "'${acloud.safe.audit.type:none}'.toLowerCase() matches 'datasource|sqlite|remote'";

    // At most one of the two DAO methods applies, since type holds a single value; both register
    // under the AuditServiceDao type.
    @Bean
    @ConditionalOnProperty(prefix = "acloud.safe.audit",name = "type", havingValue = "datasource", matchIfMissing = false )
    public AuditServiceDao auditServiceDaoOnBean(DataSource dataSource,SafeProperties safeProperties) {
        return new AuditServiceDao(dataSource,safeProperties);
    }

    @Bean
    @ConditionalOnProperty(prefix = "acloud.safe.audit",name = "type", havingValue = "sqlite", matchIfMissing = false )
    public AuditServiceDao auditServiceDaoOnMissingBean(AbstractApplicationHomeUtil abstractApplicationHomeUtil,SafeProperties safeProperties) {
        return new AuditServiceDao(abstractApplicationHomeUtil,safeProperties);
    }

    // An AuditService exists with a DAO, or with type "remote", which only forwards and has no DAO;
    // batch writing is the default when batch-enabled is unset.
    @Bean
    @ConditionalOnExpression(AUDIT_SERVICE_CONDITION)
    @ConditionalOnProperty(prefix = "acloud.safe.audit",name = "batch-enabled", havingValue = "true", matchIfMissing = true )
    public AuditService auditServiceBatchImp(ApplicationContext applicationContext, SafeProperties safeProperties,@Nullable AuditServiceDao auditServiceDao) {
        return new AuditServiceBatchImp(applicationContext,safeProperties,auditServiceDao);
    }

    // Only an explicit batch-enabled=false selects this method. A value other than true or false
    // matches neither service method.
    @Bean
    @ConditionalOnExpression(AUDIT_SERVICE_CONDITION)
    @ConditionalOnProperty(prefix = "acloud.safe.audit",name = "batch-enabled", havingValue = "false", matchIfMissing = false )
    public AuditService auditServiceSignImp(ApplicationContext applicationContext, SafeProperties safeProperties,@Nullable AuditServiceDao auditServiceDao) {
        return new AuditServiceSignImp(applicationContext,safeProperties,auditServiceDao);
    }

    @Bean
    @ConditionalOnBean(value = {AuditServiceDao.class})
    public AuditServiceController auditServiceControllerOnBean(AuditServiceDao auditServiceDao,SafeLimiterHandle safeLimiterHandle) {
        return new AuditServiceController(auditServiceDao,safeLimiterHandle);
    }

    // Used for "remote" and for any type without a DAO, so the controller is built with neither a
    // DAO nor a limiter.
    @Bean
    @ConditionalOnMissingBean(value = {AuditServiceDao.class})
    public AuditServiceController auditServiceControllerOnMissingBean() {
        return new AuditServiceController();
    }

}
