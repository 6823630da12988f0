/*
 * Runs one file-export job from start to finish. A JSON task identity is parsed into a
 * DownloadTask, which picks a template strategy and lets it pre-process the request. The task then
 * either keeps the results that step produced or fans the template's partition requests out to a
 * caller-supplied thread pool. Partition results are collected in submission order and passed,
 * with the task's single TaskProgress, to the template, which produces the file and returns its
 * path. A general-template Excel file may then get its serial-number column filled in place. Steps
 * must follow execute's order, because each reads the template, partition list or result list set
 * by the step before.
 */
package com.quanovio.filedownload.core.model.business.bo;

import cn.hutool.core.io.FileUtil;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.core.common.Consts;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.dao.mapper.TemplatePOMapper;
import com.quanovio.filedownload.core.enums.TargetFileTypeEnum;
import com.quanovio.filedownload.core.enums.TaskStatusEnum;
import com.quanovio.filedownload.core.enums.TemplateTypeEnum;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.exception.TaskPreHandleException;
import com.quanovio.filedownload.core.model.business.template.AbstractTemplate;
import com.quanovio.filedownload.core.model.business.template.ComplexExcelByPageTemplate;
import com.quanovio.filedownload.core.model.business.template.ComplexExcelTemplate;
import com.quanovio.filedownload.core.model.business.template.ComplexNimbleTemplate;
import com.quanovio.filedownload.core.model.business.template.ComplexPdfTemplate;
import com.quanovio.filedownload.core.model.business.template.GeneralExcelTemplate;
import com.quanovio.filedownload.core.model.business.template.GeneralExcelTemplateByMemory;
import com.quanovio.filedownload.core.model.business.vo.FileMapping;
import com.quanovio.filedownload.core.model.temptemplate.bo.MappingDataBO;
import com.quanovio.filedownload.core.util.Profiler;
import com.quanovio.filedownload.core.util.SpringUtil;
import com.quanovio.plugin.file.FileClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * <p>描述: 下载任务</p>
 */
public final class DownloadTask {
    private static final Logger log = LoggerFactory.getLogger(DownloadTask.class);
    /**
     * 任务标识
     */
    private final TaskIdentity taskIdentity;
    /**
     * 总任务进度
     */
    private TaskProgress taskProgress;

    /**
     * 模版执行类
     */
    private AbstractTemplate template;

    /**
     * 分区任务
     */
    private List<PartitionRequest> partitionRequestList;
    /**
     * 结果任务
     */
    private List<Future<Object>> futureResults = Collections.emptyList();
    /**
     * 数据收集器。
     */
    private List<Object> resultList;
    /**
     * 文件客户端
     */
    FileClient fileClient = SpringUtil.getBean("fileClient", FileClient.class);
    /**
     * 模板Mapper
     */
    TemplatePOMapper templatePOMapper = SpringUtil.getBean("templatePOMapper", TemplatePOMapper.class);

    /**
     * The identity is parsed first because the progress record built next takes its task id and
     * file name from it. The file client and template mapper are looked up from Spring when each
     * instance is created.
     */
    public DownloadTask(String taskIdentityJson) {
        taskIdentity = JSON.parseObject(taskIdentityJson, TaskIdentity.class);
        initTaskProgress(taskIdentity);
    }

    private void initTaskProgress(TaskIdentity taskIdentity) {
        // Progress starts with a total of 0 and status ING; handlePreResult sets the real total.
        // The display name is the function name, with the tab code added in parentheses when
        // present, e.g. function "Orders" and tab "A1" give "Orders(A1)".
        taskProgress = TaskProgress.builder().taskId(taskIdentity.getTaskId())
                .total(0)
                .fileName(StringUtils.isEmpty(taskIdentity.getTabCode()) ? taskIdentity.getFunctionDefineRspVO().getFunctionName() : taskIdentity.getFunctionDefineRspVO().getFunctionName() + "(" + taskIdentity.getTabCode() + ")")
                .successTotal(new AtomicInteger(0))
                .failTotal(new AtomicInteger(0))
                .taskStatus(TaskStatusEnum.ING.getCode())
                .build();
    }

