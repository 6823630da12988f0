package com.quanovio.filedownload.console.service.task;

import com.quanovio.filedownload.core.dao.entity.TaskPO;
import com.quanovio.filedownload.core.model.business.bo.TaskProgress;
import com.quanovio.filedownload.core.model.task.request.TaskDefinitionReqVO;
import com.quanovio.filedownload.core.model.task.request.TaskQueryReqVO;
import com.quanovio.filedownload.core.model.task.response.TaskDetailRspVO;

import java.time.LocalDateTime;
import java.util.List;

public interface TaskService {

    /**
     * 查询某个下载任务详情
     *
     * @param taskCommitReq 任务请求对象
     * @param isApiQuery    true：采用api查询方式
     * @return 下载任务详情信息
     */
    TaskDetailRspVO queryTask(TaskDefinitionReqVO taskCommitReq, boolean isApiQuery);

    /**
     * 查询下载任务列表
     *
     * @param taskQueryReqVO 任务查询对象
     * @return 下载任务详情信息列表
     */
    List<TaskDetailRspVO> queryTaskList(TaskQueryReqVO taskQueryReqVO);

    /**
     * 查询一直处于运行中的任务
     * @param dateTime 任务日期
     * @return 任务列表
     */
    List<TaskPO> queryAlwaysRunningTask(LocalDateTime dateTime);

    /**
     * 查询运行中的任务数量
     * @return
     */
    int queryRunningTaskCount();

    /**
     * 更新任务为失败状态
     * @param taskIds
     * @param failReason
     * @return
     */
    int updateTasksFail(List<Long> taskIds, String failReason);

    /**
     * 插入新任务数据
     * @param newTask
     * @return
     */
    int insertNewTask(TaskPO newTask);

    /**
     * 更新任务进度
     * @param taskProgressBO
     * @return
     */
    int updateTaskProgress(TaskProgress taskProgressBO);
}
