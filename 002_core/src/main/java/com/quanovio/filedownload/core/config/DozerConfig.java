/*
 * Registers one Dozer Mapper bean loaded from the classpath mapping file dozer/dozer-mapping.xml,
 * shared by every class that injects Mapper.
 */
package com.quanovio.filedownload.core.config;

import java.util.Collections;

import org.dozer.DozerBeanMapper;
import org.dozer.Mapper;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Dozer 对象转换，java.time 类型在映射文件中按引用复制
 */
@Configuration
public class DozerConfig {

    @Bean
    public Mapper dozerMapper() {
        return new DozerBeanMapper(Collections.singletonList("dozer/dozer-mapping.xml"));
    }
}