    public TaskIdentity getTaskIdentity() {
        return taskIdentity;
    }

    private AbstractTemplate getTemplate() {
        return template;
    }

    /**
     * Picks the template strategy from the template type and the target file type.
     * runningTaskCount is the number of tasks currently running, as supplied by the caller.
     */
    private void setTemplate(TemplatePO templatePo, int runningTaskCount) {
        log.info("## 当前正在执行任务数量：{}", runningTaskCount);
        switch (TemplateTypeEnum.codeOf(templatePo.getTemplateType())) {
            case GENERAL:
                // The in-memory general template is used only when fewer than two tasks are
                // running and the target is not ZIP. A count of 1 with an Excel target picks it,
                // while a count of 2, or a ZIP target, picks GeneralExcelTemplate.
                template = runningTaskCount < 2 && !templatePo.getTargetFileType().equals(TargetFileTypeEnum.ZIP.getCode())
                        ? new GeneralExcelTemplateByMemory(templatePo, taskIdentity)
                        : new GeneralExcelTemplate(templatePo, taskIdentity);
                break;
            case COMPLEX:
                // EXCEL and ZIP targets share the complex Excel template; any target type not
                // matched in this chain is rejected as unsupported.
                if (templatePo.getTargetFileType().equals(TargetFileTypeEnum.EXCEL.getCode()) || templatePo.getTargetFileType().equals(TargetFileTypeEnum.ZIP.getCode())) {
                    template = new ComplexExcelTemplate(templatePo, taskIdentity);
                } else if (templatePo.getTargetFileType().equals(TargetFileTypeEnum.PDF.getCode())) {
                    template = new ComplexPdfTemplate(templatePo, taskIdentity);
                } else if (templatePo.getTargetFileType().equals(TargetFileTypeEnum.EXCEL_COMPLEX.getCode())) {
                    //复杂模版页签分页导出
                    template = new ComplexExcelByPageTemplate(templatePo, taskIdentity);
                } else if (templatePo.getTargetFileType().equals(TargetFileTypeEnum.NIMBLE.getCode())) {
                    //敏捷导出
                    template = new ComplexNimbleTemplate(templatePo, taskIdentity);
                } else {
                    throw new FDSException(FDSResponseInfoEnum.UN_SUPPORT_ERROR);
                }
                break;
            default:
                log.error("## 模板类型错误 ...");
                throw new FDSException(FDSResponseInfoEnum.UN_SUPPORT_ERROR);
        }
    }

    private List<PartitionRequest> getPartitionRequestList() {
        return partitionRequestList;
    }

    public TaskProgress getTaskProgress() {
        return taskProgress;
    }

    private List<Object> getResultList() {
        return resultList;
    }

    private void setResultList(List<Object> resultList) {
        this.resultList = resultList;
    }

    public List<Future<Object>> getFutureResults() {
        return futureResults;
    }

    private void setFutureResults(List<Future<Object>> futureResults) {
        this.futureResults = futureResults;
    }

    /**
     * 预处理：选择模版执行类，执行模版预处理并处理预处理结果。
     */
    private void preHandle(int runningTaskCount) throws TaskPreHandleException {
        setTemplate(getTaskIdentity().getTemplatePO(), runningTaskCount);
        PreHandleResult preHandleResult;
        // Any Throwable from the template's preHandle through handlePreResult, including the
        // template download and the name check, is logged and rethrown as TaskPreHandleException
        // with only its message. A failure in setTemplate above is not wrapped.
        try {
            preHandleResult = getTemplate().preHandle();
            // 通用模板分页导出记录数超过10000时改用GeneralExcelTemplate（临时文件合并），分片改由它写入
            if (getTemplate() instanceof GeneralExcelTemplateByMemory && preHandleResult.isPartition() && 10000 < preHandleResult.getTotalRecords()) {
                template = new GeneralExcelTemplate(getTaskIdentity().getTemplatePO(), taskIdentity);
                preHandleResult.getPartitionRequestList().forEach(partition -> partition.setTemplate(template));
            }
            handlePreResult(preHandleResult);
        } catch (Throwable t) {
            log.error("预处理发生异常：{}", t.toString());
            // 预处理异常
            throw new TaskPreHandleException("预处理发生异常：" + t.getMessage());
        }
        log.info("## 预处理完成。 taskId: {}，耗时：{}ms", taskIdentity.getTaskId(), Profiler.end());
    }

