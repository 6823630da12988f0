/*
 * Runs one file-download task and handles what follows. downloadTask builds a DownloadTask from
 * its JSON identity and registers it in a static pool keyed by task id, so queryProgress and
 * tryInterrupt can reach it from other threads while it runs. It then runs the task's partitions
 * on the shared executor. When the task succeeds, onSuccess uploads the file, builds an access URL
 * for the configured storage plugin, stores the success, notifies the notice center, sends an
 * optional HTTP callback and deletes the local files. When it fails, onFail removes the task from
 * the pool, stores the failure and sends the callback; the interrupt path also cancels the
 * partition futures and deletes the temporary directory.
 */
package com.quanovio.filedownload.console.service.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanovio.filedownload.common.utils.HttpUtil;
import com.quanovio.filedownload.console.service.notice.SendNoticeCenterMsgService;
import com.quanovio.filedownload.console.service.task.TaskService;
import com.quanovio.filedownload.console.service.user.UserService;
import com.quanovio.filedownload.core.common.Consts;
import com.quanovio.filedownload.core.enums.PluginFileTypeEnum;
import com.quanovio.filedownload.core.enums.TargetFileTypeEnum;
import com.quanovio.filedownload.core.enums.TaskStatusEnum;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.business.bo.DownloadTask;
import com.quanovio.filedownload.core.model.business.bo.TaskIdentity;
import com.quanovio.filedownload.core.model.business.bo.TaskProgress;
import com.quanovio.filedownload.core.model.function.response.FunctionDefineRspVO;
import com.quanovio.filedownload.core.model.notice.response.SncMsgRspVO;
import com.quanovio.filedownload.core.model.task.request.TaskDownloadRecordDataBO;
import com.quanovio.filedownload.core.model.task.request.TaskDownloadRecordListReqBO;
import com.quanovio.filedownload.core.util.Profiler;
import com.quanovio.plugin.file.FileClient;
import com.quanovio.plugin.file.fastdfs.FastdfsConfig;
import com.quanovio.plugin.file.fastdfs.FastdfsFileInfo;
import com.quanovio.plugin.file.obs.ObsConfig;
import com.quanovio.plugin.file.oss.OssConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * <p>任务下载管理</p>
 *
 */
@Service
public class TaskMasterService {
    private static final Logger log = LoggerFactory.getLogger(TaskMasterService.class);
    /**
     * Static, so every instance shares it. A task is entered when downloadTask starts and is
     * removed by onSuccess or onFail. A task id missing from the map reads as empty progress and
     * cannot be interrupted.
     */
    private static final ConcurrentHashMap<Long, DownloadTask> RUNNING_TASK_POOL = new ConcurrentHashMap<>();
    /**
     * Gives second precision. Read as a long, its digits grow as time passes, which lets
     * getFormatTime compare values numerically.
     */
    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /**
     * Holds the last timestamp handed out by getFormatTime. It starts at 0, so the first call
     * accepts whatever the clock reads.
     */
    private static AtomicLong lastIssuedTime = new AtomicLong(0);

    @Value("${plugin.file.type}")
    private String pluginFileType;

    @Value("${fastdfs.accessUrl:}")
    private String fastdfsAccessUrl;

    /**
     * Read only when the callback switch equals "1".
     */
    @Value("${download.task.callback.address:1}")
    private String callbackUrl;

    /**
     * Compared as a string against IS_CALLBACK_YES. The default "0" turns status callbacks off.
     */
    @Value("${download.task.callback.switch:0}")
    private String isCallback;

    private final String IS_CALLBACK_NO = "0";

    private final String IS_CALLBACK_YES = "1";

    @Autowired
    private OssConfig ossConfig;

    @Autowired
    private FastdfsConfig fastdfsConfig;

    @Autowired
    private ObsConfig obsConfig;

    @Autowired
    private TaskService taskService;

    @Autowired
    private SendNoticeCenterMsgService sendNoticeCenterMsgService;

    @Autowired
    private UserService userService;

    @Autowired
    private FileClient fileClient;

    /**
     * Passed to DownloadTask.execute to run the partitions of a task.
     */
    @Autowired
    private ExecutorService partitionDownloadPool;

    /**
     * 获取格式化时间，保证每次返回的值严格递增
     *
     * @return
     */

