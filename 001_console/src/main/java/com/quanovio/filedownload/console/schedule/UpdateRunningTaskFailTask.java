/*
 * Every hour, asks the task service for tasks still running against a cutoff one hour back and
 * forces them to failed. All found tasks are marked failed in one batch call first. Then each task
 * in turn gets an optional status callback and has its temporary directory removed. Callbacks run
 * only when the switch property equals "1", and a callback error is logged without stopping the
 * loop.
 */
package com.quanovio.filedownload.console.schedule;

import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.common.utils.HttpUtil;
import com.quanovio.filedownload.console.service.task.TaskService;
import com.quanovio.filedownload.core.dao.entity.TaskPO;
import com.quanovio.filedownload.core.enums.TaskStatusEnum;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.task.request.TaskDownloadRecordDataBO;
import com.quanovio.filedownload.core.model.task.request.TaskDownloadRecordListReqBO;

import java.io.File;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class UpdateRunningTaskFailTask {
    private static final Logger log = LoggerFactory.getLogger(UpdateRunningTaskFailTask.class);

    @Autowired
    private TaskService taskService;
    @Value("${file.tmpDir}")
    private String fileTmpDir;

    /**
     * Only the exact string "1" turns callbacks on; the default "0" or any other value leaves them
     * off.
     */
    private final String IS_CALLBACK_YES="1";

    @Value("${download.task.callback.switch:0}")
    private String isCallback;

    @Value("${download.task.callback.address:1}")
    private String callbackUrl;

    /**
     *每小时执行(整点时刻执行)
     * 处理长时间处于运行中状态的任务
     */
    @Scheduled(cron="0 0 0/1 * * ? ")
    public void run(){
        log.info("## 定时将长时间处于进行中的任务强制置为失败 task start ...");

        // At 14:00 this gives 13:00; the query decides which task timestamp is compared with it.
        LocalDateTime lastTime = LocalDateTime.now().minus(1, ChronoUnit.HOURS);
        List<TaskPO> taskPoList = taskService.queryAlwaysRunningTask(lastTime);
        // A null or empty result ends the run here, before any update, callback or file deletion.
        if(CollectionUtils.isEmpty(taskPoList)){
            log.info("## 无长时间处于进行中的任务 ...");
            return;
        }

        // The ids are gathered so every task is marked failed in a single call before any callback
        // or cleanup, so a later callback error does not undo the status change.
        List<Long> taskIds = taskPoList.stream().map(TaskPO::getTaskId).collect(Collectors.toList());
        // 任务置为失败(添加任务信息备注)
        taskService.updateTasksFail(taskIds, "任务长时间处于进行中，系统强制置为失败[可能原因: JVM 异常退出&宕机等情况]");
        // 删除对应的临时文件目录
        taskPoList.forEach(taskPo -> {
            // 回调任务状态；一个任务回调失败不影响其余任务的回调和临时目录清理
            try {
                taskStatusCallback(taskPo.getTaskId(), TaskStatusEnum.FAIL.getCode());
            } catch (FDSException e) {
                log.error("## 任务{}状态回调失败", taskPo.getTaskId(), e);
            }
            // With fileTmpDir /data/tmp, business center 7 and task 42, the path is
            // /data/tmp/7/general/42.
            String generalTaskFileDir = String.format("%s/%s/general/%d", fileTmpDir, taskPo.getBusinessCenterId(), taskPo.getTaskId());
            File dir = new File(generalTaskFileDir);
            // The exists check keeps absent directories from logging a warning; deleteQuietly
            // removes the tree and reports failure by returning false instead of throwing.
            if(dir.exists() && !FileUtils.deleteQuietly(dir)){
                log.warn("## 临时文件夹删除失败，path：{}", generalTaskFileDir);
            }
        });

        log.info("## 定时将长时间处于进行中的任务强制置为失败 task end ...");
    }

    /**
     * Wraps the one task's id and status, both as strings, in a single-element list and posts it
     * as JSON.
     */
    private void taskStatusCallback(Long taskId, int callBackStatus) {
        // 是否开启TaskStatus回调 0-未开启 1-开启,默认不开启
        // With the switch off, this method does nothing.
        if (IS_CALLBACK_YES.equals(isCallback)) {

            //调用回调接口，传入tasId和TaskStatus
            List<TaskDownloadRecordDataBO> taskDownloadRecordDataBOList = new ArrayList<>();
            //拼接参数
            TaskDownloadRecordDataBO taskDownloadRecordDataBO = new TaskDownloadRecordDataBO();
            taskDownloadRecordDataBO.setTaskId(String.valueOf(taskId));
            taskDownloadRecordDataBO.setTaskStatus(String.valueOf(callBackStatus));
            taskDownloadRecordDataBOList.add(taskDownloadRecordDataBO);

            TaskDownloadRecordListReqBO taskDownloadRecordListReqBO = new TaskDownloadRecordListReqBO();
            taskDownloadRecordListReqBO.setUpdateTaskBOS(taskDownloadRecordDataBOList);
            log.info("回调入参：{}", JSON.toJSONString(taskDownloadRecordListReqBO));
            // The result is only logged, so the reply body has no effect on the task.
            String result = "";
            try {
                result = HttpUtil.doPost(callbackUrl, JSON.toJSONString(taskDownloadRecordListReqBO));
                log.info("回调返回结果：{}", result);
            } catch (Exception e) {
                // Only e.toString() is logged, at info level, and the new FDSException carries no
                // cause, so this line is the only record of the original error.
                log.info("错误原因：{}", e.toString());
                // Any POST failure becomes an FDSException; run logs it per task and goes on with
                // the next one.
                throw new FDSException(FDSResponseInfoEnum.TASK_CALLBACK_FAILED_EXCEPTION);
            }
        }
    }

}
