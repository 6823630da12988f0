/*
 * Runs one invoice-for-order export synchronously within the request. commitTask resolves the
 * function definition and its data service, loads the template, records a task, calls the data
 * service over HTTP, fills a FreeMarker XML template with the response, converts that XML to
 * .xlsx, uploads it and marks the task successful. The steps must run in that order because the
 * TaskIdentity built after the insert carries the function, template and task id that every later
 * step reads. Local files under file.tmpDir are deleted after conversion and after upload.
 * Profiler.begin in commitTask pairs with Profiler.end in generateFile's success log.
 */
package com.quanovio.filedownload.console.service.custom.impl;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanovio.filedownload.common.utils.HttpUtil;
import com.quanovio.filedownload.console.service.custom.FdpFscInvoiceForOrderExportService;
import com.quanovio.filedownload.console.service.custom.bo.DycProFscQryInvoiceForOrderExcelExportDetailRspBO;
import com.quanovio.filedownload.console.service.function.FunctionDefineService;
import com.quanovio.filedownload.console.service.service.ServiceDefineService;
import com.quanovio.filedownload.console.service.task.TaskService;
import com.quanovio.filedownload.console.service.template.TemplateService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.Consts;
import com.quanovio.filedownload.core.dao.entity.TaskPO;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.enums.PluginFileTypeEnum;
import com.quanovio.filedownload.core.enums.TargetFileTypeEnum;
import com.quanovio.filedownload.core.enums.TaskStatusEnum;
import com.quanovio.filedownload.core.enums.TriggerModeEnum;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.TaskPreHandleException;
import com.quanovio.filedownload.core.model.business.bo.TaskIdentity;
import com.quanovio.filedownload.core.model.business.bo.TaskProgress;
import com.quanovio.filedownload.core.model.business.vo.NormalResponse;
import com.quanovio.filedownload.core.model.function.response.FunctionDefineRspVO;
import com.quanovio.filedownload.core.model.service.response.ServiceDefineRspVO;
import com.quanovio.filedownload.core.model.task.request.TaskDefinitionReqVO;
import com.quanovio.filedownload.core.model.task.response.FdpTaskProgressInfoBo;
import com.quanovio.filedownload.core.util.FileTypeConverter;
import com.quanovio.filedownload.core.util.Profiler;
import com.quanovio.plugin.base.exception.ZTBusinessException;
import com.quanovio.plugin.file.FileClient;
import com.quanovio.plugin.file.fastdfs.FastdfsConfig;
import com.quanovio.plugin.file.fastdfs.FastdfsFileInfo;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 * @Description: 关联订单的发票导出，用FreeMarker模板来生成文件
 */
@Service
public class FdpFscInvoiceForOrderExportServiceImpl implements FdpFscInvoiceForOrderExportService {

    private static final Logger log = LoggerFactory.getLogger(FdpFscInvoiceForOrderExportServiceImpl.class);

    /**
     * Produces a 14-digit second-precision value that getFormatTime parses as a long, so later
     * seconds always compare greater.
     */
    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /**
     * Static, so it is shared by every instance and thread; it holds the last time value handed
     * out for a file name, starting at 0.
     */
    private static AtomicLong lastIssuedTime = new AtomicLong(0L);

    /**
     * Host part of FastDFS download URLs; empty by default.
     */
    @Value("${fastdfs.accessUrl:}")
    private String fastdfsAccessUrl;
    @Value("${plugin.file.type}")
    private String pluginFileType;
    @Value("${file.tmpDir}")
    private String fileTmpDir;
    /**
     * Only forwarded into TaskIdentity here; this class always writes a single .xlsx file.
     */
    @Value("${complex.merge.multi:false}")
    private boolean multiSheetMode;
    /**
     * Compared with Consts.NEED_PREFIX in uploadFileUrl to decide whether the stored path is
     * turned into a full access URL.
     */
    @Value("${file.access.need.prefix:1}")
    private Integer needPrefix;
    /**
     * Prefix joined to the stored path when the file plugin is MINIO.
     */
    @Value("${file.access.url:}")
    private String fileAccessUrl;
    @Autowired
    private FastdfsConfig fastdfsConfig;
    private final FunctionDefineService functionDefineService;
    private final TemplateService templateService;
    private final ServiceDefineService serviceDefineService;
    private final TaskService taskService;
    private final FileClient fileClient;