    private static String getFormatTime() {
        long currentTime;
        long lastTime;
        // Loops until the clock reading is past the last issued value and this thread wins the
        // compare-and-set, so concurrent callers never get the same string. Because precision is
        // one second, a second call within the same second spins until the clock moves on.
        do {
            currentTime = Long.parseLong(LocalDateTime.now().format(formatter));
            lastTime = lastIssuedTime.get();
        } while (currentTime <= lastTime || !lastIssuedTime.compareAndSet(lastTime, currentTime));

        return Long.toString(currentTime);
    }

    /**
     * Blocks until execute returns the local path of the finished file, then finishes the task in
     * onSuccess on this same thread.
     */
    public void downloadTask(String taskIdentityJson) {
        Profiler.begin();
        DownloadTask downloadTask = new DownloadTask(taskIdentityJson);
        // Registered before execution so progress queries and interrupts can find the task while
        // it runs. A second task with the same id replaces the first entry.
        RUNNING_TASK_POOL.put(downloadTask.getTaskIdentity().getTaskId(), downloadTask);
        String filePath;
        try {
            // The pool size counts the running tasks including this one. For example, with two
            // others already registered, 3 is passed.
            filePath = downloadTask.execute(RUNNING_TASK_POOL.size(), partitionDownloadPool);
            onSuccess(filePath, downloadTask);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error("## 任务分片执行异常，正在终止该任务其他线程。e：{}", e);
            tryInterrupt(downloadTask, e.getMessage());
            throw new FDSException("## 任务分片执行异常，正在终止该任务其他线程:" + e.getMessage());
        } catch (Throwable t) {
            log.error("任务失败。taskId:{}, ex:{}", downloadTask.getTaskIdentity().getTaskId(), t);
            onFail(downloadTask.getTaskIdentity().getTaskId(), t.getMessage());
            throw new FDSException("任务【" + downloadTask.getTaskIdentity().getTaskId() + "】失败。" + t);
        }
    }

    /**
     * Returns a new object holding only taskId, successTotal, taskStatus and total from the live
     * progress. Unknown or finished tasks get an empty TaskProgress.
     */
    public TaskProgress queryProgress(Long taskId) {
        DownloadTask downloadTask = RUNNING_TASK_POOL.get(taskId);
        if (downloadTask == null || downloadTask.getTaskProgress() == null) {
            return new TaskProgress();
        }
        TaskProgress taskProgressTmp = downloadTask.getTaskProgress();

        return TaskProgress.builder()
                .taskId(taskProgressTmp.getTaskId())
                .successTotal(taskProgressTmp.getSuccessTotal())
                .taskStatus(taskProgressTmp.getTaskStatus())
                .total(taskProgressTmp.getTotal())
                .build();
    }

    /**
     * Does nothing when the id is not in the pool, for example after the task has already
     * finished.
     */
    public void tryInterrupt(Long taskId, String message) {
        DownloadTask downloadTask = RUNNING_TASK_POOL.get(taskId);
        if (downloadTask == null) {
            return;
        }
        tryInterrupt(downloadTask, message);
    }

    /**
     * cancel(true) asks each partition's thread to stop by interruption. onFail then removes the
     * task, stores the failure and sends the callback, and the temporary directory is deleted
     * last.
     */
    private void tryInterrupt(DownloadTask downloadTask, String message) {
        Long taskId = downloadTask.getTaskIdentity().getTaskId();
        log.error("## 任务：{}，开始尝试中断。", taskId);
        List<Future<Object>> futureResults = downloadTask.getFutureResults();

        for (Future<Object> future : futureResults) {
            future.cancel(true);
        }
        onFail(taskId, message);

        String sourcePath = downloadTask.getTaskIdentity().getTempFileDirForGeneral();
        deleteTmpFileDir(sourcePath);
    }

    /**
     * forceDelete removes the directory with its contents. An IOException is only logged, so the
     * interrupt path still completes. The info line is logged even when the directory did not
     * exist.
     */
    private void deleteTmpFileDir(String sourcePath) {
        try {
            File tmpFileDir = new File(sourcePath);
            if (tmpFileDir.exists()) {
                FileUtils.forceDelete(tmpFileDir);
            }
            log.info("## 临时文件夹删除成功，path：" + sourcePath);
        } catch (IOException e) {
            log.warn("## 临时文件夹被占用，删除失败  ", e);
        }
    }

