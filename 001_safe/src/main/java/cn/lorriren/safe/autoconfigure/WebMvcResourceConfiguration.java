package cn.lorriren.safe.autoconfigure;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class WebMvcResourceConfiguration extends WebMvcConfigurerAdapter {

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Serves the console pages (index.html, login.html) that AuthController redirects to.
        registry.addResourceHandler("/safeConf/**").addResourceLocations("classpath:/safeStatic/safeConf/");
        registry.addResourceHandler("/logConf/**").addResourceLocations("classpath:/safeStatic/logConf/");
        // Calls the super method after the two mappings so handlers it registers are kept as well.
        super.addResourceHandlers(registry);
    }
}
