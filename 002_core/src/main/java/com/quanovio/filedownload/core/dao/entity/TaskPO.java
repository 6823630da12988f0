package com.quanovio.filedownload.core.dao.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 下载任务，表 task。
 */
@Data
public class TaskPO {
    private Long taskId;// 表 id
    private String taskName;// 任务名称
    private Long functionId;// 功能id
    private String functionCode;// 功能编码
    private String businessCenterId;// 业务中心id
    private Integer taskStatus;// 任务状态 1 进行中 2 成功 3 失败
    private Integer total;// 数据总数
    private Integer successTotal;// 成功数
    private Integer failTotal;// 失败数
    private String failReason;// 失败原因
    private String url;// 文件下载地址
    private String requestParam;// 请求参数
    private String cronExpression;// cron 表达式
    private String menuCode;// 菜单编码
    private String menuPath;// 菜单路径
    private String createUserId;// 创建人id
    private LocalDateTime createTime;// 创建时间
    private LocalDateTime completeTime;// 完成时间
    private LocalDateTime updateTime;// 修改时间
}