    /**
     * 分区并行获取数据（获取/填充模版）, 并阻塞等待结果。
     * 注意：出现异常直接终止。
     */
    public void executePartition(ExecutorService partitionDownloadPool) throws InterruptedException, ExecutionException, TimeoutException {
        // Relies on preHandle having set the list. An empty list means pre-processing already
        // produced resultList, so nothing is submitted and those results are kept.
        List<PartitionRequest> partitionRequestList = getPartitionRequestList();
        if (partitionRequestList.isEmpty()) {
            return;
        }
        // All partitions are submitted before any is awaited, so they can run at the same time.
        // The futures are stored on the task and exposed through getFutureResults.
        List<Future<Object>> futureResults = new ArrayList<>(partitionRequestList.size());
        for (PartitionRequest partitionRequest : partitionRequestList) {
            Future<Object> future = partitionDownloadPool.submit(partitionRequest);
            futureResults.add(future);
        }
        setFutureResults(futureResults);
        // 阻塞获取
        List<Object> resultList = new ArrayList<>(partitionRequestList.size());
        // Futures are awaited in submission order, so resultList index i holds partition i's
        // result. Each get has its own 10-minute limit, so the total wait can exceed 10 minutes. A
        // timeout, failure or interrupt propagates at once, leaving resultList unset, the local
        // template file in place and the other futures running.
        int i = 0;
        for (Future<Object> future : futureResults) {
            log.info("***,分片开始：{}", i);
            resultList.add(future.get(10, TimeUnit.MINUTES));
            log.info("***,分片结束：{}", i);
            i++;
        }
        setResultList(resultList);
        // Deletes the local template copy recorded by handlePreResult, and only after every
        // partition has returned. A failed delete is logged and does not fail the task.
        if (!StringUtils.isEmpty(getTaskIdentity().getLocalTemplateFile())) {
            try {
                FileUtils.forceDelete(new File(getTaskIdentity().getLocalTemplateFile()));
            } catch (IOException e) {
                log.error("## 删除本地模板xml文件异常。ex: {}", e.getMessage());
            }
        }
        log.info("## 任务分片处理完成。 taskId: {}，总耗时：{}ms", taskIdentity.getTaskId(), Profiler.end());
    }

    /**
     * 生成文件
     */
    private String generateFile() {
        try {
            // Passes the results in partition order plus the shared progress. Any Throwable,
            // including an Error, becomes an FDSException whose message embeds the cause's
            // toString.
            return getTemplate().generateFile(getResultList(), getTaskProgress());
        } catch (Throwable t) {
            log.error("## 生成任务文件异常。e：{}", t.getMessage());
            throw new FDSException("生成文件异常：" + t);
        }
    }

