/*
 * Settings for client locking: off by default, with a lock time of 300 seconds and 5 allowed
 * errors. Both numbers carry @Min(1), so validation rejects zero or negative values.
 * SafeLimiterHandle reads them for its threshold and lock duration.
 */
package cn.lorriren.safe.limiter;

import cn.lorriren.safe.annotation.PropertiesField;

import javax.validation.constraints.Min;

/**
 * 客户端锁定配置参数
 */
public class SafeLimiterProperties {

    /** 启用 */
    @PropertiesField("启用")
    private boolean enabled = false;

    /** 锁定时长（秒） */
    @PropertiesField("锁定时长（秒）")
    @Min(1)
    private int lockTime = 300;

    /** 锁定前允许的错误次数 */
    @PropertiesField("允许错误次数")
    @Min(1)
    private int maxErrorCount = 5;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getLockTime() {
        return lockTime;
    }

    public void setLockTime(int lockTime) {
        this.lockTime = lockTime;
    }

    public int getMaxErrorCount() {
        return maxErrorCount;
    }

    public void setMaxErrorCount(int maxErrorCount) {
        this.maxErrorCount = maxErrorCount;
    }
}
