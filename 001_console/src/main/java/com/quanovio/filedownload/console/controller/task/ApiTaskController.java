/*
 * Offers the external API for download tasks, delegating commit, single and batch progress
 * queries, and interruption to TaskBusiness. Commit logs the request as JSON, then sets the
 * trigger mode to API before handing it over, so any mode sent by the caller is overwritten. Both
 * progress queries pass true as the second argument, where the page-facing detail query in
 * TaskController passes false. Interruption only starts the attempt and answers at once.
 */
package com.quanovio.filedownload.console.controller.task;

import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.console.service.business.TaskBusiness;
import com.quanovio.filedownload.core.aspect.WebLog;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.enums.TriggerModeEnum;
import com.quanovio.filedownload.core.model.task.request.TaskDefinitionReqVO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/fileDownloadPlatform/api/task")
public class ApiTaskController {

    private static final Logger log = LoggerFactory.getLogger(ApiTaskController.class);

	@Autowired
	private TaskBusiness taskBusiness;
	/**
	 * 任务提交
	 */
    @PostMapping("/commit")
    @WebLog(description ="API下载任务提交")
    public BaseResponse commitTask(@RequestBody @Validated(TaskDefinitionReqVO.Commit.class) TaskDefinitionReqVO taskCommitReqBO){
    	// The whole request body is serialised with fastjson for this log line.
    	log.info("下载任务提交接口，入参：{}", JSON.toJSONString(taskCommitReqBO));
        //触发方式
        taskCommitReqBO.setTriggerMode(TriggerModeEnum.API);
		return taskBusiness.commitTask(taskCommitReqBO);
    }


	/**
	 * 任务进度查询
	 */
    @PostMapping("/progress")
    @WebLog(description ="API下载任务进度查询")
    public BaseResponse queryTaskProgress(@RequestBody @Validated(TaskDefinitionReqVO.Progress.class) TaskDefinitionReqVO taskProgressReqBO){
        return taskBusiness.queryTaskProgress(taskProgressReqBO, true);
    }

	/**
	 * 批量任务进度查询
	 */
	@PostMapping("/progresslist")
	@WebLog(description ="API多个下载任务进度查询")
	public BaseResponse batchQueryTaskProgress(@RequestBody List<TaskDefinitionReqVO> taskProgressReqBOList){
		// The list itself carries no validation group, so its entries reach TaskBusiness without
		// the Progress checks the single query gets.
		return taskBusiness.batchQueryTaskProgress(taskProgressReqBOList, true);
	}

	/**
	 * 中断任务
	 */
	@GetMapping("/interrupt")
	@WebLog(description ="API下载任务中断")
	public BaseResponse interruptTask(@RequestParam Long taskId, @RequestParam(defaultValue = "api尝试中断") String message){
		// The outcome of the attempt is neither awaited nor checked, so the reply only says
		// interruption is under way. message falls back to the annotation's default text when
		// omitted.
		taskBusiness.tryInterrupt(taskId, message);
		return BaseResponse.success("正在尝试中断...");
	}
}