    /**
     * The stream is closed after the upload by try-with-resources. An IOException, including a
     * missing file, becomes an FDSException, which downloadTask's catch turns into a task failure.
     */
    private String uploadToFileServer(String targetFilePath, DownloadTask downloadTask) {
        try (FileInputStream fis = new FileInputStream(targetFilePath)) {
            // 上传至文件服务器
            String fileName = generateFileName(downloadTask.getTaskIdentity());
            String path = fileClient.uploadFileByInputStream(Consts.FILE_SERVICE_PATH, fileName, fis);
            return uploadFileUrl(fileName, path);
        } catch (IOException e) {
            log.error("上传文件到文件服务器异常：{}", e.getMessage());
            throw new FDSException("上传文件到文件服务器异常：" + e.getMessage());
        }
    }

    /**
     * For FASTDFS the URL joins the access URL, the tracker HTTP port, the group and the stored
     * name, plus an attname query. OBS, and any other plugin type through the default branch,
     * prefix the stored path: access URL A and path P give "A/P".
     */
    private String uploadFileUrl(String fileName, String path) {
        String url;
        switch (PluginFileTypeEnum.codeOf(pluginFileType)) {
            case FASTDFS:
                FastdfsFileInfo fileInfo = FastdfsFileInfo.toFastdfsFileInfo(path);
                String groupName = fileInfo.getGroupName();
                String fastdfsFileName = fileInfo.getFileName();
                // 附加attname参数，以便下载时能正确获取文件名称
                url = fastdfsAccessUrl + ":" + fastdfsConfig.getHttpTrackerHttpPort() + "/" + groupName + "/" + fastdfsFileName + "?attname=" + fileName;
                break;
            case OBS:
                url = obsConfig.getAccessUrl() + "/" + path;
                break;
            default:
                url = ossConfig.getAccessUrl() + "/" + path;
        }
        log.info("## 上传文件地址: {}", url);
        return url;
    }

    /**
     * The prefix is functionName, plus "(tabCode)" when one is set, plus a timestamp. For example,
     * function "Orders" with tab "A" and an Excel target gives "Orders(A)" followed by 14 digits
     * and ".xlsx". A non-empty exportFileName replaces the whole prefix, though a timestamp is
     * still drawn for it.
     */
    private String generateFileName(TaskIdentity taskIdentity) {
        String functionName = taskIdentity.getFunctionDefineRspVO().getFunctionName();
        if (!StringUtils.isEmpty(taskIdentity.getTabCode())) {
            functionName += "(" + taskIdentity.getTabCode() + ")";
        }
        String fileNamePrefix = String.format("%s%s", functionName, getFormatTime());
        if (!StringUtils.isEmpty(taskIdentity.getExportFileName())) {
            fileNamePrefix = taskIdentity.getExportFileName();
        }
        if (TargetFileTypeEnum.EXCEL.getCode().equals(taskIdentity.getTemplatePO().getTargetFileType())) {
            return fileNamePrefix + ".xlsx";
        } else if (TargetFileTypeEnum.PDF.getCode().equals(taskIdentity.getTemplatePO().getTargetFileType())) {
            return fileNamePrefix + ".pdf";
        } else if (TargetFileTypeEnum.ZIP.getCode().equals(taskIdentity.getTemplatePO().getTargetFileType())) {
            return fileNamePrefix + ".zip";
        } else if (TargetFileTypeEnum.EXCEL_COMPLEX.getCode().equals(taskIdentity.getTemplatePO().getTargetFileType())) {
            return fileNamePrefix + ".zip";
        } else if (TargetFileTypeEnum.NIMBLE.getCode().equals(taskIdentity.getTemplatePO().getTargetFileType())) {
            return fileNamePrefix + ".xlsx";
        }
        // An unmatched target type fails the upload before anything is sent.
        throw new FDSException("目标文件类型异常");
    }

