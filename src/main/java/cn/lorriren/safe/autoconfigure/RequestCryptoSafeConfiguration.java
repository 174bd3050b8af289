/*
 * Turns on request decryption when acloud.safe.crypto.enabled is present and not false; with the
 * property absent, nothing here is created. It defines a JSON and a form RequestDecryptor, both
 * using the shared TextEncryptor and request strategy. It also defines a customizer that adds a
 * CryptoHandler holding every RequestDecryptor bean together with the crypto section of
 * SafeProperties.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.config.SafeHandlersBuilder;
import cn.lorriren.safe.config.SafeHandlersBuilderCustomizer;
import cn.lorriren.safe.support.http.crypto.CryptoHandler;
import cn.lorriren.safe.support.http.crypto.RequestDecryptor;
import cn.lorriren.safe.support.http.crypto.RequestDecryptors.FormRequestDecryptor;
import cn.lorriren.safe.support.http.crypto.RequestDecryptors.JsonRequestDecryptor;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter;
import org.springframework.security.crypto.encrypt.TextEncryptor;

@Configuration
@ConditionalOnProperty(prefix = "acloud.safe.crypto", name = "enabled", matchIfMissing = false)
class RequestCryptoSafeConfiguration {

    /**
     * Requires TextEncryptor and MappingJackson2HttpMessageConverter beans; if either is missing,
     * the context fails to start while this configuration is active.
     */
    @Bean
    public RequestDecryptor jsonSafeRequestDecryptor(TextEncryptor textEncryptor,
                                                     MappingJackson2HttpMessageConverter jackson2HttpMessageConverter,
                                                     SafeRequestStrategy safeRequestStrategy) {
        
        return new JsonRequestDecryptor(textEncryptor, jackson2HttpMessageConverter, safeRequestStrategy);
    }

    /**
     * Needs an AllEncompassingFormHttpMessageConverter bean. Note the argument order differs from
     * the JSON decryptor: here the strategy comes before the converter.
     */
    @Bean
    public RequestDecryptor formSafeRequestDecryptor(TextEncryptor textEncryptor,
                                                     SafeRequestStrategy safeRequestStrategy,
                                                     AllEncompassingFormHttpMessageConverter formHttpMessageConverter) {
        return new FormRequestDecryptor(textEncryptor,  safeRequestStrategy, formHttpMessageConverter);
    }

    /**
     * The list holds all RequestDecryptor beans, the two above plus any defined elsewhere. The
     * handler is built in customize, so each call gets a new CryptoHandler sharing that list.
     */
    @Bean
    public SafeHandlersBuilderCustomizer requestCryptoSafeHandlersBuilderCustomizer(SafeHandleReporter safeHandleReporter,
                                                                                    SafeRequestStrategy safeRequestStrategy,
                                                                                    HttpRequestMatcher httpRequestMatcher,
                                                                                    List<RequestDecryptor> requestDecryptors,
                                                                                    SafeProperties safeProperties) {
        return new SafeHandlersBuilderCustomizer() {
            @Override
            public void customize(SafeHandlersBuilder safeHandlersBuilder) {
                safeHandlersBuilder.addHandler(new CryptoHandler(safeHandleReporter,
                        safeRequestStrategy,
                        httpRequestMatcher,
                        requestDecryptors,
                        safeProperties.getCrypto()));
            }
        };
    }

}