    public FdpFscInvoiceForOrderExportServiceImpl(FunctionDefineService functionDefineService, TemplateService templateService, TaskService taskService,
                                                  FileClient fileClient, ServiceDefineService serviceDefineService) {
        this.functionDefineService = functionDefineService;
        this.templateService = templateService;
        this.taskService = taskService;
        this.fileClient = fileClient;
        this.serviceDefineService = serviceDefineService;
    }

    /**
     * 关联订单的发票信息的生成文件
     *
     * @param reqVo 入参
     */
    @Override
    public BaseResponse commitTask(TaskDefinitionReqVO reqVo) {
        // Started before validation; it is ended only on generateFile's success path, so failed
        // runs never log an elapsed time.
        Profiler.begin();

        // Checked before any lookup or insert, so a blank code leaves no task record behind.
        if (StrUtil.isBlank(reqVo.getFunctionCode())) {
            log.error("functionCode is null");
            return BaseResponse.fail("functionCode is null");
        }
        // step 1. 查询功能信息
        FunctionDefineRspVO functionDefineRspVO = queryFunctionDetail(reqVo);

        // step 2. 查询模板信息
        TemplatePO templatePo = templateService.findById(functionDefineRspVO.getTemplateId());

        // step 3. 生成并添加任务
        reqVo.setTargetFileType(templatePo.getTargetFileType());
        TaskPO taskPo = functionDefineRspVO.convertToTaskPO(reqVo);
        // The menu fields are copied only when menuPath is present; menuCode is then copied even
        // if it is empty.
        if (!StringUtils.isEmpty(reqVo.getMenuPath())) {
            taskPo.setMenuPath(reqVo.getMenuPath());
            taskPo.setMenuCode(reqVo.getMenuCode());
        }
        // The task is inserted before the data call, so every later failure path returns with this
        // record still in its initial state.
        taskService.insertNewTask(taskPo);

        // step 4. 构建TaskIdentity，传递任务执行过程中的所有信息
        TaskIdentity taskIdentity = TaskIdentity.builder().userId(reqVo.getUserId())
                .taskId(taskPo.getTaskId())
                .taskName(taskPo.getTaskName())
                .fileTmpDir(this.fileTmpDir)
                .functionDefineRspVO(functionDefineRspVO)
                .templatePO(templatePo)
                .exportFileName(reqVo.getExportFileName())
                .multiSheetMode(multiSheetMode)
                .build();
        // All failures from the HTTP call, JSON parsing or a non-"0" response code end up in the
        // catch below as one generic fail response.
        JSONObject preHandleObj;
        try {
            preHandleObj = callService(taskIdentity);
        } catch (Exception e) {
            log.error("调用服务异常：{}", e);
            return BaseResponse.fail("导出失败，请联系后台管理员处理：调用数据服务异常。");
        }
        // Reached when the service answered code "0" but carried no data object.
        if (ObjectUtil.isNull(preHandleObj)) {
            log.error("## 预处理结果为空");
            return BaseResponse.fail("导出失败，请联系后台管理员处理：预处理结果为空。");
        }
        String filePath;
        try {
            filePath = generateFile(taskIdentity, preHandleObj);
        } catch (Exception e) {
            log.error("## 文件生成异常：{}", e);
            return BaseResponse.fail("导出失败，请联系后台管理员处理：文件生成异常。");
        }
        // 任务记录置为成功，否则它一直处于进行中，并被定时任务强制置为失败
        taskService.updateTaskProgress(TaskProgress.builder().taskId(taskIdentity.getTaskId()).taskStatus(TaskStatusEnum.SUCCESS.getCode())
                .filePath(filePath).completeTime(LocalDateTime.now()).build());
        // innerUrl and url both receive the same uploaded path; completeTime is read again, so it
        // can differ slightly from the stored value.
        FdpTaskProgressInfoBo taskProgressInfo = new FdpTaskProgressInfoBo();
        taskProgressInfo.setTaskId(taskIdentity.getTaskId());
        taskProgressInfo.setTaskName(taskIdentity.getTaskName());
        taskProgressInfo.setTaskStatus(TaskStatusEnum.SUCCESS.getCode());
        taskProgressInfo.setInnerUrl(filePath);
        taskProgressInfo.setUrl(filePath);
        taskProgressInfo.setCompleteTime(LocalDateTime.now());
        // 返回结果
        return BaseResponse.success(taskProgressInfo);
    }

