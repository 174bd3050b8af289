/*
 * Handles each audit record by logging it at debug level and forwarding it through the inherited
 * remote sender when a receive method is configured. It also writes the record through the DAO
 * when the configured audit type is DATASOURCE or SQLITE, compared without regard to case. The
 * remote step and the database step are independent, so a record can go to both, either or
 * neither.
 */
package cn.lorriren.safe.audit;

import cn.lorriren.safe.autoconfigure.SafeProperties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class AuditServiceSignImp extends AuditServiceAbstract {

    /**
     * Logger.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(getClass());

    /**
     * 审计日志数据访问接口
     */
    private AuditServiceDao auditServiceDao;

    public AuditServiceSignImp(ApplicationContext applicationContext, SafeProperties safeProperties, AuditServiceDao auditServiceDao) {
        super(applicationContext, safeProperties, auditServiceDao);
        // Kept in a field of its own as well as passed to the superclass, since audit writes
        // through it directly.
        this.auditServiceDao = auditServiceDao;
    }


    @Override
    public void audit(AuditLog auditLog) {
        LOGGER.debug("审计日志：" + "\n" +
                "{" +
                "  RequestUrl:" + auditLog.getRequestUri() + "\n" +
                "  ContentType:" + auditLog.getContentType() + "\n" +
                "   HttpMethod:" + auditLog.getHttpMethod() + "\n" +
                "   RemoteAddr:" + auditLog.getRemoteAddr() + "\n" +
                "        Hosts:" + auditLog.getHost() + "\n" +
                "      Referer:" + auditLog.getReferer() + "\n" +
                "       Origin:" + auditLog.getOrigin() + "\n" +
                "   getHeaders:" + auditLog.getHeaders() + "\n" +
                " ParameterMap:" + auditLog.getParameters() + "\n" +
                "  Description:" + auditLog.getDescription() + "\n" +
                "    errorCode:" + auditLog.getErrorCode() + "\n" +
                " errorMessage:" + auditLog.getErrorMessage() +
                "}" + "\n ");

        //1.远程调用发送信息
        if (receiveMethod != null && auditLog != null) {
            sendRemoteAuditLog(auditLog);
        }

        //2.本地库记录
        if (StringUtils.equalsAnyIgnoreCase(safeProperties.getAudit().getType().getValue(),
                AuditProperties.AuditType.DATASOURCE.getValue(), AuditProperties.AuditType.SQLITE.getValue())) {
            // Insert failures are not thrown; they arrive as false and show up only in the debug
            // log.
            boolean persisting = auditServiceDao.insertAuditLog(auditLog);
            LOGGER.debug("审计日志写入数据库：" + (persisting ? "成功" : "失败"));
        }
    }

}
