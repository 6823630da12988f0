/*
 * Turns on method-level validation, so Spring beans marked @Validated have their
 * constraint-annotated method parameters and return values checked through a proxy. The MVC
 * adapter base is extended without overrides.
 */
package com.quanovio.filedownload.core.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class FdpWebConfig extends WebMvcConfigurerAdapter {

    /**
     * 开启方法参数校验
     */
    @Bean
    public MethodValidationPostProcessor methodValidationPostProcessor() {
        return new MethodValidationPostProcessor();
    }
}