    /**
     * 调用通知中心进行消息推送
     *
     * @param downloadTask
     * @param url
     * @throws FDSException
     */
    private void invokeNoticeCenter(DownloadTask downloadTask, String url) throws FDSException {
        FunctionDefineRspVO functionDefineRspVO = downloadTask.getTaskIdentity().getFunctionDefineRspVO();
        // Without configured notice ids nothing is looked up or sent.
        if (!CollectionUtils.isEmpty(functionDefineRspVO.getNoticeConfigIds())) {
            // step1：通过用户权限系统获取用户邮箱和手机号
            String mail;
            String phoneNum;
            try {
                log.info("## userId: {}", downloadTask.getTaskIdentity().getUserId());
                // The result must hold a "data" map; if it is missing, the exception is converted
                // to NOTICE_CENTER_GET_USER_INFO_ERROR, which onSuccess only logs. An absent email
                // or cellPhone just yields null.
                Map<String, Object> resultMap = userService.getUserInfo(downloadTask.getTaskIdentity().getUserId());
                log.info("## resultMap: {}", resultMap);
                mail = (String) ((Map) resultMap.get("data")).get("email");
                phoneNum = (String) ((Map) resultMap.get("data")).get("cellPhone");
                log.info("## mail: {}, phoneNum: {}", mail, phoneNum);
            } catch (Exception e) {
                log.error("## 调用权限中心，获取用户信息异常. ex: {}", e);
                throw new FDSException(FDSResponseInfoEnum.NOTICE_CENTER_GET_USER_INFO_ERROR);
            }

            // step2：调用通知中心并发送
            String jsonStr = getMsgString(downloadTask, url, functionDefineRspVO);
            for (long noticeCenterId : functionDefineRspVO.getNoticeConfigIds()) {
                SncMsgRspVO sncMsgRspVO = sendNoticeCenterMsgService.sendMsgByConfigId(noticeCenterId, jsonStr, phoneNum, mail);
                log.info("## 调用通知中心{}成功 code: {}, message: {}", noticeCenterId, sncMsgRspVO.getCode(), sncMsgRspVO.getMessage());
            }
        }
    }

    /**
     * Serialises the task id and name, business center, service name, description, address,
     * request parameters and file URL into one JSON string for the notice templates.
     */
    private String getMsgString(DownloadTask downloadTask, String url, FunctionDefineRspVO functionDefineRspVO) {
        JSONObject json = new JSONObject();
        json.put("taskId", downloadTask.getTaskIdentity().getTaskId());
        json.put("taskName", downloadTask.getTaskIdentity().getTaskName());
        json.put("businessCenterId", functionDefineRspVO.getBusinessCenterId());
        json.put("serviceName", functionDefineRspVO.getServiceDefineRspVO().getServiceName());
        json.put("serviceDesc", functionDefineRspVO.getServiceDefineRspVO().getServiceDesc());
        json.put("serviceAddress", functionDefineRspVO.getServiceDefineRspVO().getHttpConfig().getServiceAddress());
        json.put("requestParam", functionDefineRspVO.getServiceDefineRspVO().getHttpConfig().getRequestParam());
        json.put("url", url);
        return json.toJSONString();
    }