    /**
     * 生成目标文件，返回目标文件服务器地址
     *
     * @param taskIdentity 任务参数
     * @return 返回目标文件服务器地址
     */
    private String generateFile(TaskIdentity taskIdentity, JSONObject preHandleObj) {
        //service接口的返回数据
        DycProFscQryInvoiceForOrderExcelExportDetailRspBO dataRspBo = JSON.parseObject(preHandleObj.toJSONString(), DycProFscQryInvoiceForOrderExcelExportDetailRspBO.class);
        // These three keys are the variable names read by fscimportinvoicetemplate.ftl; the
        // capacity of 3 matches the three entries.
        Map<String, Object> data = new HashMap<>(3);
        data.put("fscOrderInfo", dataRspBo.getFscOrderInfo());
        data.put("fscOrderInvoiceInfo", dataRspBo.getFscOrderInvoiceInfo());
        data.put("fscOrderItemInfoList", dataRspBo.getFscOrderItemInfoList());

        String businessCenterId = taskIdentity.getTemplatePO().getBusinessCenterId();
        // 复杂模板, 本地临时文件目录: file.tmpDir/businessCenterId/complex
        String tempFileDir = String.format("%s/%s/complex", taskIdentity.getFileTmpDir(), businessCenterId);
        // forceMkdir also creates missing parent directories; any failure is turned into
        // FDSException and stops the export.
        File targetFileParent = new File(tempFileDir );
        if (!targetFileParent.exists()) {
            try {
                FileUtils.forceMkdir(targetFileParent);
            } catch (Exception e) {
                log.error("## 创建目标文件夹失败: {}", tempFileDir);
                throw new FDSException("创建文件夹失败: " + e.getMessage());
            }

        }
        // 通过FreeMarker解析生成的xml存放路径
        String tempFilePath = tempFileDir + File.separator + taskIdentity.getTaskId() + "_temp" + ".ftl";
        log.info("通过FreeMarker解析生成的xml存放路径为：{}", tempFilePath);

        // 目标文件文件路径
        String targetFilePath = tempFileDir + File.separator + taskIdentity.getTaskId() + ".xlsx";
        log.info("目标文件文件路径：{}", targetFilePath);

        // The template is filled and converted inside this block; any exception from loading,
        // rendering or conversion becomes an FDSException carrying its message.
        try (FileWriter fw = new FileWriter(tempFilePath)) {
            // 将字符输出流封装成FreeMarker框架处理Writer
            // 这个writer的内容就是模板文件解析后的内容, 将这个内容进行写入
            Configuration configuration = new Configuration(Configuration.VERSION_2_3_28);
            // A new Configuration is built on each call, and the template is resolved from the
            // /templates folder on the classpath.
            configuration.setClassForTemplateLoading(this.getClass(), "/templates");

            Template template = configuration.getTemplate("fscimportinvoicetemplate.ftl", StandardCharsets.UTF_8.toString());

            // 数据填充进模板, 生成xml数据, 写入到临时文件目录
            template.process(data, fw);
            // Excel xml转excel
            FileTypeConverter.xmlToExcel(tempFilePath, targetFilePath);

        } catch (Exception e) {
            log.error("生成个性化模板文件异常。ex: {}", e.getMessage());
            throw new FDSException("生成个性化模板文件异常: " + e.getMessage());
        } finally {
            // Runs whether or not rendering succeeded, so the intermediate XML never outlives the
            // call; deletion errors are only logged.
            deleteTempFile(tempFilePath);
        }

        // 上传文件到文件服务器
        String path;
        try {
            // Upload errors are rethrown as ZTBusinessException rather than FDSException;
            // commitTask catches both alike.
            path = uploadToFileServer(targetFilePath, taskIdentity);
        } catch (Exception e) {
            log.error("上传文件异常。ex: {}", e.getMessage());
            throw new ZTBusinessException("上传文件异常: " + e.getMessage());

        }
        log.info("## 任务下载成功。状态已更新: taskId：{}，总耗时：{}ms", taskIdentity.getTaskId(), Profiler.end());
        return path;
    }

