/*
 * Registers default application-home and binder helpers and turns on Spring's scheduled task
 * processing. Each bean is created only when no bean of its declared abstract type exists. An
 * application can therefore supply its own AbstractApplicationHomeUtil or AbstractBinderUtil
 * instead.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.autoconfigure.jdbc.AbstractApplicationHomeUtil;
import cn.lorriren.safe.autoconfigure.jdbc.AbstractBinderUtil;
import cn.lorriren.safe.autoconfigure.jdbc.ApplicationHomeUtil;
import cn.lorriren.safe.autoconfigure.jdbc.BinderUtil;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 支撑对象：应用目录、配置绑定；开启定时任务（审计批量写入、重放令牌清理、配置刷新）
 */
@Configuration
@EnableScheduling
public class SafeSupportConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public AbstractApplicationHomeUtil safeApplicationHomeUtil() {
        return new ApplicationHomeUtil();
    }

    @Bean
    @ConditionalOnMissingBean
    public AbstractBinderUtil safeBinderUtil() {
        return new BinderUtil();
    }
}
