/*
 * Accepts download-task submissions, records each task, resolves its function, service and
 * template configuration, and hands the work either to a thread pool for immediate execution or to
 * Quartz as a cron-scheduled job; it also serves paged, single and batch task queries and
 * interruption. The public commitTask validates the request, builds and inserts a TaskPO, and
 * settles the template mapping (preview template, then explicit remapping, then a leading
 * serial-number column). It then packs everything into a TaskIdentity for the private commitTask,
 * which picks the mode. Both paths pass the identity as a JSON string, so the worker receives a
 * snapshot taken at submission.
 */
package com.quanovio.filedownload.console.service.business.impl;

import com.alibaba.fastjson.JSON;
import com.github.pagehelper.Page;
import com.github.pagehelper.page.PageMethod;
import com.quanovio.filedownload.console.schedule.TaskDownloadJob;
import com.quanovio.filedownload.console.service.business.TaskBusiness;
import com.quanovio.filedownload.console.service.business.TaskMasterService;
import com.quanovio.filedownload.console.service.function.FunctionDefineService;
import com.quanovio.filedownload.console.service.service.ServiceDefineService;
import com.quanovio.filedownload.console.service.task.TaskService;
import com.quanovio.filedownload.console.service.template.TemplateService;
import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateQryService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.PageQueryResponse;
import com.quanovio.filedownload.core.dao.entity.TaskPO;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.enums.PluginFileTypeEnum;
import com.quanovio.filedownload.core.enums.TriggerModeEnum;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.business.bo.TaskIdentity;
import com.quanovio.filedownload.core.model.function.response.FunctionDefineRspVO;
import com.quanovio.filedownload.core.model.service.response.ServiceDefineRspVO;
import com.quanovio.filedownload.core.model.task.request.TaskDefinitionReqVO;
import com.quanovio.filedownload.core.model.task.request.TaskQueryReqVO;
import com.quanovio.filedownload.core.model.task.response.TaskDetailRspVO;
import com.quanovio.filedownload.core.model.temptemplate.bo.MappingDataBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryDetailReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryDetailRspBO;
import com.quanovio.filedownload.core.util.IDUtils;
import com.quanovio.plugin.file.fastdfs.FastdfsConfig;
import com.quanovio.plugin.file.oss.OssConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class TaskBusinessImpl implements TaskBusiness {

    private static final Logger log = LoggerFactory.getLogger(TaskBusinessImpl.class);

    @Autowired
    private TaskMasterService taskMasterService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private ServiceDefineService serviceDefineService;
    @Autowired
    private FunctionDefineService functionDefineService;
    @Autowired
    private TemplateService templateService;
    @Autowired
    private Scheduler scheduler;
    @Autowired
    private ExecutorService taskDownloadPool;
    @Autowired
    private IDUtils idUtils;
    @Value("${file.tmpDir}")
    private String fileTmpDir;
    @Value("${file.templateDirPath}")
    private String fileTemplateDirPath;
    @Autowired
    private OssConfig ossConfig;
    @Autowired
    private FastdfsConfig fastdfsConfig;
    @Value("${plugin.file.type}")
    private String pluginFileType;
    @Value("${fastdfs.accessUrl:}")
    private String fastdfsAccessUrl;
    @Autowired
    private TempTemplateQryService tempTemplateQryService;

    /**
     * 提交任务
     *
     * @param taskDefinitionReqVO
     * @return
     * @throws FDSException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public BaseResponse commitTask(TaskDefinitionReqVO taskDefinitionReqVO) {
        log.info("TaskDefinitionReqVO:{}", JSON.toJSONString(taskDefinitionReqVO));
        // 服务校验
        taskDefinitionReqVO.validateApiCommit();
        taskDefinitionReqVO.checkCronExpression();

        // 获取功能配置数据
        FunctionDefineRspVO functionDefineRspVO = queryFunctionDetail(taskDefinitionReqVO);
        // 注册任务
        TaskPO taskPo = functionDefineRspVO.convertToTaskPO(taskDefinitionReqVO);
        // The menu path from the request replaces the one set by convertToTaskPO only when it is
        // non-empty.
        if (!StringUtils.isEmpty(taskDefinitionReqVO.getMenuPath())) {
            taskPo.setMenuPath(taskDefinitionReqVO.getMenuPath());
        }
        // The insert runs inside the transaction, so any exception thrown later in this method,
        // including an unsupported mode or a scheduling failure, rolls it back.
        taskService.insertNewTask(taskPo);

        // 获取模板配置数据
        TemplatePO templatePo = templateService.findById(functionDefineRspVO.getTemplateId());
        // 如果选择了预览模板，那么就需要重新重新预览之前的映射关系
        if (null != taskDefinitionReqVO.getTempTemplateId() && taskDefinitionReqVO.getTempTemplateId() > 0) {
            // Only a positive temp template id applies the preview: its mapping list replaces the
            // stored mapping and its file name becomes the function name; null, zero or negative
            // skips this.
            TempTemplateQryDetailReqBO qryReqBO = new TempTemplateQryDetailReqBO();
            qryReqBO.setTemplateId(taskDefinitionReqVO.getTempTemplateId());
            TempTemplateQryDetailRspBO data = tempTemplateQryService.qryDetail(qryReqBO).getData();

            templatePo.setMapping(JSON.toJSONString(data.getMappingList()));
            functionDefineRspVO.setFunctionName(data.getFileName());
        }
        // 如果有重新映射，那么就使用新的映射
        if (!StringUtils.isEmpty(taskDefinitionReqVO.getMappingList())) {
            // Runs after the preview step, so an explicit mapping string wins over both the
            // preview and the stored template mapping.
            templatePo.setMapping(taskDefinitionReqVO.getMappingList());
        }
        // Runs last so the serial-number column is added to whichever mapping was chosen above.
        setHeadOne(templatePo);

        // 提交任务
        TaskIdentity taskIdentity = TaskIdentity.builder()
                .userId(taskDefinitionReqVO.getUserId())
                .tabCode(taskDefinitionReqVO.getTabCode())
                .taskId(taskPo.getTaskId())
                .taskName(taskPo.getTaskName())
                .fileTmpDir(fileTmpDir)
                .functionDefineRspVO(functionDefineRspVO)
                .templatePO(templatePo)
                .exportFileName(taskDefinitionReqVO.getExportFileName())
                .build();
        // For FASTDFS the path is the access URL, a colon and the tracker HTTP port, e.g. access
        // URL A with port 8080 gives "A:8080"; any other plugin type uses the OSS access URL.
        switch (PluginFileTypeEnum.codeOf(pluginFileType)) {
            case FASTDFS:
                taskIdentity.setFileTemplateDirPath(fastdfsAccessUrl + ":" + fastdfsConfig.getHttpTrackerHttpPort());
                break;
            default:
                taskIdentity.setFileTemplateDirPath(ossConfig.getAccessUrl());
                break;
        }
        commitTask(taskIdentity);

        // The response returns as soon as the task is handed off, before any download runs, for
        // both real-time and delayed tasks.
        return BaseResponse.success(taskPo);
    }

    /**
     * 任务列表分页查询
     *
     * @param taskQueryReqVO
     * @return
     */
    @Override
    public BaseResponse<PageQueryResponse> queryTaskListPageable(TaskQueryReqVO taskQueryReqVO) {
        taskQueryReqVO.confirmAuthority();

        // PageHelper applies the page to the next query run on this thread, so nothing else may
        // query between this call and queryTaskList.
        Page<Object> page = PageMethod.startPage(taskQueryReqVO.getPageNo(), taskQueryReqVO.getPageSize());

        List<TaskDetailRspVO> taskDetailRspVoS = taskService.queryTaskList(taskQueryReqVO);

        // The page object carries the totals filled in by the intercepted query.
        return PageQueryResponse.success(page, taskDetailRspVoS);
    }

    @Override
    public BaseResponse queryTaskDetail(TaskDefinitionReqVO taskDefinitionReqVO, boolean isApiQuery) {
        return BaseResponse.success(taskService.queryTask(taskDefinitionReqVO, isApiQuery));
    }

    @Override
    public BaseResponse queryTaskProgress(TaskDefinitionReqVO taskDefinitionReqVO, boolean isApiQuery) {
        // Progress and detail share the same lookup and return the same data.
        return BaseResponse.success(taskService.queryTask(taskDefinitionReqVO, isApiQuery));
    }

    /**
     * 批量查询任务进度
     */
    @Override
    public BaseResponse batchQueryTaskProgress(List<TaskDefinitionReqVO> taskDefinitionReqVOList, boolean isApiQuery) {
        List<TaskDetailRspVO> taskDetailRspVOList = new ArrayList<>();
        // An empty list yields an empty success; a request with a null taskId throws mid-loop and
        // no partial results are returned.
        for (TaskDefinitionReqVO taskProgressReqBO : taskDefinitionReqVOList) {
            Objects.requireNonNull(taskProgressReqBO.getTaskId(), "任务id[taskId]不能为空");
            taskDetailRspVOList.add(taskService.queryTask(taskProgressReqBO, isApiQuery));
        }
        return BaseResponse.success(taskDetailRspVOList);
    }

    @Override
    public void tryInterrupt(Long taskId, String message) {
        taskMasterService.tryInterrupt(taskId, message);
    }

    /**
     * 下载中心使用 提交任务
     *
     * @param taskIdentity 任务提交对象, 对喝不能为空(userId,tabCode,taskId)
     */
    private void commitTask(TaskIdentity taskIdentity) {

        // REAL_TIME returns at once after queuing the download on the pool, so failures inside the
        // download never reach this method or its transaction.
        switch (taskIdentity.selectDownloadTaskMode()) {
            case REAL_TIME://实时任务

                CompletableFuture.runAsync(() -> taskMasterService.downloadTask(JSON.toJSONString(taskIdentity)), taskDownloadPool);

                break;
            case DELAY://定时任务

                submitScheduleJob(taskIdentity);
                break;
            default:

                // Any other mode throws, which also rolls back the task inserted by the caller.
                log.error("## 匹配下载模式失败: {}", FDSResponseInfoEnum.UN_SUPPORT_ERROR.getErrorMsg());
                throw new FDSException(FDSResponseInfoEnum.UN_SUPPORT_ERROR);
        }
    }

    private void submitScheduleJob(TaskIdentity taskIdentity) {
        // Job and trigger names each get their own generated trace id, both in group "GROUP"; the
        // identity JSON is stored in the job data under key "IDENTITY".
        JobDetail jobDetail = JobBuilder.newJob(TaskDownloadJob.class)
                .withIdentity(generateNameFor("JOB-%s"), "GROUP")
                .usingJobData("IDENTITY", JSON.toJSONString(taskIdentity))
                .build();

        // The schedule uses the function definition's cron expression; Quartz throws a runtime
        // exception here if the expression cannot be parsed.
        CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(taskIdentity.getFunctionDefineRspVO().getCronExpression());
        CronTrigger cronTrigger = TriggerBuilder.newTrigger()
                .withIdentity(generateNameFor("TRIGGER-%s"), "GROUP")
                .withSchedule(scheduleBuilder)
                .build();
        try {
            scheduler.scheduleJob(jobDetail, cronTrigger);
        } catch (SchedulerException e) {
            // A SchedulerException is logged and rethrown as COMMIT_TASK_FAIL so the transaction
            // rolls back.
            log.error("## 添加调度任务失败. ex: {}", e);
            throw new FDSException(FDSResponseInfoEnum.COMMIT_TASK_FAIL);
        }

    }

    private String generateNameFor(String nameFormat) {
        // Fills the single %s with a new trace id, e.g. "JOB-%s" with id X gives "JOB-X".
        return String.format(nameFormat, idUtils.generateTraceId());
    }


    private FunctionDefineRspVO queryFunctionDetail(TaskDefinitionReqVO taskDefinitionReqVO) {
        List<Long> functionIds = taskDefinitionReqVO.getFunctionIds();
        String functionCode = taskDefinitionReqVO.getFunctionCode();
        Long functionId = null;
        // Only the first function id is used; a null or empty list leaves the id null and the
        // lookup relies on the code.
        if (!CollectionUtils.isEmpty(functionIds)) {
            functionId = functionIds.get(0);
        }
        FunctionDefineRspVO functionDefineRspVO = functionDefineService.findByIdOrCode(functionId, functionCode);

        //是api形式提交任务时，需将调用接口所需的参数追加到服务中，以便后续执行。
        ServiceDefineRspVO serviceDefineRspVO = serviceDefineService.queryServiceDetail(functionDefineRspVO.getServiceId());
        // For API-triggered tasks the request parameters are added to the service definition so
        // the later download call carries them.
        if (Objects.equals(TriggerModeEnum.API, taskDefinitionReqVO.getTriggerMode())) {
            serviceDefineRspVO.addHttpRequestParam(taskDefinitionReqVO.getRequestParam());
        }
        functionDefineRspVO.setServiceDefineRspVO(serviceDefineRspVO);
        return functionDefineRspVO;
    }


    /**
     * 设置第一行
     *
     * @param templatePO
     */
    private void setHeadOne(TemplatePO templatePO) {
        // If the first entry's head name is not "序号", prepends a "序号" column with order 1 and an
        // empty response key and shifts every existing order up by one, e.g. orders 1,2 become
        // 2,3; empty mappings, empty lists, or a "序号" first entry leave the mapping unchanged.
        List<MappingDataBO> newMapping = new ArrayList<>();
        String mapping = templatePO.getMapping();
        if (!StringUtils.isEmpty(mapping)) {
            List<MappingDataBO> mappingDataBOS = JSON.parseArray(mapping, MappingDataBO.class);
            if (!CollectionUtils.isEmpty(mappingDataBOS)) {
                MappingDataBO mappingDataBO = mappingDataBOS.get(0);
                // Only the first entry is checked, so a "序号" column elsewhere in the list still
                // gets a new one prepended.
                if (!"序号".equals(mappingDataBO.getHeadName())) {
                    MappingDataBO dataBO = new MappingDataBO();
                    dataBO.setHeadOrder(1);
                    dataBO.setHeadName("序号");
                    dataBO.setRspKey("");
                    newMapping.add(dataBO);
                    for (MappingDataBO bo : mappingDataBOS) {
                        bo.setHeadOrder(bo.getHeadOrder() + 1);
                        newMapping.add(bo);
                    }
                    templatePO.setMapping(JSON.toJSONString(newMapping));
                }
            }

        }
    }
}
