/*
 * Flat list row. Unlike FunctionDefineRspVO, it keeps noticeConfigIds as the stored
 * comma-separated string and keeps its times as LocalDateTime.
 */
package com.quanovio.filedownload.core.model.function.response;

import com.alibaba.fastjson.annotation.JSONField;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 功能列表行（function_define 关联服务名、模板名）
 */
@Data
public class FunctionListRspVO {

    private Long functionId;

    private String functionName;

    private String functionCode;

    private String functionDesc;

    private Long serviceId;

    private String serviceName;

    private Long templateId;

    private String templateName;

    /**
     * 通知配置id，逗号分隔
     */
    private String noticeConfigIds;

    private String businessCenterId;

    private String cronExpression;

    /**
     * 创建人id
     */
    private String userId;

    /**
     * fastjson writes these times as yyyy-MM-dd HH:mm:ss text instead of its default form.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createTime;

    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime updateTime;
}
