/*
 * Implements the console's export task operations on top of TaskService, which handles queries,
 * the running-task check and deletion, and TaskBusiness, which performs the actual submission.
 * commitTask validates the request, refuses when the same user already has a running task for the
 * same function and menu, and builds a TaskDefinitionReqVO. It stores a JSON record of the request
 * with requestParam removed, then maps the returned TaskPO to an FdpTaskRspBo. recommitTask
 * reloads a finished task, parses its stored request body back into an FdpTaskReqBo, restores
 * requestParam from the task row and feeds the result through commitTask, so it goes through the
 * same checks again. queryTaskProgress maps task details into progress beans and derives a file
 * name from each stored URL.
 */
package com.quanovio.filedownload.console.service.business.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.console.service.business.FdpTaskService;
import com.quanovio.filedownload.console.service.business.TaskBusiness;
import com.quanovio.filedownload.console.service.task.TaskService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.PageQueryResponse;
import com.quanovio.filedownload.core.dao.entity.TaskPO;
import com.quanovio.filedownload.core.enums.TaskStatusEnum;
import com.quanovio.filedownload.core.enums.TriggerModeEnum;
import com.quanovio.filedownload.core.model.task.request.FdpTaskDeleteReqBo;
import com.quanovio.filedownload.core.model.task.request.FdpTaskQueryReqBo;
import com.quanovio.filedownload.core.model.task.request.FdpTaskReqBo;
import com.quanovio.filedownload.core.model.task.request.TaskDefinitionReqVO;
import com.quanovio.filedownload.core.model.task.request.TaskQueryReqVO;
import com.quanovio.filedownload.core.model.task.response.FdpTaskProgressInfoBo;
import com.quanovio.filedownload.core.model.task.response.FdpTaskRspBo;
import com.quanovio.filedownload.core.model.task.response.TaskDetailRspVO;
import com.quanovio.filedownload.core.util.PageUtil;
import com.quanovio.plugin.db.Page;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FdpTaskServiceImpl implements FdpTaskService {

    private static final Logger log = LoggerFactory.getLogger(FdpTaskServiceImpl.class);

    /**
     * The value 1 does two jobs: it is sent as isNormalManager on every progress query, and it is
     * the isListQuery value that selects paged listing.
     */
    private static final Integer IS_LIST_QUERY = 1;

    private final TaskService taskService;

    private final TaskBusiness taskBusiness;

    public FdpTaskServiceImpl(TaskService taskService, TaskBusiness taskBusiness){
        this.taskService = taskService;
        this.taskBusiness = taskBusiness;
    }

    @Override
    public BaseResponse commitTask(FdpTaskReqBo reqBo) {
        // 入参校验
        String validateStr = validateReqParamForCommit(reqBo);
        // validateReqParamForCommit returns null when every check passes, and isNotBlank(null) is
        // false, so a valid request continues.
        if(StrUtil.isNotBlank(validateStr)){
            log.error("导出任务提交参数校验失败：{}", validateStr);
            return BaseResponse.fail(validateStr);
        }
        // 检查是否已经存在正在执行的任务
        TaskQueryReqVO taskQryReqVo = new TaskQueryReqVO();
        taskQryReqVo.setFunctionId(reqBo.getFunctionId());
        taskQryReqVo.setFunctionCode(reqBo.getFunctionCode());
        taskQryReqVo.setUserId(reqBo.getUserId());
        taskQryReqVo.setMenuCode(reqBo.getMenuCode());
        // The duplicate check compares functionId, functionCode, userId and menuCode only; the
        // same user may still run a task for the same function under another menu code.
        if(taskService.haveRunningTask(taskQryReqVo)){
            log.error("用户{}在功能{}:{}下有正在执行的任务", reqBo.getUserId(), reqBo.getFunctionId(), reqBo.getFunctionCode());
            return BaseResponse.fail("导出任务正在生成中");
        }
        // 调用任务模块提交导出任务接口
        TaskDefinitionReqVO taskCommitReqBO = new TaskDefinitionReqVO();
        taskCommitReqBO.setTriggerMode(TriggerModeEnum.API);
        taskCommitReqBO.setBusinessCenterId(reqBo.getBusinessCenterId());
        // Only one function id is ever submitted. If only functionCode was given, singletonList
        // holds a single null element.
        taskCommitReqBO.setFunctionIds(Collections.singletonList(reqBo.getFunctionId()));
        taskCommitReqBO.setFunctionCode(reqBo.getFunctionCode());
        taskCommitReqBO.setRequestParam(reqBo.getRequestParam());
        taskCommitReqBO.setUserId(reqBo.getUserId());
        taskCommitReqBO.setUserName(reqBo.getUserName());
        // menuName is stored as the menu path; queryTaskProgress copies menuPath back into
        // menuName, so the value returns to the caller under its original name.
        taskCommitReqBO.setMenuPath(reqBo.getMenuName());
        taskCommitReqBO.setMenuCode(reqBo.getMenuCode());
        taskCommitReqBO.setMappingList(reqBo.getMappingList());
        taskCommitReqBO.setTempTemplateId(reqBo.getTempTemplateId());
        taskCommitReqBO.setExportFileName(reqBo.getFileName());
        // requestParam has already been copied onto the definition, so it is cleared only to keep
        // it out of the JSON record. Clearing it before the copy would drop it from the task, and
        // the caller's reqBo is left without it afterwards.
        reqBo.setRequestParam(null);
        taskCommitReqBO.setRequestParamRecord(JSON.toJSONString(reqBo));
        BaseResponse taskCommitRstBo = taskBusiness.commitTask(taskCommitReqBO);
        // The success code is compared ignoring case, and a failed commit response is passed back
        // to the caller exactly as TaskBusiness returned it.
        if(!BaseResponse.SUCCESS_CODE.equalsIgnoreCase(taskCommitRstBo.getCode())){
            log.error("任务提交失败：{}", taskCommitRstBo.getMessage());
            return taskCommitRstBo;
        }
        // If the response data is not a TaskPO, or is null, the cast or the first getter throws;
        // the raw successful commit response is then returned instead of the mapped FdpTaskRspBo.
        try {
            TaskPO taskPO = (TaskPO) taskCommitRstBo.getData();
            FdpTaskRspBo taskRspBo = new FdpTaskRspBo();
            taskRspBo.setTaskId(taskPO.getTaskId());
            taskRspBo.setTaskName(taskPO.getTaskName());
            taskRspBo.setFunctionId(taskPO.getFunctionId());
            taskRspBo.setFunctionCode(taskPO.getFunctionCode());
            taskRspBo.setBusinessCenterId(taskPO.getBusinessCenterId());
            taskRspBo.setCronExpression(taskPO.getCronExpression());
            taskRspBo.setRequestParam(taskPO.getRequestParam());
            taskRspBo.setCreateUserId(taskPO.getCreateUserId());
            return BaseResponse.success(taskRspBo);
        }catch (Exception e){
            log.error("任务提交成功，但返回结果转换失败：{}", e.getMessage());
            return taskCommitRstBo;
        }
    }

    @Override
    public BaseResponse queryTaskProgress(FdpTaskQueryReqBo reqBo) {
        // 初始化查询入参
        TaskQueryReqVO taskQryReqVo = new TaskQueryReqVO();
        taskQryReqVo.setIsNormalManager(IS_LIST_QUERY);
        taskQryReqVo.setUserId(reqBo.getUserId());
        taskQryReqVo.setStartCreateTime(reqBo.getCreateTimeStart());
        taskQryReqVo.setEndCreateTime(reqBo.getCreateTimeEnd());
        taskQryReqVo.setFunctionId(reqBo.getFunctionId());
        taskQryReqVo.setFunctionCode(reqBo.getFunctionCode());
        taskQryReqVo.setMenuCode(reqBo.getMenuCode());
        taskQryReqVo.setMenuPath(reqBo.getMenuName());
        taskQryReqVo.setTaskStatus(reqBo.getTaskStatus());
        taskQryReqVo.setBusinessCenterId(reqBo.getBusinessCenterId());
        taskQryReqVo.setPageNo(reqBo.getPageNo());
        taskQryReqVo.setPageSize(reqBo.getPageSize());
        // 列表查询时分页，否则只查当天的任务
        Page<TaskPO> page = PageUtil.getPage(reqBo.getPageNo(),reqBo.getPageSize());
        List<TaskDetailRspVO> taskDetailList;
        // Only isListQuery == 1 uses the caller's own create-time range with paging. Any other
        // value, including null, replaces the range with today, from 00:00 to LocalTime.MAX
        // (23:59:59.999999999), and queries without paging.
        if(IS_LIST_QUERY.equals(reqBo.getIsListQuery())){
            taskDetailList = taskService.queryTaskList(taskQryReqVo, page);
        }else{
            LocalDate today = LocalDate.now();
            taskQryReqVo.setStartCreateTime(today.atStartOfDay());
            taskQryReqVo.setEndCreateTime(today.atTime(LocalTime.MAX));
            taskDetailList = taskService.queryTaskList(taskQryReqVo);
        }
        List<FdpTaskProgressInfoBo> taskProgressInfoBos = new ArrayList<>();
        // A null or empty result produces an empty list in the response rather than an error.
        if(CollectionUtil.isNotEmpty(taskDetailList)){
            taskDetailList.forEach(taskDetailRspVO -> {
                FdpTaskProgressInfoBo taskProgressInfoBO = new FdpTaskProgressInfoBo();
                taskProgressInfoBO.setFunctionId(taskDetailRspVO.getFunctionId());
                taskProgressInfoBO.setTaskId(taskDetailRspVO.getTaskId());
                taskProgressInfoBO.setTaskName(taskDetailRspVO.getTaskName());
                taskProgressInfoBO.setTotal(taskDetailRspVO.getTotal());
                taskProgressInfoBO.setSuccessTotal(taskDetailRspVO.getSuccessTotal());
                taskProgressInfoBO.setFailReason(taskDetailRspVO.getFailReason());
                taskProgressInfoBO.setCreateTime(taskDetailRspVO.getCreateTime());
                taskProgressInfoBO.setCompleteTime(taskDetailRspVO.getCompleteTime());
                taskProgressInfoBO.setTaskStatus(taskDetailRspVO.getTaskStatus());
                taskProgressInfoBO.setTaskStatusDesc(taskDetailRspVO.getTaskStatusDesc());
                taskProgressInfoBO.setProgressRate(taskDetailRspVO.getProgressRate());
                // url and innerUrl currently get the same value because getUrl returns its input
                // unchanged.
                taskProgressInfoBO.setUrl(getUrl(taskDetailRspVO.getUrl()));
                taskProgressInfoBO.setInnerUrl(taskDetailRspVO.getUrl());
                taskProgressInfoBO.setRequestParam(taskDetailRspVO.getRequestParam());
                taskProgressInfoBO.setFileName(getFileName(taskDetailRspVO.getUrl()));
                // menuPath fills both menuName and menuPath, menuCode fills both menuCode and
                // menuCodeStr, and businessCenterId becomes sysCode.
                taskProgressInfoBO.setMenuName(taskDetailRspVO.getMenuPath());
                taskProgressInfoBO.setMenuPath(taskDetailRspVO.getMenuPath());
                taskProgressInfoBO.setMenuCode(taskDetailRspVO.getMenuCode());
                taskProgressInfoBO.setMenuCodeStr(taskDetailRspVO.getMenuCode());
                taskProgressInfoBO.setSysCode(taskDetailRspVO.getBusinessCenterId());
                taskProgressInfoBos.add(taskProgressInfoBO);
            });
        }
        return PageQueryResponse.success(page, taskProgressInfoBos);
    }

    @Override
    public BaseResponse taskDel(FdpTaskDeleteReqBo reqBo) {
        // Only a null taskId is rejected here; whether the task exists is left to deleteTask, and
        // a false result from it becomes the generic failure message.
        if(ObjectUtil.isNull(reqBo.getTaskId())){
            return BaseResponse.fail("入参【taskId】不能为空");
        }
        boolean deleteRet = taskService.deleteTask(reqBo.getTaskId());
        if(deleteRet){
            return BaseResponse.success();
        }
        return BaseResponse.fail("删除失败");
    }

    @Override
    public BaseResponse recommitTask(FdpTaskReqBo reqBo) {
        if(ObjectUtil.isNull(reqBo.getTaskId())){
            return BaseResponse.fail("入参【taskId】不能为空");
        }
        // 获取任务完整信息
        TaskPO taskPO = taskService.queryTaskByTaskId(reqBo.getTaskId());
        if(ObjectUtil.isNull(taskPO)){
            return BaseResponse.fail("任务不存在");
        }
        // Only the in-progress status blocks regeneration; any other status, such as finished or
        // failed, may be submitted again.
        if(TaskStatusEnum.ING.getCode() == taskPO.getTaskStatus().intValue()){
            return BaseResponse.fail("任务进行中，请稍后再试");
        }
        // fastjson returns null for a null or empty body, which the next check reports as an empty
        // request message.
        FdpTaskReqBo taskCommitReqBo = JSON.parseObject(taskPO.getRequestBody(), FdpTaskReqBo.class);
        if(ObjectUtil.isNull(taskCommitReqBo)){
            return BaseResponse.fail("任务请求报文为空");
        }
        // requestParam comes from the task row and overrides anything in the parsed body, matching
        // commitTask, which clears it before writing its JSON record.
        taskCommitReqBo.setRequestParam(taskPO.getRequestParam());
        // Calling commitTask again means validation and the running-task check apply to the
        // regenerated request as well.
        return commitTask(taskCommitReqBo);
    }

    /**
     * 通过路径获取文件名
     *
     * @param url
     * @return
     */
    private String getFileName(String url){
        if(StrUtil.isNotBlank(url)){
            int attNameIndex = url.indexOf("attname=");
            if(attNameIndex != -1){
                String fileName = StrUtil.subAfter(url, "attname=", false);
                return StrUtil.subBefore(fileName, "&", false);
            }else {
                String result = StrUtil.subAfter(url, "/", true);
                return StrUtil.isNotBlank(result) ? result: url;
            }
        }
        return null;
    }

    /**
     * 获取外部访问的文件路径，目前与任务路径相同
     *
     * @param url
     * @return
     */
    private String getUrl(String url){

        // The external URL is the stored URL unchanged, so the external and inner URLs always
        // match.
        return url;
    }

    /**
     * 任务提交报文参数校验
     *
     * @param reqBo
     * @return
     */
    private String validateReqParamForCommit(FdpTaskReqBo reqBo){
        // 业务中心id
        if (StrUtil.isBlank(reqBo.getBusinessCenterId())) {
            // The checks run in a fixed order and only the first failing message is returned, so a
            // request with several problems reports just one.
            return "业务中心ID不能为空";
        }
        // 用户id
        if(ObjectUtil.isEmpty(reqBo.getUserId())){
            return "用户ID不能为空";
        }
        // 功能id和功能代码不能都为空
        if (StrUtil.isEmpty(reqBo.getFunctionCode()) &&  ObjectUtil.isEmpty(reqBo.getFunctionId())){
            // At least one of functionCode and functionId must be present; having either one is
            // enough.
            return "功能ID和功能编码不能同时为空";
        }
        // 菜单编码不能为空
        if (StrUtil.isBlank(reqBo.getMenuCode())) {
            return "菜单编码不能为空";
        }
        return null;
    }
}
