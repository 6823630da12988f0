/*
 * Spring bean that makes trace IDs from a random UUID with its four hyphens removed, leaving 32
 * hex characters.
 */
package com.quanovio.filedownload.core.util;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * ID 生成工具
 */
@Component
public class IDUtils {

    /**
     * 生成追踪ID：32位不带连字符的 UUID
     *
     * @return traceId
     */
    public String generateTraceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
