/*
 * Adds a fastjson converter for JSON media types to Spring Boot's HttpMessageConverters bean,
 * which places it ahead of the default converters. Request and response bodies of those types are
 * therefore read and written with the settings configured here.
 */
package com.quanovio.filedownload.core.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.support.config.FastJsonConfig;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

import java.util.Arrays;

import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

@Component
@Configuration
public class FastJsonConverConfig {

    @Bean
    public HttpMessageConverters fastJsonHttpMessageConverters() {
        //初始化FastJsonHttpMessageConverter
        FastJsonHttpMessageConverter fastConverter = new FastJsonHttpMessageConverter();
        //设置支持的MediaTypes
        fastConverter.setSupportedMediaTypes(Arrays.asList(MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON_UTF8));
        FastJsonConfig fastJsonConfig = new FastJsonConfig();

        // This is a static, process-wide field, so the yyyy-MM-dd HH:mm:ss pattern also applies to
        // fastjson calls outside this converter. WriteDateUseDateFormat below uses it.
        JSON.DEFFAULT_DATE_FORMAT="yyyy-MM-dd HH:mm:ss";

        // Null lists are written as [] and null strings as an empty string. Null map values are
        // kept. Repeated objects are written in full rather than as $ref references.
        // BrowserCompatible escapes non-ASCII characters.
        fastJsonConfig.setSerializerFeatures(
                SerializerFeature.BrowserCompatible,
                SerializerFeature.WriteNullListAsEmpty,
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.WriteNullStringAsEmpty,
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect
        );
        fastJsonConfig.setFeatures(Feature.OrderedField);
        // Uses the shared global serializer config, so serializers registered on it elsewhere
        // apply here too.
        fastJsonConfig.setSerializeConfig(SerializeConfig.globalInstance);

        fastConverter.setFastJsonConfig(fastJsonConfig);
        return new HttpMessageConverters(fastConverter);
    }
}
