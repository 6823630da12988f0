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
     * @param taskDefinitionReqVOList
     * @return
     */
    BaseResponse commitTask(TaskDefinitionReqVO taskDefinitionReqVOList);
    /**
     * 任务进度查询
     * @param taskDefinitionReqVOList
     * @param isNetty
     * @return
     */

    BaseResponse queryTaskProgress(TaskDefinitionReqVO taskDefinitionReqVOList , boolean isNetty);

    /**
     * 任务进度查询
     * @param taskDefinitionReqVOList
     * @param isNetty
     * @return
     */
    BaseResponse batchQueryTaskProgress(List<TaskDefinitionReqVO> taskDefinitionReqVOList , boolean isNetty);
    /**
     * 分页查询
     * @param taskQueryReqVO
     * @return
     */
    BaseResponse queryTaskListPageable(TaskQueryReqVO taskQueryReqVO);

    /**
     * 任务详情
     * @param taskDefinitionReqVO
     * @param isNetty
     * @return
     */
    BaseResponse queryTaskDetail(TaskDefinitionReqVO taskDefinitionReqVO, boolean isNetty);

    /**
     * 中断
     * @param taskId
     * @param errorMsg
     */
    void tryInterrupt(Long taskId, String errorMsg);
}
