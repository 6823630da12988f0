/*
 * Provides the page-facing task endpoints for commit, paged list and detail, each delegating to
 * TaskBusiness. Commit is validated with the NonApiCommit group rather than the API's Commit
 * group, and forces the trigger mode to PAGE. Detail reuses the Progress validation group and
 * passes false to TaskBusiness, where the API progress calls pass true.
 */
package com.quanovio.filedownload.console.controller.task;

import com.quanovio.filedownload.console.service.business.TaskBusiness;
import com.quanovio.filedownload.core.aspect.WebLog;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.enums.TriggerModeEnum;
import com.quanovio.filedownload.core.model.task.request.TaskDefinitionReqVO;
import com.quanovio.filedownload.core.model.task.request.TaskQueryReqVO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/fileDownloadPlatform/task")
public class TaskController {

	@Autowired
	private TaskBusiness taskBusiness;
	/**
	 * 任务提交
	 */
    @PostMapping("/commit")
    @WebLog(description = "下载任务提交")
    public BaseResponse commitFileTask(@RequestBody @Validated(TaskDefinitionReqVO.NonApiCommit.class) TaskDefinitionReqVO taskCommitReqBO){
        //触发方式
        taskCommitReqBO.setTriggerMode(TriggerModeEnum.PAGE);
        // Overwrites any menu path the client sent, so every page submission records the PAGE
        // description.
        taskCommitReqBO.setMenuPath(TriggerModeEnum.PAGE.getDesc());
		return taskBusiness.commitTask(taskCommitReqBO);
    }
    
	/**
	 * 任务列表查询
	 */
    @PostMapping("/list")
    @WebLog(description = "下载任务列表")
    public BaseResponse queryTaskList(@RequestBody TaskQueryReqVO taskQueryReqVO){
        // The query body has no validation group, so it reaches TaskBusiness as sent.
        return taskBusiness.queryTaskListPageable(taskQueryReqVO);
    }

	/**
	 * 任务详情查询
	 */
	@PostMapping("/detail")
	@WebLog(description = "下载任务详情")
	public BaseResponse queryTaskDetail(@RequestBody @Validated(TaskDefinitionReqVO.Progress.class) TaskDefinitionReqVO taskDetailReqBO){
		return taskBusiness.queryTaskDetail(taskDetailReqBO, false);
	}


}
