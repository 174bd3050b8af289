/*
 * Wires request tamper-proofing into the safe-handler chain. A TamperProofDispatcher is built from
 * every TamperProofChecker bean in the context, and the customizer adds a new TamperProofHandler
 * that uses it with the tamperProofing section of SafeProperties. Five checker beans cover the
 * query string and form, JSON, text/plain and multipart bodies. Each one gets a text encryptor
 * from EncryptorFactory according to the EncryptionProperties smImplMode. The four body checkers
 * also share the application's MappingJackson2HttpMessageConverter bean, so that bean must exist
 * for them to be created.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.config.SafeHandlersBuilder;
import cn.lorriren.safe.config.SafeHandlersBuilderCustomizer;
import cn.lorriren.safe.util.EncryptorFactory;
import cn.lorriren.safe.support.tamperproof.TamperProofChecker;
import cn.lorriren.safe.support.tamperproof.TamperProofDispatcher;
import cn.lorriren.safe.support.tamperproof.TamperProofHandler;
import cn.lorriren.safe.support.tamperproof.request.FormChecker;
import cn.lorriren.safe.support.tamperproof.checker.JsonChecker;
import cn.lorriren.safe.support.tamperproof.request.MultipartChecker;
import cn.lorriren.safe.support.tamperproof.request.QueryStringChecker;
import cn.lorriren.safe.support.tamperproof.checker.TextPlainChecker;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

@Configuration
class TamperProofConfiguration {

    /**
     * With no type given, the missing-bean check uses the return type, so an application-defined
     * EncryptionProperties bean replaces this default.
     */
    @Bean
    @ConditionalOnMissingBean
    public EncryptionProperties encryptionProperties() {
        return new EncryptionProperties();
    }

    /**
     * The parameter named tamperProofCheckers is the dispatcher bean declared below, not a list.
     */
    @Bean
    public SafeHandlersBuilderCustomizer tamperProofSafeHandlersBuilderCustomizer(SafeHandleReporter safeHandleReporter,
                                                                                  SafeRequestStrategy safeRequestStrategy,
                                                                                  HttpRequestMatcher httpRequestMatcher,
                                                                                  TamperProofDispatcher tamperProofCheckers,
                                                                                  SafeProperties safeProperties) {
        return new SafeHandlersBuilderCustomizer() {
            @Override
            public void customize(SafeHandlersBuilder safeHandlersBuilder) {
                // A new handler is created on each customize call. The dispatcher and properties
                // section it receives come from the beans captured above.
                safeHandlersBuilder.addHandler(new TamperProofHandler(safeHandleReporter, safeRequestStrategy, httpRequestMatcher, safeProperties.getTamperProofing(), tamperProofCheckers));
            }
        };
    }

    @Bean
    public TamperProofDispatcher tamperProofCheckers(List<TamperProofChecker> tamperProofCheckers) {
        // List injection collects every TamperProofChecker bean in the context, including any
        // defined by the application. This is how checkers reach the dispatcher without being
        // named here.
        return new TamperProofDispatcher(tamperProofCheckers);
    }

    @Bean
    public QueryStringChecker getQueryTamperProofChecker(SafeProperties safeProperties, EncryptionProperties encryptionProperties) {
        // The query-string checker is the only one built without the Jackson converter. The
        // encryptor mode is read from EncryptionProperties when this bean is created.
        return new QueryStringChecker(EncryptorFactory.createTextEncryptor(encryptionProperties.getSmImplMode()), safeProperties.getTamperProofing());
    }

    @Bean
    public FormChecker formBodyTamperProofChecker(SafeProperties safeProperties, EncryptionProperties encryptionProperties, MappingJackson2HttpMessageConverter jackson2HttpMessageConverter) {
        // The form, JSON, text/plain and multipart checkers below are built the same way. Each
        // calls createTextEncryptor with the same smImplMode, and the converter bean is shared
        // among them.
        return new FormChecker(EncryptorFactory.createTextEncryptor(encryptionProperties.getSmImplMode()), safeProperties.getTamperProofing(), jackson2HttpMessageConverter);
    }

    @Bean
    public JsonChecker jsonBodyTamperProofChecker(SafeProperties safeProperties, EncryptionProperties encryptionProperties, MappingJackson2HttpMessageConverter jackson2HttpMessageConverter) {
        return new JsonChecker(EncryptorFactory.createTextEncryptor(encryptionProperties.getSmImplMode()), safeProperties.getTamperProofing(), jackson2HttpMessageConverter);
    }

    @Bean
    public TextPlainChecker textPlanBodyTamperProofChecker(SafeProperties safeProperties, EncryptionProperties encryptionProperties, MappingJackson2HttpMessageConverter jackson2HttpMessageConverter) {
        // This builds the text/plain body checker with the same three arguments as the other body
        // checkers.
        return new TextPlainChecker(EncryptorFactory.createTextEncryptor(encryptionProperties.getSmImplMode()), safeProperties.getTamperProofing(), jackson2HttpMessageConverter);
    }

    @Bean
    public MultipartChecker multipartBodyTamperProofChecker(SafeProperties safeProperties, EncryptionProperties encryptionProperties, MappingJackson2HttpMessageConverter jackson2HttpMessageConverter) {
        // This builds the multipart body checker, again with an encryptor from smImplMode, the
        // tamperProofing section and the shared converter.
        return new MultipartChecker(EncryptorFactory.createTextEncryptor(encryptionProperties.getSmImplMode()), safeProperties.getTamperProofing(), jackson2HttpMessageConverter);
    }

}
