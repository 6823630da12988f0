/*
 * Registers a MethodValidationPostProcessor, so beans annotated with Spring's @Validated have
 * constraints on their method parameters and return values checked. A violation throws
 * ConstraintViolationException.
 */
package com.quanovio.filedownload.core.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration("fileDownloadWebConfig")
public class WebConfig extends WebMvcConfigurerAdapter {

    /**
     * 参数校验
     *
     * @return
     */
    @Bean
    public MethodValidationPostProcessor methodValidationPostProcessor() {
        return new MethodValidationPostProcessor();
    }

}
