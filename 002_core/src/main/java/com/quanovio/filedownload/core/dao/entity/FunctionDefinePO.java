package com.quanovio.filedownload.core.dao.entity;

import java.util.Date;

import lombok.Data;

/**
 * 功能定义，表 function_define。noticeConfigIds 存逗号拼接的通知配置 id，如 "3,7"。
 */
@Data
public class FunctionDefinePO {
    private Long functionId;// 表 id
    private String functionName;// 功能名称
    private String functionCode;// 功能编码
    private String functionDesc;// 功能描述
    private Long serviceId;// 服务id
    private Long templateId;// 模板id
    private String noticeConfigIds;// 通知配置id，逗号分隔
    private String businessCenterId;// 业务中心id
    private String cronExpression;// cron 表达式
    private Date createTime;// 创建时间
    private String createUserId;// 创建人id
    private Date updateTime;// 修改时间
    private String updateUserId;// 修改人id
}
