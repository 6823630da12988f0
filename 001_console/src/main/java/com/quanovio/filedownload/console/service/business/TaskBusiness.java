package com.quanovio.filedownload.console.service.business;

import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.task.request.TaskDefinitionReqVO;
import com.quanovio.filedownload.core.model.task.request.TaskQueryReqVO;

import java.util.List;

/**
 * <p>任务业务层</p>
 *
 */
public interface TaskBusiness {
    /**
     * 任务提交
     * @param taskDefinitionReqVO
     * @return
     */
    BaseResponse commitTask(TaskDefinitionReqVO taskDefinitionReqVO);
    /**
     * 任务进度查询
     * @param taskDefinitionReqVO
     * @param isApiQuery
     * @return
     */

    BaseResponse queryTaskProgress(TaskDefinitionReqVO taskDefinitionReqVO , boolean isApiQuery);

    /**
     * 任务进度查询
     * @param taskDefinitionReqVOList
     * @param isApiQuery
     * @return
     */
    BaseResponse batchQueryTaskProgress(List<TaskDefinitionReqVO> taskDefinitionReqVOList , boolean isApiQuery);
    /**
     * 分页查询
     * @param taskQueryReqVO
     * @return
     */
    BaseResponse queryTaskListPageable(TaskQueryReqVO taskQueryReqVO);

    /**
     * 任务详情
     * @param taskDefinitionReqVO
     * @param isApiQuery
     * @return
     */
    BaseResponse queryTaskDetail(TaskDefinitionReqVO taskDefinitionReqVO, boolean isApiQuery);

    /**
     * 中断
     * @param taskId
     * @param errorMsg
     */
    void tryInterrupt(Long taskId, String errorMsg);
}
