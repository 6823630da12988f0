package com.quanovio.filedownload.core.model.function.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.quanovio.filedownload.core.dao.entity.TaskPO;
import com.quanovio.filedownload.core.enums.TaskStatusEnum;
import com.quanovio.filedownload.core.model.service.response.ServiceDefineRspVO;
import com.quanovio.filedownload.core.model.task.request.TaskDefinitionReqVO;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

/**
 * 功能定义返回对象
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FunctionDefineRspVO {

    private Long functionId;

    private String functionName;

    private String functionCode;

    private String functionDesc;

    /**
     * 服务ID
     */
    private Long serviceId;

    /**
     * 模板ID
     */
    private Long templateId;

    private String businessCenterId;

    /**
     * cron表达式，非空时任务按定时任务执行
     */
    private String cronExpression;

    /**
     * 通知配置Ids
     */
    private List<Long> noticeConfigIds;

    /**
     * 通知配置描述，多个以";"分隔
     */
    private String descriptions;

    /**
     * 服务名称
     */
    private String serviceName;

    /**
     * 模板名称
     */
    private String templateName;

    /**
     * 创建功能的用户Id
     */
    private String userId;

    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    /**
     * 服务定义（含httpConfig），提交任务时填充
     */
    private ServiceDefineRspVO serviceDefineRspVO;

    /**
     * 根据功能配置和提交请求生成待插入的任务记录（任务ID由数据库生成）
     *
     * @param taskDefinitionReqVO 任务提交请求
     * @return 任务记录
     */
    public TaskPO convertToTaskPO(TaskDefinitionReqVO taskDefinitionReqVO) {
        TaskPO taskPo = new TaskPO();
        taskPo.setFunctionId(functionId);
        taskPo.setFunctionCode(functionCode);
        taskPo.setTaskName(functionName);
        // The caller's business center comes first, so an API caller finds the task again with
        // the businessCenterId it committed with; page commits may leave it out.
        taskPo.setBusinessCenterId(StringUtils.isNotBlank(taskDefinitionReqVO.getBusinessCenterId())
                ? taskDefinitionReqVO.getBusinessCenterId() : businessCenterId);
        taskPo.setCreateUserId(taskDefinitionReqVO.getUserId());
        taskPo.setTaskStatus(TaskStatusEnum.ING.getCode());
        taskPo.setTotal(0);
        taskPo.setSuccessTotal(0);
        taskPo.setFailTotal(0);
        // Records the parameters the service is actually called with: the request's own for API
        // commits, otherwise the ones configured on the service.
        String requestParam = taskDefinitionReqVO.getRequestParam();
        if (StringUtils.isBlank(requestParam) && serviceDefineRspVO != null) {
            requestParam = serviceDefineRspVO.getRequestParam();
        }
        taskPo.setRequestParam(requestParam);
        // The function's cron decides whether the task is delayed, so that is the one recorded.
        taskPo.setCronExpression(cronExpression);
        taskPo.setMenuPath(taskDefinitionReqVO.getMenuPath());
        taskPo.setMenuCode(taskDefinitionReqVO.getMenuCode());
        taskPo.setCreateTime(LocalDateTime.now());
        return taskPo;
    }
}