    /**
     * forceDelete throws when the file is absent, for example if the writer failed before creating
     * it; this is logged and not propagated.
     */
    private void deleteTempFile(String tempFilePath) {
        try {
            FileUtils.forceDelete(new File(tempFilePath));
            log.info("## 本地临时xml文件已删除。 tempFilePath：{}", tempFilePath);
        } catch (IOException e) {
            log.error("## 删除本地临时xml文件异常。ex: {}", e);
        }
    }

    /**
     * Streams the converted .xlsx to the file service under the generated name, URL-decodes the
     * returned path and maps it to an access URL. The finally block removes the local .xlsx on
     * success and on failure.
     */
    private String uploadToFileServer(String targetFilePath, TaskIdentity taskIdentity) {
        try (FileInputStream fis = new FileInputStream(targetFilePath)) {
            // 指定文件名称保存
            String fileName = generateFileName(taskIdentity);
            // 上传文件到文件服务
            String path = fileClient.uploadFileByInputStream(Consts.FILE_SERVICE_PATH, fileName, fis);
            // 解码完成路径
            path = URLDecoder.decode(path, Consts.UTF_8);
            return uploadFileUrl(fileName ,path);
        } catch (IOException e) {
            log.error("上传文件到文件服务器异常：{}", e.getMessage());
            throw new FDSException("上传文件到文件服务器异常：" + e.getMessage());
        } finally {
            try {
                FileUtils.forceDelete(new File(targetFilePath));
                log.info("## 本地文件已删除。 targetFilePath：{}", targetFilePath);
            } catch (Exception e) {
                log.error("## 删除本地文件异常。ex: {}", e.getMessage());
            }
        }
    }

    /**
     * <b>生成文件名称,FormatTime</b>
     *
     * @param taskIdentity 任务参数
     * @return 文件名称
     */
    private String generateFileName(TaskIdentity taskIdentity) {

        // The name is the function name, then "(tabCode)" when a tab code is set, then the time
        // value, e.g. Invoices(T1) followed by 14 digits. A non-empty exportFileName replaces that
        // whole prefix, timestamp included, so repeated exports under one export name get the same
        // file name. The extension follows the template's target type, and an unmatched type
        // throws.
        String functionName = taskIdentity.getFunctionDefineRspVO().getFunctionName();
        if (!StringUtils.isEmpty(taskIdentity.getTabCode())) {
            // 带了自定义页签编码时候
            functionName = functionName + "(" + taskIdentity.getTabCode() + ")";
        }
        String fileNamePrefix = String.format("%s%s", functionName, getFormatTime());
        // 如果指定了导出文件名则使用导出文件名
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
        throw new FDSException("目标文件类型异常");
    }

    /**
     * Loops until the current second is later than the last issued value and this thread wins the
     * compare-and-set. So each second yields at most one value across all threads. If
     * lastIssuedTime holds X and a second call arrives in that same second, it busy-waits until
     * the clock reads X+1. A losing compare-and-set also retries.
     */
    private static String getFormatTime() {
        long currentTime;
        long lastTime;
        do {
            // 查询当前时间戳
            currentTime = Long.parseLong(LocalDateTime.now().format(formatter));
            // 查询上次使用的时间戳
            lastTime = lastIssuedTime.get();
            // 两个时间对比
        } while (currentTime <= lastTime || !lastIssuedTime.compareAndSet(lastTime, currentTime));
        return Long.toString(currentTime);
    }


