/*
 * Holds the fields for one outbound message send: target URL, phone and mail recipients, template
 * id, variables, type list and platform code, with Lombok-generated accessors.
 */
package com.quanovio.filedownload.core.model.notice.request;

import java.util.List;

import lombok.Data;

@Data
public class SncMsgReqVO {
    /**
     * 发送地址
     */
    private String sendMsgUrl;
    /**
     * 手机号
     */
    private String phoneNum;
    /**
     * 邮箱
     */
    private String mail;
    /**
     * 模板变量
     */
    private String templateParam;
    /**
     * 模板ID
     */
    private Long templateId;
    /**
     * 模板类型
     */
    private List<String> templateTypes;
    /**
     * 消息发送平台
     */
    private Integer sendPlatform;
}
