/*
 * Serves the library's console pages and scripts from classpath folders under safeStatic, and maps
 * the jQuery path those pages use to the webjar copy.
 */
package cn.lorriren.safe.autoconfigure;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class WebMvcResourceConfiguration extends WebMvcConfigurerAdapter {

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // AuthController redirects to /safeConf/index.html and /safeConf/login.html, which this
        // handler resolves to files in classpath:/safeStatic/safeConf/.
        registry.addResourceHandler("/safeConf/**").addResourceLocations("classpath:/safeStatic/safeConf/");
        // Log console files are served the same way, from the logConf folder.
        registry.addResourceHandler("/logConf/**").addResourceLocations("classpath:/safeStatic/logConf/");
        // Scripts that tamper-proofing injects into pages.
        registry.addResourceHandler("/resource/js/**").addResourceLocations("classpath:/safeStatic/js/");
        super.addResourceHandlers(registry);
    }

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        // jQuery comes from its webjar, which Spring Boot serves under /webjars/.
        registry.addViewController("/resource/js/jquery-1.11.3.min.js").setViewName("forward:/webjars/jquery/1.11.3/jquery.min.js");
    }
}
