/*
 * Sets up replay protection. It supplies default encryption settings and a default token store
 * when the application declares none, and it finishes preparing the replay section of
 * SafeProperties. It then returns a customizer that adds a ReplayGuard to the handler chain. The
 * replay section is completed while the customizer bean itself is created, which comes before any
 * customize call, so the guard is always built from the merged configuration.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.config.SafeHandlersBuilder;
import cn.lorriren.safe.config.SafeHandlersBuilderCustomizer;
import cn.lorriren.safe.util.EncryptorFactory;
import cn.lorriren.safe.support.replay.ReplayGuard;
import cn.lorriren.safe.support.replay.ReplayTokenStore;
import cn.lorriren.safe.support.replay.impl.MemoryReplayTokenStore;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ResourceLoader;

@Configuration
class ReplayHandlerConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public EncryptionProperties encryptionProperties() {
        return new EncryptionProperties();
    }

    /**
     * Falls back to MemoryReplayTokenStore only when no other ReplayTokenStore bean exists, so an
     * application can swap the store by declaring its own.
     */
    @Bean
    @ConditionalOnMissingBean
    public ReplayTokenStore replayTokenStore() {
        return new MemoryReplayTokenStore();
    }

    @Bean
    public SafeHandlersBuilderCustomizer replaySafeHandlersBuilderCustomizer(
            SafeHandleReporter safeHandleReporter,
            SafeRequestStrategy safeRequestStrategy,
            HttpRequestMatcher httpRequestMatcher,
            ReplayTokenStore replayTokenStore,
            EncryptionProperties encryptionProperties,
            SafeProperties safeProperties,
            ResourceLoader resourceLoader) throws Exception {
        // 防重放配置是SafeProperties的嵌套属性，由此合并files中列出的URL
        safeProperties.getReplay().setResourceLoader(resourceLoader);
        // The loader is set first so that afterPropertiesSet has it when merging the listed files;
        // any exception thrown here propagates and stops this customizer bean from being created.
        safeProperties.getReplay().afterPropertiesSet();
        return new SafeHandlersBuilderCustomizer() {
            @Override
            public void customize(SafeHandlersBuilder safeHandlersBuilder) {
                safeHandlersBuilder
                        .addHandler(new ReplayGuard(safeHandleReporter,
                                safeRequestStrategy,
                                httpRequestMatcher,
                                replayTokenStore,
                                safeProperties.getReplay(),
                                EncryptorFactory.createPasswordEncoder(encryptionProperties.getSmImplMode())));
            }
        };
    }

}
