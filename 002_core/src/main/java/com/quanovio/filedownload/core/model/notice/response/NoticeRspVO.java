/*
 * Data holder for a notice configuration returned to callers: template identifier and parameters,
 * sending platform, description, audit timestamps, user identifiers and a deletion flag.
 */
package com.quanovio.filedownload.core.model.notice.response;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString from these fields.
 */
@Data
public class NoticeRspVO {

    private Long noticeConfigId;

    private String noticeTemplateParam;

    private Integer sendPlatform;

    private Long noticeTemplateId;

    private String noticeTemplateTypes;

    private String description;

    private Date createTime;

    private Date updateTime;

    private Integer isDelete;

    private String createrUserId;

    private String updaterUserId;
}
