/*
 * Plain holder for one stored configuration item: its domain, key, value, update time and version.
 * BinderUtil prefixes propKey with SAFE_PROP_PREFIX and binds propValue. ConfigCache loads all
 * items of a single version at a time.
 */
package cn.lorriren.safe.autoconfigure.jdbc;

import java.util.Date;

/**
 * 配置项，对应safe_config_item表的一行
 */
public class SafeConfigItemEntry {

    /** 主键 */
    private String id;

    /** 配置域 */
    private String propDomain;

    /** 配置键 */
    private String propKey;

    /** 配置值 */
    private String propValue;

    /** 更新时间 */
    private Date updateTime;

    /** 版本号 */
    private long version;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPropDomain() {
        return propDomain;
    }

    public void setPropDomain(String propDomain) {
        this.propDomain = propDomain;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    /**
     * Values are kept as text, and conversion to the target property type happens when they are
     * bound.
     */
    public String getPropValue() {
        return propValue;
    }

    public void setPropValue(String propValue) {
        this.propValue = propValue;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * version is a primitive long, so an entry whose version was never set reports 0.
     */
    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
