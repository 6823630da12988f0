package com.quanovio.filedownload.core.dao.entity;

import java.util.Date;

import lombok.Data;

/**
 * Lombok builds accessors, plus equals and hashCode over every field, so editing a field changes
 * the hash.
 */
@Data
public class NoticeCenterConfigPO {
    private Long noticeConfigId;// 表 id
    private String noticeTemplateParam;// 通知模板参数
    private Integer sendPlatform;// 发送平台
    private Long noticeTemplateId;// 通知模板id
    private String noticeTemplateTypes;// 通知模板类型
    private String description;// 描述
    private Date createTime;// 创建时间
    private Date updateTime;// 修改时间
    private Integer isDelete;// 是否删除
    private String createrUserId;// 创建人id
    private String updaterUserId;// 修改人id
}
