/*
 * Task-side data access for the console: new tasks are inserted with an in-progress status,
 * progress snapshots are written back onto task rows, and single or listed task details are read
 * through TaskPOMapper. Every detail view goes through getTaskDetailRspVO, which maps the row with
 * the Dozer Mapper and then attaches live progress obtained from TaskMasterService, so each
 * returned task costs one extra progress lookup. The remaining methods hand straight through to
 * the mapper.
 */
package com.quanovio.filedownload.console.service.task.impl;

import com.quanovio.filedownload.console.service.business.TaskMasterService;
import com.quanovio.filedownload.console.service.task.TaskService;
import com.quanovio.filedownload.core.dao.entity.TaskPO;
import com.quanovio.filedownload.core.dao.mapper.TaskPOMapper;
import com.quanovio.filedownload.core.enums.TaskStatusEnum;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.business.bo.TaskProgress;
import com.quanovio.filedownload.core.model.task.request.TaskDefinitionReqVO;
import com.quanovio.filedownload.core.model.task.request.TaskQueryReqVO;
import com.quanovio.filedownload.core.model.task.response.TaskDetailRspVO;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.dozer.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskServiceImpl implements TaskService {

    private static final Logger log = LoggerFactory.getLogger(TaskServiceImpl.class);
    @Autowired
    private TaskPOMapper taskMapper;
    @Autowired
    private Mapper mapper;
    @Autowired
    private TaskMasterService taskMasterService;

    /**
     * 插入新任务
     *
     * @param taskPo 下载任务实体
     * @return 任务提交返回结果
     */
    @Override
    public int insertNewTask(TaskPO taskPo) {
        // The status is forced to in-progress here, so any status the caller put on the entity is
        // overwritten before the insert.
        taskPo.setTaskStatus(TaskStatusEnum.ING.getCode());
        int count = taskMapper.insert(taskPo);
        // Zero affected rows is treated as a failed commit and raised as COMMIT_TASK_FAIL instead
        // of being returned as 0.
        if (count <= 0) {
            throw new FDSException(FDSResponseInfoEnum.COMMIT_TASK_FAIL);
        }
        return count;
    }

    /**
     * 更新任务进度
     *
     * @param taskProgress 任务进度
     */
    @Override
    public int updateTaskProgress(TaskProgress taskProgress) {
        // The progress object is mapped onto a fresh TaskPO, and the resulting entity is used for
        // a primary-key update; the affected row count is returned as is.
        TaskPO taskPo = mapper.map(taskProgress, TaskPO.class);
        return taskMapper.updateByPrimaryKeySelective(taskPo);
    }

    /**
     * 查询某个下载任务详情
     *
     * @param taskCommitReqBO 任务请求对象
     * @param isApiQuery      true：采用api查询方式
     * @return 任务详情
     */
    @Override
    public TaskDetailRspVO queryTask(TaskDefinitionReqVO taskCommitReqBO, boolean isApiQuery) {
        TaskPO taskPo;
        // API callers are resolved by task, business center and user; console callers are resolved
        // by task, authority and user instead.
        if (isApiQuery) {
            taskPo = taskMapper.queryTaskDetailBy(taskCommitReqBO.getTaskId(), taskCommitReqBO.getBusinessCenterId(), taskCommitReqBO.getUserId());
        } else {
            taskPo = taskMapper.selectByPrimaryKeyWithAuth(taskCommitReqBO.getTaskId(), taskCommitReqBO.getAuthority(), taskCommitReqBO.getUserId());
        }
        // Either lookup returning no row becomes TASK_UN_EXISTS_EXCEPTION, so callers never
        // receive null.
        if (taskPo == null) {
            log.error("未知的下载任务。taskId:{}", taskCommitReqBO.getTaskId());
            throw new FDSException(FDSResponseInfoEnum.TASK_UN_EXISTS_EXCEPTION);
        }
        return getTaskDetailRspVO(taskPo);
    }

    /**
     * 查询下载任务列表
     */
    @Override
    public List<TaskDetailRspVO> queryTaskList(TaskQueryReqVO taskQueryReqVO) {
        List<TaskPO> taskPoS = taskMapper.findBy(taskQueryReqVO);
        // An empty result yields an empty list; each element triggers its own progress query
        // through getTaskDetailRspVO.
        return taskPoS.stream().map(this::getTaskDetailRspVO).collect(Collectors.toList());
    }

    @Override
    public List<TaskPO> queryAlwaysRunningTask(LocalDateTime lastTime) {
        return taskMapper.queryAlwaysRunningTask(lastTime);
    }

    @Override
    public int queryRunningTaskCount() {
        return taskMapper.queryRunningTaskCount();
    }

    @Override
    public int updateTasksFail(List<Long> taskIds, String failReason) {
        return taskMapper.updateTasksFail(taskIds, failReason);
    }

    /**
     * mappingField runs after the Dozer copy and before progress is attached, so derived fields
     * are set on the mapped values.
     */
    private TaskDetailRspVO getTaskDetailRspVO(TaskPO taskPo) {
        TaskDetailRspVO taskDetailRspVO = mapper.map(taskPo, TaskDetailRspVO.class);
        taskDetailRspVO.mappingField();
        TaskProgress taskProgress = taskMasterService.queryProgress(taskDetailRspVO.getTaskId());
        taskDetailRspVO.setTaskProgress(taskProgress);
        return taskDetailRspVO;
    }

}
