/*
 * Holds the audit settings. These are an on/off switch, the storage type, a table prefix, the
 * batch queue and batch sizes, a class name for the audit service, a "Class.method" receiver, and
 * a user-ID method. Most fields carry @PropertiesField labels, and the class and method names
 * carry validation annotations that allow them to be null. toString prints only the switch, the
 * service and the user-ID method, one per line.
 */
package cn.lorriren.safe.audit;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.SafeClass;
import cn.lorriren.safe.annotation.SafeMethod;

/**
 * 审计日志配置参数
 */
public class AuditProperties {

    /**
     * Each type pairs a value string with a description. AuditServiceBatchImp compares the value
     * case-insensitively against DATASOURCE and SQLITE to decide whether to queue logs for the
     * database.
     */
    public enum AuditType {

        DATASOURCE("datasource", "采用当前项目Spring自动注入的DataSource数据源存储审计日志"),

        SQLITE("sqlite", "采用SQLite新建本地文件型实例并存储审计日志"),

        REMOTE("remote", "向远程接口发送审计日志"),

        NONE("none", "不存储审计日志");

        private final String value;
        private final String desc;

        AuditType(String value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        public String getValue() {
            return value;
        }

        public String getDesc() {
            return desc;
        }
    }

    @PropertiesField("启用")
    private boolean enabled = false;// 是否启用

    private AuditType type = AuditType.NONE;// 审计日志持久化存储方式

    @PropertiesField("审计日志表名前缀")
    private String tablePrefix = null;// 审计日志表名前缀

    @PropertiesField("审计日志批量插入开启")
    private boolean batchEnabled = false;// 审计日志批量插入开启

    /**
     * queueSize sets the capacity of AuditServiceBatchImp's buffer. batchSize is both the most
     * rows written per flush and the queue length above which an inline flush starts.
     */
    @PropertiesField("审计日志批量队列大小")
    private int queueSize = 5000;// 审计日志批量队列大小

    @PropertiesField("审计日志批量插入大小")
    private int batchSize = 100;// 审计日志批量插入大小

    @PropertiesField("审计接口实现类")
    @SafeClass(allowNull = true, message = "不是有效的类名")
    public String service;

    /**
     * Expected in the form "package.Class.method". AuditServiceAbstract splits it at the last dot
     * and looks for a method on that bean that takes one String argument.
     */
    @PropertiesField("审计接收接口类")
    @SafeMethod(allowNull = true, message = "不是有效的方法名")
    public String receiveMethod;

    @PropertiesField("用户ID获取方法")
    @SafeMethod(allowNull = true, message = "不是有效的方法名")
    private String useridMethod;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public AuditType getType() {
        return type;
    }

    public void setType(AuditType type) {
        this.type = type;
    }

    public String getTablePrefix() {
        return tablePrefix;
    }

    public void setTablePrefix(String tablePrefix) {
        this.tablePrefix = tablePrefix;
    }

    public boolean isBatchEnabled() {
        return batchEnabled;
    }

    public void setBatchEnabled(boolean batchEnabled) {
        this.batchEnabled = batchEnabled;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getReceiveMethod() {
        return receiveMethod;
    }

    public void setReceiveMethod(String receiveMethod) {
        this.receiveMethod = receiveMethod;
    }

    public String getUseridMethod() {
        return useridMethod;
    }

    public void setUseridMethod(String useridMethod) {
        this.useridMethod = useridMethod;
    }


    @Override
    public String toString() {
        StringBuffer set = new StringBuffer();
        set.append("enabled（启用）：" + this.isEnabled() + System.lineSeparator());
        set.append("service（审计接口实现类）：" + this.getService() + System.lineSeparator());
        set.append("useridMethod（用户ID获取方法）：" + this.getUseridMethod() + System.lineSeparator());
        return set.toString();
    }
}