    /**
     * 调用外部服务
     */
    private JSONObject callService(TaskIdentity taskIdentity) throws Exception {
        // step 1. 获取调用数据服务信息
        String url = taskIdentity.getServiceUrl();
        // Both values come from TaskIdentity, which holds the function definition and the service
        // detail attached to it in queryFunctionDetail.
        JSONObject requestParam = taskIdentity.getServiceRequestParam();
        // step 2. 通过http调用数据服务
        log.info("调用接口：{}，入参：{}", url, requestParam);
        // Escapes XML special characters across the raw body before parsing, so string values
        // reach the XML template already escaped; "&" goes first so the entities added by the
        // later replacements are not escaped twice, e.g. A&B<1 becomes A&amp;B&lt;1.
        String body = HttpUtil.doPost(url, requestParam.toJSONString());
        log.info("调用接口：{}，返回结果：{}", url, body);

        // 转义字符
        body = body.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        NormalResponse response;
        try {
            response = JSONObject.parseObject(body, NormalResponse.class);
        } catch (Exception e) {
            log.error("接口返回数据格式异常：{}", e.getMessage());
            e.printStackTrace();
            throw new TaskPreHandleException("接口返回数据格式异常，出参如下：" + body);
        }
        // Only the exact string "0" counts as success; a missing code also fails and the whole
        // body is put in the exception.
        if (!"0".equals(response.getCode())) {
            log.error("接口调用失败：{}", response.getMessage());
            throw new TaskPreHandleException("接口调用失败：" + body);
        }
        return response.getData();
    }

    /**
     * When functionIds is non-empty only its first id is passed, together with the code, and any
     * other ids are ignored. For the API trigger mode, the caller's request parameters are added
     * to the service definition before it is attached to the function.
     */
    private FunctionDefineRspVO queryFunctionDetail(TaskDefinitionReqVO taskDefinitionReqVO) {
        List<Long> functionIds = taskDefinitionReqVO.getFunctionIds();
        String functionCode = taskDefinitionReqVO.getFunctionCode();
        Long functionId = null;
        if (!CollectionUtils.isEmpty(functionIds)) {
            functionId = functionIds.get(0);
        }
        FunctionDefineRspVO functionDefineRspVO = functionDefineService.findByIdOrCode(functionId, functionCode);

        ServiceDefineRspVO serviceDefineRspVO = serviceDefineService.queryServiceDetail(functionDefineRspVO.getServiceId());
        if (Objects.equals(TriggerModeEnum.API, taskDefinitionReqVO.getTriggerMode())) {
            serviceDefineRspVO.addHttpRequestParam(taskDefinitionReqVO.getRequestParam());
        }
        functionDefineRspVO.setServiceDefineRspVO(serviceDefineRspVO);
        return functionDefineRspVO;
    }

    /**
     * 功能描述: 处理路径
     *
     * @Param: [fileName, path]
     * @Return: java.lang.String
     */
    private String uploadFileUrl(String fileName, String path) {
        // With prefixing on, FASTDFS builds accessUrl:port/group/file with an attname query
        // holding the generated file name, so the download carries that name. MINIO prepends
        // fileAccessUrl, and any other plugin type keeps the decoded path. With prefixing off, the
        // path only gains a leading slash if it lacks one, e.g. a/b.xlsx becomes /a/b.xlsx.
        String url = path;
        if (Consts.NEED_PREFIX.equals(needPrefix)) {
            // 处理路径
            switch (PluginFileTypeEnum.codeOf(pluginFileType)) {
                case FASTDFS:
                    // 组装成请求路径
                    FastdfsFileInfo fileInfo = FastdfsFileInfo.toFastdfsFileInfo(path);
                    String groupName = fileInfo.getGroupName();
                    String fastdfsFileName = fileInfo.getFileName();
                    url = fastdfsAccessUrl + ":" + fastdfsConfig.getHttpTrackerHttpPort() + "/" + groupName + "/" + fastdfsFileName + "?attname=" + fileName;
                    break;
                case MINIO:
                    //组装成请求路径
                    url = fileAccessUrl + "/" + url;
                    break;
                default:
            }
        } else {
            url = StrUtil.addPrefixIfNot(path, "/");
        }
        log.info("## 上传文件地址: {}", url);
        return url;
    }
}
