/*
 * Audit service that forwards each log to the configured receive method through the base class.
 * For the DATASOURCE and SQLITE types it also buffers logs in a bounded queue and writes them to
 * the DAO in batches. Batches are written in two places: inline in audit, once the queue grows
 * past batchSize, and every ten seconds by the scheduled insertQueue. The queue is shared between
 * request threads and the scheduler thread, and LinkedBlockingQueue keeps put and poll consistent
 * between them.
 */
package cn.lorriren.safe.audit;

import cn.lorriren.safe.autoconfigure.SafeProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 审计日志批处理实现
 * <p>
 * 批量队列插入参数在SafeProperties
 * </p>
 */
@EnableScheduling
public class AuditServiceBatchImp extends AuditServiceAbstract {
    private final Logger LOGGER = LoggerFactory.getLogger(this.getClass());
    private AuditServiceDao auditServiceDao;
    /**
     * The constructor replaces this initial queue with one sized from the queueSize property.
     */
    private BlockingQueue<AuditLog> DATA_QUEUE = new LinkedBlockingQueue<>(5000);
    private int batchSize = 100;

    public AuditServiceBatchImp(ApplicationContext applicationContext, SafeProperties safeProperties, AuditServiceDao auditServiceDao) {
        super(applicationContext, safeProperties, auditServiceDao);
        this.auditServiceDao = auditServiceDao;
        this.batchSize = this.safeProperties.getAudit().getBatchSize();
        this.DATA_QUEUE = new LinkedBlockingQueue<>(this.safeProperties.getAudit().getQueueSize());
    }

    public void audit(AuditLog auditLog) {
        LOGGER.debug("审计日志：\n" +
                "{  RequestUrl:" + auditLog.getRequestUri() + "\n" +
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
                " errorMessage:" + auditLog.getErrorMessage() + "}\n ");

        // 发送审计记录到请求配置的处理方法
        if (this.receiveMethod != null && auditLog != null) {
            this.sendRemoteAuditLog(auditLog);
        }

        // 具体的数据库入库
        if (StringUtils.equalsAnyIgnoreCase(this.safeProperties.getAudit().getType().getValue(),
                AuditProperties.AuditType.DATASOURCE.getValue(),
                AuditProperties.AuditType.SQLITE.getValue())) {
            try {
                // put blocks while the queue is full until a flush frees space. With batchSize
                // 100, the 101st queued log triggers an inline flush of 100 logs on the caller's
                // thread, leaving 1 in the queue.
                DATA_QUEUE.put(auditLog);
                if (DATA_QUEUE.size() > batchSize) {
                    this.insertQueue();
                }
            } catch (InterruptedException e) {
                LOGGER.debug("审计日志写入临时队列异常:" + e.getMessage());
            }
        }
    }

    /**
     * 启动定时任务，当队列达到设定的容量大小时自动执行一次插入到数据库中操作，默认100条/次;10秒运行一次
     */
    @Scheduled(cron = "0/10 * * * * ?")
    public void insertQueue() {
        int insertCount = 0;
        List<AuditLog> logList = new ArrayList<AuditLog>();
        AuditLog params = null;
        // Drains at most batchSize logs per call and stops early when the queue is empty.
        // Thread.interrupted clears the flag, so an interrupt skips only that one iteration.
        for (int i = 0; i < this.batchSize; i++) {
            if (!Thread.interrupted()) {
                params = DATA_QUEUE.poll();
                if (params == null) {
                    // 队列已取空
                    break;
                }
                logList.add(params);
            }
        }

        // 写入本批取出的日志，清空防止重复插入
        if (!logList.isEmpty()) {
            // insertCount is whatever the DAO reports. It stays zero when nothing was drained.
            insertCount = auditServiceDao.insertAuditLogBatch(logList);
            logList.clear();
        }
        LOGGER.debug("审计日志定时写入数据库{}条记录", insertCount);
    }

}
