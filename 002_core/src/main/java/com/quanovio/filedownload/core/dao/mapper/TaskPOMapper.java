/*
 * Data access for download task rows: create, read, update and delete by primary key, lookups that
 * also take user and permission parameters, filtered lists built from a query request, and bulk
 * queries over running tasks.
 */
package com.quanovio.filedownload.core.dao.mapper;

import com.quanovio.filedownload.core.dao.entity.TaskPO;
import com.quanovio.filedownload.core.model.task.request.TaskQueryReqVO;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface TaskPOMapper {
    int deleteByPrimaryKey(Long taskId);

    int insert(TaskPO record);

    int insertSelective(TaskPO record);

    TaskPO selectByPrimaryKey(Long taskId);

    /**
     * 按用户权限查询任务
     */
    TaskPO selectByPrimaryKeyWithAuth(@Param("taskId") Long taskId, @Param("isNormalManager") Integer isNormalManager, @Param("userId") String userId);

    /**
     * 查询任务详情
     */
    TaskPO queryTaskDetailBy(@Param("taskId") Long taskId, @Param("businessCenterId") String businessCenterId,
                             @Param("userId") String userId);

    /**
     * Uses the fields of the query request object directly as conditions, without named
     * parameters.
     */
    List<TaskPO> findBy(TaskQueryReqVO taskQueryVO);

    int updateByPrimaryKeySelective(TaskPO record);

    int updateByPrimaryKey(TaskPO record);

    /**
     * 查询正在进行中的任务数量
     */
    int queryRunningTaskCount();

    /**
     * Takes one time value as the cutoff for the query.
     */
    List<TaskPO> queryAlwaysRunningTask(LocalDateTime subHours);

    /**
     * Writes the same failure reason onto every task in the id list in a single update and returns
     * the affected row count.
     */
    int updateTasksFail(@Param("taskIds") List<Long> taskIds, @Param("failReason") String failReason);
}
