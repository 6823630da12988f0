/*
 * Task detail returned to callers. After the same-name copy from TaskPO, mappingField fills the
 * two derived fields, status text and progress percentage, which the record does not store; until
 * it is called they stay null.
 */
package com.quanovio.filedownload.core.model.task.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.quanovio.filedownload.core.enums.TaskStatusEnum;
import com.quanovio.filedownload.core.model.business.bo.TaskProgress;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 任务详情返回对象，由任务记录 TaskPO 同名映射而来
 */
@Data
public class TaskDetailRspVO {

    private Long taskId;

    private String taskName;

    private Long functionId;

    private String functionCode;

    private String businessCenterId;

    private String createUserId;

    /**
     * 任务状态，见 TaskStatusEnum
     */
    private Integer taskStatus;

    /**
     * 任务状态描述
     */
    private String taskStatusDesc;

    /**
     * 总记录数
     */
    private Integer total;

    /**
     * 成功记录数
     */
    private Integer successTotal;

    /**
     * 失败记录数
     */
    private Integer failTotal;

    /**
     * 进度，如 "50%"
     */
    private String progressRate;

    private String failReason;

    /**
     * 文件下载地址
     */
    private String url;

    private String requestParam;

    private String cronExpression;

    private String menuCode;

    private String menuPath;

    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createTime;

    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime completeTime;

    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime updateTime;

    /**
     * 运行中任务的实时进度
     */
    private TaskProgress taskProgress;

    /**
     * 填充状态描述和进度
     */
    public void mappingField() {
        // A null status leaves the description null instead of looking it up.
        this.taskStatusDesc = statusDesc(taskStatus);
        this.progressRate = computeProgressRate();
    }

    private String computeProgressRate() {
        // A succeeded task always reads 100%, whatever the counts say.
        if (taskStatus != null && taskStatus == TaskStatusEnum.SUCCESS.getCode()) {
            return "100%";
        }
        // Missing counts, or a zero or negative total, give 0%, which also avoids dividing by
        // zero.
        if (successTotal == null || total == null || total <= 0) {
            return "0%";
        }
        // Multiplying by 100L widens to long before dividing, and the result is clamped to 0..100;
        // for example, 3 of 4 gives 300/4 = 75%, while 5 of 4 would give 125 and is shown as 100%.
        long rate = Math.min(100L, Math.max(0L, successTotal * 100L / total));
        return rate + "%";
    }

    private static String statusDesc(Integer status) {
        return status == null ? null : TaskStatusEnum.codeOf(status).getDesc();
    }
}