    /**
     * The order matters. Upload comes first, then removal from the pool and the success update.
     * The notice follows, then the callback; the errors of both are only logged, so neither fails
     * an already successful task nor skips the local file cleanup.
     */
    private void onSuccess(String targetFilePath, DownloadTask downloadTask) {
        // Runs before removal from the pool, so if the upload throws, the task stays registered
        // until downloadTask's catch calls onFail.
        String fileUrl = uploadToFileServer(targetFilePath, downloadTask);
        DownloadTask removedTask = RUNNING_TASK_POOL.remove(downloadTask.getTaskIdentity().getTaskId());
        // A missing entry means something else, such as an interrupt, already removed the task.
        // Throwing sends downloadTask into its failure path.
        if (removedTask == null || removedTask.getTaskProgress() == null) {
            throw new FDSException(FDSResponseInfoEnum.TASK_PROGRESS_UPDATE_EXCEPTION);
        }
        TaskProgress taskProgress = removedTask.getTaskProgress();
        taskProgress.setTaskStatus(TaskStatusEnum.SUCCESS.getCode());
        taskProgress.setFilePath(fileUrl);
        taskProgress.setCompleteTime(LocalDateTime.now());
        // The status, URL and completion time are stored before the notice and callback run, so
        // failures there cannot change the stored result.
        taskService.updateTaskProgress(taskProgress);
        log.info("## 任务下载成功。状态已更新: taskId：{}，总耗时：{}ms", downloadTask.getTaskIdentity().getTaskId(), Profiler.end());
        try {
            invokeNoticeCenter(downloadTask, fileUrl);
        } catch (Exception e) {
            log.error("## 调用通知中心失败. ex: {}", e);
        }
        if (StringUtils.isEmpty(downloadTask.getTaskIdentity().getTaskId()) || StringUtils.isEmpty(taskProgress.getTaskStatus())) {
            throw new FDSException(FDSResponseInfoEnum.TASK_CALLBACK_FAILED_EXCEPTION);
        }
        try {
            // Here a callback failure is only logged, unlike onFail, where it propagates to the
            // caller.
            taskStatusCallback(downloadTask.getTaskIdentity().getTaskId(), taskProgress.getTaskStatus());
        } catch (FDSException e) {
            log.error("## 任务状态回调失败. ex: {}", e);
        }

        try {
            // 删除下载的本地文件
            FileUtils.forceDelete(new File(targetFilePath));

            // 如果是zip文件，那么将文件解压开之后的文件文件夹也需要清空
            if (targetFilePath.endsWith(".zip")) {
                // Strips ".zip" to find the extracted folder; for example "/tmp/report.zip"
                // becomes "/tmp/report".
                String targetFilePathExtZip = targetFilePath.replace(".zip", "");

                File file = new File(targetFilePathExtZip);
                if (file.exists()) {
                    FileUtils.forceDelete(new File(targetFilePathExtZip));
                    log.info("## 本地文件已删除。 targetFilePathExtZip：{}", targetFilePathExtZip);
                }
            }

            log.info("## 本地文件已删除。 targetFilePath：{}", targetFilePath);
        } catch (IOException e) {
            log.error("## 删除文件失败。ex: {}", e.getMessage());
        }

    }

    /**
     * Reuses the live progress object when one is registered, otherwise starts an empty one, so a
     * task unknown to the pool is still stored as failed with its id and reason.
     */
    private void onFail(Long taskId, String message) {
        log.error("任务下载失败。taskId:{},message:{}", taskId, message);
        DownloadTask removedTask = RUNNING_TASK_POOL.remove(taskId);
        TaskProgress taskProgress;
        if (removedTask == null || removedTask.getTaskProgress() == null) {
            taskProgress = TaskProgress.builder().build();
        } else {
            taskProgress = removedTask.getTaskProgress();
        }
        taskProgress.setTaskId(taskId);
        taskProgress.setFailReason(message);
        taskProgress.setTaskStatus(TaskStatusEnum.FAIL.getCode());
        taskService.updateTaskProgress(taskProgress);
        log.info("任务状态已更新为：失败。");
        // Runs after the failure is stored. When callbacks are on, an HTTP error here throws out
        // of onFail to its caller.
        taskStatusCallback(taskId, TaskStatusEnum.FAIL.getCode());
    }

    /**
     * Only acts when the switch is "1". It posts a list holding a single record whose task id and
     * status are sent as strings, and any error from the post becomes
     * TASK_CALLBACK_FAILED_EXCEPTION.
     */
    private void taskStatusCallback(Long taskId, int callBackStatus) {
        if (IS_CALLBACK_YES.equals(isCallback)) {
            List<TaskDownloadRecordDataBO> taskDownloadRecordDataBOList = new ArrayList<>();
            TaskDownloadRecordDataBO taskDownloadRecordDataBO = new TaskDownloadRecordDataBO();
            taskDownloadRecordDataBO.setTaskId(String.valueOf(taskId));
            taskDownloadRecordDataBO.setTaskStatus(String.valueOf(callBackStatus));
            taskDownloadRecordDataBOList.add(taskDownloadRecordDataBO);
            TaskDownloadRecordListReqBO taskDownloadRecordListReqBO = new TaskDownloadRecordListReqBO();
            taskDownloadRecordListReqBO.setUpdateTaskBOS(taskDownloadRecordDataBOList);

            log.info("回调入参：{}", JSON.toJSONString(taskDownloadRecordListReqBO));
            String result = "";
            try {
                result = HttpUtil.doPost(callbackUrl, JSON.toJSONString(taskDownloadRecordListReqBO));
                log.info("回调返回结果：{}", result);
            } catch (Exception e) {
                log.info("错误原因：{}", e.toString());
                throw new FDSException(FDSResponseInfoEnum.TASK_CALLBACK_FAILED_EXCEPTION);
            }
        }
    }
}
