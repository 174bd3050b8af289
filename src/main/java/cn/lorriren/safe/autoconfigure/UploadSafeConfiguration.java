/*
 * Adds upload checking to the safe-handler chain, but only when the context has a
 * MultipartResolver. The FileUploadChecker is a MultipartResolverUploadParser. It combines that
 * resolver, the request matcher and the upload section of SafeProperties with every FileValidator
 * bean. An UploadGuard wraps the checker together with the shared reporter and strategy, and the
 * customizer adds it to the builder. The twelve validator beans declared here have no condition,
 * so they exist even when there is no resolver and no upload handler.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.config.SafeHandlersBuilder;
import cn.lorriren.safe.config.SafeHandlersBuilderCustomizer;
import cn.lorriren.safe.support.upload.FileUploadChecker;
import cn.lorriren.safe.support.upload.FileValidator;
import cn.lorriren.safe.support.upload.UploadGuard;
import cn.lorriren.safe.support.upload.multipart.MultipartResolverUploadParser;
import cn.lorriren.safe.support.upload.checker.ArchiveFileChecker;
import cn.lorriren.safe.support.upload.checker.CsvFileChecker;
import cn.lorriren.safe.support.upload.checker.ExecutableFileChecker;
import cn.lorriren.safe.support.upload.checker.ImageFileVerifier;
import cn.lorriren.safe.support.upload.checker.JsonFileVerifier;
import cn.lorriren.safe.support.upload.checker.MagicHeaderChecker;
import cn.lorriren.safe.support.upload.checker.MediaFileChecker;
import cn.lorriren.safe.support.upload.checker.OfficeFileVerifier;
import cn.lorriren.safe.support.upload.checker.PdfFileChecker;
import cn.lorriren.safe.support.upload.checker.PropertiesFileChecker;
import cn.lorriren.safe.support.upload.checker.XmlFileVerifier;
import cn.lorriren.safe.support.upload.checker.YamlFileVerifier;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.multipart.MultipartResolver;

@Configuration
class UploadSafeConfiguration {

    /**
     * The MultipartResolver condition stops both this customizer and the fileUploadChecker bean it
     * needs from being created when no resolver exists.
     */
    @Bean
    @ConditionalOnBean(MultipartResolver.class)
    public SafeHandlersBuilderCustomizer uploadSafeHandlersBuilderCustomizer(SafeHandleReporter safeHandleReporter,
                                                                             SafeRequestStrategy safeRequestStrategy,
                                                                             HttpRequestMatcher httpRequestMatcher,
                                                                             SafeProperties safeProperties,
                                                                             FileUploadChecker fileUploadChecker) {

        // Unlike the other configurations, the guard is built once when this bean is created.
        // Every customize call therefore adds that same instance.
        UploadGuard uploadGuard = new UploadGuard(
                safeHandleReporter, safeRequestStrategy, httpRequestMatcher,
                safeProperties.getUpload(),
                fileUploadChecker);
        return new SafeHandlersBuilderCustomizer() {
            @Override
            public void customize(SafeHandlersBuilder safeHandlersBuilder) {
                safeHandlersBuilder.addHandler(uploadGuard);
            }
        };
    }

    @Bean
    @ConditionalOnBean(MultipartResolver.class)
    public FileUploadChecker fileUploadChecker(SafeRequestStrategy safeRequestStrategy, MultipartResolver multipartResolver,
                                               HttpRequestMatcher httpRequestMatcher, SafeProperties safeProperties, List<FileValidator> fileValidators) {
        // The validator list holds every FileValidator bean, the twelve below plus any the
        // application defines. Each validator contributes only through this parser.
        return new MultipartResolverUploadParser(multipartResolver, httpRequestMatcher, safeProperties.getUpload(), fileValidators);
    }

    @Bean
    public FileValidator compressParserFileValidator() {
        // Each validator bean from here down is declared under the FileValidator type. Adding or
        // removing one changes the list passed to the parser.
        return new ArchiveFileChecker();
    }

    @Bean
    public FileValidator csvParserFileValidator() {
        return new CsvFileChecker();
    }

    @Bean
    public FileValidator defaultMagicFileValidator() {
        // This is an unconditional validator like the rest, with no configuration argument. None
        // of these constructors receive SafeProperties.
        return new MagicHeaderChecker();
    }

    @Bean
    public FileValidator imageParserFileValidator() {
        return new ImageFileVerifier();
    }

    @Bean
    public FileValidator jsonParserFileValidator() {
        return new JsonFileVerifier();
    }

    @Bean
    public FileValidator multimediaParserFileValidator() {
        return new MediaFileChecker();
    }

    @Bean
    public FileValidator officeParserFileValidator() {
        return new OfficeFileVerifier();
    }

    @Bean
    public FileValidator pdfParserFileValidator() {
        return new PdfFileChecker();
    }

    @Bean
    public FileValidator propertiesParserFileValidator() {
        return new PropertiesFileChecker();
    }

    @Bean
    public FileValidator xmlParserFileValidator() {
        return new XmlFileVerifier();
    }

    @Bean
    public FileValidator yamlParserFileValidator() {
        return new YamlFileVerifier();
    }

    @Bean
    public FileValidator executableParserFileValidator() {
        // This is the last of the twelve validators, and it is always registered like the others.
        return new ExecutableFileChecker();
    }
}
