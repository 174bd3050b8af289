/*
 * Database connection settings for the configuration store. It inherits every standard Spring Boot
 * data source property and adds an enabled switch that defaults to false.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.annotation.PropertiesField;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;

/**
 * 安全配置数据库参数
 */
public class SafeDataSourceProperties extends DataSourceProperties {

    /** 启用 */
    @PropertiesField("启用")
    private boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