    /**
     * 处理预处理结果
     */
    private void handlePreResult(PreHandleResult preHandleResult) {
        // Partitioned case: each request is given this task's single TaskProgress instance, and
        // the total record count from pre-processing becomes the progress total.
        if (preHandleResult.isPartition()) {
            List<PartitionRequest> partitionRequestList = preHandleResult.getPartitionRequestList();
            partitionRequestList.forEach(partition -> partition.setTaskProgress(taskProgress));
            this.partitionRequestList = partitionRequestList;
            taskProgress.setTotal(preHandleResult.getTotalRecords());
            //从文件服务器下载模版文件
            TemplatePO templatePo = getTaskIdentity().getTemplatePO();
            // The stored template file name is also its download location; when it is empty,
            // nothing is downloaded and no local template file is recorded.
            String downloadTemplateUrl = templatePo.getFileTemplateName();
            if (!StringUtils.isEmpty(downloadTemplateUrl)) {
                // The local copy goes under
                // fileTmpDir/businessCenterId/complexTemplatePage/taskId, a directory keyed by the
                // task id.
                String tempFileDir = String.format("%s/%s/complexTemplatePage/%d", getTaskIdentity().getFileTmpDir(), templatePo.getBusinessCenterId(), getTaskIdentity().getTaskId());
                // The local name is the last "/" segment of the stored name, e.g.
                // "tpl/10/order.xlsx" gives "order.xlsx"; a non-empty export file name replaces
                // it.
                String templateName = templatePo.getFileTemplateName().split("/")[(templatePo.getFileTemplateName().split("/").length) - 1];
                if (!StringUtils.isEmpty(getTaskIdentity().getExportFileName())) {
                    templateName = getTaskIdentity().getExportFileName();
                }
                String tempTemplateFilePath = tempFileDir + File.separator + templateName;
                // Both paths are made absolute and normalised, so the name is judged by where it
                // really resolves. For example, "../x.xlsx" lands outside the directory and is
                // rejected, as is a name such as "." that resolves to the directory itself.
                Path tempDirPath = Paths.get(tempFileDir).toAbsolutePath().normalize();
                Path tempTemplatePath = Paths.get(tempTemplateFilePath).toAbsolutePath().normalize();
                if (!tempTemplatePath.startsWith(tempDirPath) || tempTemplatePath.equals(tempDirPath)) {
                    throw new FDSException("模板文件名称不合法：" + templateName);
                }
                log.info("预处理，模板文件下载路径：{}", downloadTemplateUrl);
                // Creates the directory and any missing parents so the output stream below can
                // open the file.
                FileUtil.mkdir(tempFileDir);
                try (InputStream inputStream = fileClient.downLoadToInputStream(downloadTemplateUrl);
                     FileOutputStream fileOutputStream = new FileOutputStream(tempTemplateFilePath)
                ) {
                    // Copies the download in 1 KB chunks, writing only the bytes actually read
                    // each time.
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((-1 != (read = inputStream.read(buffer)))) {
                        fileOutputStream.write(buffer, 0, read);
                    }
                } catch (Exception e) {
                    // If the download or write fails, the code falls back to the template content
                    // stored on the row when there is any; otherwise the task fails with the
                    // download error message. The fallback rewrites the whole local file,
                    // replacing any partial bytes already written.
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(templatePo.getFileTemplateContent())) {
                        dealTemplateFile(templatePo, tempTemplateFilePath);
                    } else {
                        throw new FDSException("下载模板文件异常：" + e.getMessage());
                    }
                }
                // executePartition deletes this recorded path once all partitions have returned.
                getTaskIdentity().setLocalTemplateFile(tempTemplateFilePath);
            }
        } else {
            // Non-partitioned case: the pre-handle output itself becomes resultList, and the empty
            // partition list makes executePartition return at once.
            resultList = preHandleResult.getPreHandleResult();
            this.partitionRequestList = Collections.emptyList();
            getTaskProgress().setTotal(preHandleResult.getTotalRecords());
        }
    }

    /**
     * Alternative to executePartition: submits every partition, then appends each result's rows to
     * one Excel sheet at the general target path, waiting on the futures in submission order.
     */
    private String fetchAndAppendWrite(ExecutorService partitionDownloadPool) throws IOException {
        List<PartitionRequest> partitionRequestList = getPartitionRequestList();
        List<Future<Object>> futureResults = new ArrayList<>(partitionRequestList.size());
        for (PartitionRequest partitionRequest : partitionRequestList) {
            Future<Object> future = partitionDownloadPool.submit(partitionRequest);
            futureResults.add(future);
        }
        List<FileMapping> fileMappings = JSON.parseArray(getTaskIdentity().getTemplatePO().getMapping(), FileMapping.class);
        // Header columns come from the template mapping, sorted by headOrder. Each name is wrapped
        // in a one-element list because EasyExcel takes a header as a list of per-column title
        // lists, e.g. orders 2 and 1 with names "B" and "A" give [["A"],["B"]].
        List<List<String>> head = fileMappings.stream().sorted(Comparator.comparing(FileMapping::getHeadOrder)).map(FileMapping::getHeadName).map(Arrays::asList).collect(Collectors.toList());
        String targetFilePath = getTaskIdentity().getTargetFilePathForGeneral();
        File targetFile = new File(getTaskIdentity().getTargetFileDirForGeneral());
        if (!targetFile.exists()) {
            FileUtils.forceMkdir(targetFile);
        }
        ExcelWriter excelWriter = null;
        try {
            // The writer is finished in the finally block, so the workbook is flushed and closed
            // even when a partition fails partway through.
            excelWriter = EasyExcelFactory.write(targetFilePath).build();
            WriteSheet writeSheet = EasyExcelFactory.writerSheet("模板追加").head(head).build();
            // Removes the head future each round, so rows are appended in partition order.
            while (futureResults.size() > 0) {
                Future<Object> future = futureResults.remove(0);
                writeFutureResult(excelWriter, writeSheet, future);
            }
        } finally {
            if (excelWriter != null) {
                excelWriter.finish();
            }
        }
        log.info("## 低内存消耗：追加写。。。");
        return targetFilePath;
    }

    /**
     * 将FUTURE结果进行写入处理
     */
    private void writeFutureResult(ExcelWriter excelWriter, WriteSheet writeSheet, Future<Object> future) {
        try {
            // Each partition gets up to 5 minutes. A result of any type other than PartitionResult
            // ends the export.
            Object result = future.get(5, TimeUnit.MINUTES);
            if (result instanceof PartitionResult) {
                PartitionResult partitionResult = (PartitionResult) result;
                excelWriter.write(partitionResult.getResponse().getRows(), writeSheet);
            } else {
                throw new FDSException(FDSResponseInfoEnum.TASK_DOWNLOAD_EXCEPTION);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupt into an FDSException, so
            // callers up the stack can still see it.
            Thread.currentThread().interrupt();
            log.error("## 任务分片执行被中断。e：{}", e);
            throw new FDSException(FDSResponseInfoEnum.TASK_DOWNLOAD_EXCEPTION);
        } catch (ExecutionException | TimeoutException e) {
            log.error("## 任务分片执行异常，正在终止该任务其他线程。e：{}", e);
            throw new FDSException(FDSResponseInfoEnum.TASK_DOWNLOAD_EXCEPTION);
        }
    }

    /**
     * 线程池中执行下载，完成模版处理。
     *
     * @return 生成的文件路径。
     */
    public String execute(int runningTaskCount, ExecutorService partitionDownloadPool) throws Throwable {
        // Order matters: preHandle picks the template and fills the partition or result list,
        // executePartition fills resultList, generateFile uses both, and serial filling rewrites
        // the finished file in place.
        log.info("## 任务下载开始。 taskId: {}", taskIdentity.getTaskId());
        // 1. 预处理
        preHandle(runningTaskCount);

        // 2. 分区并行获取数据（获取/填充模版）, 并阻塞等待结果。
        executePartition(partitionDownloadPool);

        // 3. 生成文件
        String filePath = generateFile();
        if (isGenerateSerial(taskIdentity)) {
            autoFillSerialNumber(filePath);
        }
        log.info("## 任务生成文件完成。 taskId: {}，总耗时：{}ms", taskIdentity.getTaskId(), Profiler.end());
        return filePath;
    }

    /**
     * Past the type checks, the result is true only when the mapping has a column with headOrder 1
     * whose head name is "序号". An empty mapping or no order-1 column gives false, and if several
     * columns have order 1, only the first one found is checked.
     */
    private boolean isGenerateSerial(TaskIdentity taskIdentity) {
        // ZIP targets and any template type other than GENERAL never get serial numbers.
        if (taskIdentity.getTemplatePO().getTargetFileType().equals(TargetFileTypeEnum.ZIP.getCode()) || taskIdentity.getTemplatePO().getTemplateType() != TemplateTypeEnum.GENERAL.getCode()) {
            return false;
        }
        String mapping = taskIdentity.getTemplatePO().getMapping();
        if (!StringUtils.isEmpty(mapping)) {
            List<MappingDataBO> mappingDataBOS = JSON.parseArray(mapping, MappingDataBO.class);
            if (!CollectionUtils.isEmpty(mappingDataBOS)) {
                List<MappingDataBO> headOrderOneMappings = mappingDataBOS.stream().filter(bo -> bo.getHeadOrder() == 1).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(headOrderOneMappings) && "序号".equals(headOrderOneMappings.get(0).getHeadName())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 自动填充序号
     *
     * @param filePath 文件路径
     */
    public static void autoFillSerialNumber(String filePath) {
        // The whole workbook is read into memory before the output stream opens on the same path.
        // This works because try-with-resources opens resources in declaration order, and opening
        // that stream truncates the file.
        try (FileInputStream inputStream = new FileInputStream(filePath);
             XSSFWorkbook workbook = new XSSFWorkbook(inputStream);
             FileOutputStream out = new FileOutputStream(filePath)) {

            for (int sheetIndex = 0; sheetIndex < workbook.getNumberOfSheets(); sheetIndex++) {
                XSSFSheet sheet = workbook.getSheetAt(sheetIndex);

                // Row 0 is taken as the header row. The first cell whose text equals "序号" marks
                // the column, and a sheet without such a cell is skipped.
                XSSFRow headerRow = sheet.getRow(0);
                int serialNumberIndex = -1;
                for (int i = 0; i < headerRow.getLastCellNum(); i++) {
                    String headerValue = headerRow.getCell(i).getStringCellValue();
                    if (headerValue.equals("序号")) {
                        serialNumberIndex = i;
                        break;
                    }
                }

                if (serialNumberIndex == -1) {
                    log.info("在第" + (sheetIndex + 1) + "个sheet中未找到序号列！");
                    continue;
                }

                // Fills rows 1 through the last row index with their own index, e.g. a sheet whose
                // last row index is 3 gets 1, 2 and 3 below the header. createCell replaces any
                // cell already in that column.
                int rowNum = sheet.getLastRowNum();
                for (int i = 1; i <= rowNum; i++) {
                    XSSFRow row = sheet.getRow(i);
                    XSSFCell cell = row.createCell(serialNumberIndex);
                    cell.setCellValue(i);
                }
            }

            // The workbook is written once, after every sheet has been processed.
            workbook.write(out);
            log.info("序号填充完成！");

        } catch (Exception e) {
            // The output stream may already have emptied the file, so the failure ends the task.
            throw new FDSException("序号填充异常：" + e);
        }
    }

    /**
     * Fallback when the template cannot be downloaded: writes the stored content to the local path
     * as UTF-8, then uploads the same content under Consts.FILE_TEMPLATE_PATH/businessCenterId
     * with the last segment of the stored name. The returned path is saved as the template's file
     * name, which handlePreResult later uses as the download location.
     */
    private void dealTemplateFile(TemplatePO templatePo, String tempTemplateFilePath) {
        try {
            FileUtil.writeString(templatePo.getFileTemplateContent(), tempTemplateFilePath, StandardCharsets.UTF_8);
            String templateName = templatePo.getFileTemplateName();
            String fileName = templateName.substring(templateName.lastIndexOf("/") + 1);
            String path = fileClient.uploadFileByInputStream(Consts.FILE_TEMPLATE_PATH + "/" + templatePo.getBusinessCenterId(), fileName, IOUtils.toInputStream(templatePo.getFileTemplateContent(), StandardCharsets.UTF_8));
            TemplatePO updatePo = new TemplatePO();
            updatePo.setTemplateId(templatePo.getTemplateId());
            updatePo.setFileTemplateName(path);
            // The selective update writes only the non-null fields set here, so only the file
            // template name of that template id changes.
            templatePOMapper.updateByPrimaryKeySelective(updatePo);
        } catch (Exception e) {
            throw new FDSException("下载模板文件失败，处理模板内容异常：" + e.getMessage());
        }
    }
}
