/*
 * Holds a service definition as a Lombok data object: fastjson formats its creation time by a
 * fixed pattern, and two helpers set or read the request parameter inside its optional HTTP
 * configuration.
 */
package com.quanovio.filedownload.core.model.service.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.quanovio.filedownload.core.model.service.request.HttpConfig;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * 服务定义返回对象
 *
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ServiceDefineRspVO {

    private Long serviceId;

    private String serviceName;

    private String serviceDesc;

    private Integer serviceType;

    private String serviceTypeStr;

    private String businessCenterId;

    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createTime;

    /**
     * 任务模板ID
     */
    private Long templateId;

    /**
     * 通知配置Ids
     */
    private String noticeConfigIds;

    /**
     * 用户Id
     */
    private String userId;

    /**
     * httpConfig配置信息
     */
    private HttpConfig httpConfig;

    /**
     * Assumes httpConfig is already set; if it is null, this throws a NullPointerException rather
     * than creating a configuration.
     */
    public void addHttpRequestParam(String requestParam) {

        httpConfig.setRequestParam(requestParam);
    }

    public String getRequestParam() {
        // Unlike addHttpRequestParam, a missing HTTP configuration yields null here instead of an
        // exception.
        if (httpConfig != null) {
            return httpConfig.getRequestParam();
        } else {
            return null;
        }
    }

}
