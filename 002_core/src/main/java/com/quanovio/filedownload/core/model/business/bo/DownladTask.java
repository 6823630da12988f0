/*
 * Runs one file-download task from start to finish. The constructor parses a JSON task identity
 * and starts a progress record with status ING. execute then picks a template from the template
 * type, the target file type and the number of running tasks. The template's preHandle either
 * returns the data directly or splits the work into PartitionRequests, which run on the supplied
 * pool, and the template writes the collected results to a file. Every partition request updates
 * the same progress object. For GENERAL non-ZIP templates whose mapping puts "序号" at head order 1,
 * the finished Excel file is reopened and its serial-number column is filled.
 */
package com.quanovio.filedownload.core.model.business.bo;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * @Description 下载任务
 */
public final class DownladTask {
    private static final Logger log = LoggerFactory.getLogger(DownladTask.class);

    /**
     * 任务标识
     */
    private final TaskIdentity taskIdentity;
    /**
     * 进展
     */
    private TaskProgress taskProgress;

    /**
     * 模板
     */
    private AbstractTemplate template;

    /**
     * 分片请求
     */
    private List<PartitionRequest> partitionRequestList;

    /**
     * 任务结果
     */
    private List<Future<Object>> futureResults = Collections.emptyList();
    /**
    * 总数据结果
    */
    private List<Object> resultList;

    /**
     * Builds the task from its serialized identity; the identity must carry a function definition,
     * because initTaskProgress reads the function name from it.
     */
    public DownladTask(String taskIdentityJson) {
        this.taskIdentity = JSON.parseObject(taskIdentityJson, TaskIdentity.class);
        initTaskProgress(this.taskIdentity);
    }

    private void initTaskProgress(TaskIdentity taskIdentity) {
        // Starts with a zero total, zero success and fail counters, and status ING. The file name
        // is the function name, with the tab code added in parentheses when there is one: function
        // "Orders" and tab code "A" give "Orders(A)". handlePreResult sets the total later.
        this.taskProgress = TaskProgress.builder()
                .taskId(taskIdentity.getTaskId())
                .total(0)
                .fileName((StringUtils.isEmpty(taskIdentity.getTabCode()) ? taskIdentity.getFunctionDefineRspVO().getFunctionName() : taskIdentity.getFunctionDefineRspVO().getFunctionName()+"("+taskIdentity.getTabCode()+")"))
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

    private void setTemplate(TemplatePO templatePo,int runningTaskCount) {
        log.info("## 当前正在执行任务数量：{}", runningTaskCount);
        switch (TemplateTypeEnum.codeOf(templatePo.getTemplateType())) {

            // The in-memory variant is used only when fewer than two tasks are running and the
            // target is not ZIP: runningTaskCount 1 with an EXCEL target gives
            // GeneralExcelTemplateByMemory, while 2 running tasks or a ZIP target give
            // GeneralExcelTemplate.
            case GENERAL:
                // 在运行任务不足2个且非zip的前提下，所有分片模板资料丢到内存中,减少导出的过程
                template = ((runningTaskCount >= 2 || templatePo.getTargetFileType().equals(TargetFileTypeEnum.ZIP.getCode())) ? new GeneralExcelTemplate(templatePo, this.taskIdentity)
                        : new GeneralExcelTemplateByMemory(templatePo, this.taskIdentity));
                break;
            case COMPLEX:
                // EXCEL and ZIP targets share ComplexExcelTemplate; PDF, EXCEL_COMPLEX and NIMBLE
                // each get their own template, and any other target file type is rejected as
                // unsupported.
                if (templatePo.getTargetFileType().equals(TargetFileTypeEnum.EXCEL.getCode()) ||
                    templatePo.getTargetFileType().equals(TargetFileTypeEnum.ZIP.getCode())) {
                    this.template = new ComplexExcelTemplate(templatePo, this.taskIdentity);
                } else if (templatePo.getTargetFileType().equals(TargetFileTypeEnum.PDF.getCode())) {
                    this.template = new ComplexPdfTemplate(templatePo, this.taskIdentity);
                } else if (templatePo.getTargetFileType().equals(TargetFileTypeEnum.EXCEL_COMPLEX.getCode())) {
                    this.template = new ComplexExcelByPageTemplate(templatePo, this.taskIdentity);
                } else if (templatePo.getTargetFileType().equals(TargetFileTypeEnum.NIMBLE.getCode())) {
                    this.template = new ComplexNimbleTemplate(templatePo, this.taskIdentity);
                } else {
                    throw new FDSException(FDSResponseInfoEnum.UN_SUPPORT_ERROR);
                }
                break;
            // Template types other than GENERAL and COMPLEX end the task with an unsupported
            // error.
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
     * @Description  预处理，当前是子类自定义实现
     *
     * @param runningTaskCount
     */
    private void preHandle(int runningTaskCount) throws TaskPreHandleException {
        // The template is chosen outside the try, so an unsupported type surfaces as FDSException
        // and not as TaskPreHandleException.
        setTemplate(getTaskIdentity().getTemplatePO(),runningTaskCount);
        // Any failure in the template's preHandle, or in storing its result, becomes a
        // TaskPreHandleException that carries only the message text.
        try {
            handlePreResult(getTemplate().preHandle());
        } catch (Throwable t) {
            log.error("预处理发生异常：{}", t.toString());
            throw new TaskPreHandleException("预处理发生异常：" + t.getMessage());
        }
        log.info("## 预处理完成。 taskId: {}，耗时：{}ms", taskIdentity.getTaskId(), Profiler.end());
    }


    /**
     * Runs the partitions that preHandle produced and stores their results in submission order, so
     * result i belongs to partition i; it must run after preHandle, which sets the partition list.
     */
    public void executePartition(ExecutorService partitionDownloadPool) throws InterruptedException, ExecutionException, TimeoutException {
        List<PartitionRequest> partitionRequestList = getPartitionRequestList();
        // 分片任务提交和结果收集
        if (partitionRequestList.isEmpty()) {
            // An empty list means preHandle already returned the data, so resultList keeps what
            // handlePreResult stored.
            return;
        }

        // 提交到线程池
        List<Future<Object>> futureResults = new ArrayList<Future<Object>>(partitionRequestList.size());
        // Every partition is submitted before any result is awaited, so they can run in parallel
        // up to the pool's capacity.
        for (PartitionRequest partitionRequest : partitionRequestList) {
            Future<Object> future = partitionDownloadPool.submit(partitionRequest);
            futureResults.add(future);
        }
        // The futures are stored before the wait, so getFutureResults returns them while this
        // method is still blocked.
        setFutureResults(futureResults);

        // 收集任务结果
        List<Object> resultList = new ArrayList<Object>(partitionRequestList.size());
        for (Future<Object> future : futureResults) {
            // Each get waits up to ten minutes of its own, so the total wait can be longer than
            // ten minutes; a timeout, an interruption or a failed partition is thrown out of the
            // method before setResultList is reached.
            resultList.add(future.get(10, TimeUnit.MINUTES));
        }
        setResultList(resultList);

        log.info("## 任务分片处理完成。 taskId: {}，总耗时：{}ms", taskIdentity.getTaskId(), Profiler.end());
    }

    /**
     * @Description 返回文件生成地址
     *
     * @return
     */
    private String generateFile() {
        try {
            // Passes the collected results and the shared progress to the template, which returns
            // the path of the written file; any Throwable is rethrown as FDSException with the
            // cause's text.
            return getTemplate().generateFile(getResultList(),getTaskProgress());
        } catch (Throwable t) {
            log.error("## 生成任务文件异常。e：{}", t.getMessage());
            throw new FDSException("生成文件异常：" + t);
        }
    }

    private void handlePreResult(PreHandleResult preHandleResult) {
        if (preHandleResult.isPartition()) {
            List<PartitionRequest> partitionRequestList = preHandleResult.getPartitionRequestList();
            // Every partition gets the same progress object, so their success and fail counters
            // add up in the one place that getTaskProgress exposes.
            partitionRequestList.forEach(partition -> partition.setTaskProgress(taskProgress));
            this.partitionRequestList = partitionRequestList;
            taskProgress.setTotal(preHandleResult.getTotalRecords());
        } else {
            // Without partitioning the data comes back whole; the empty partition list makes
            // executePartition return at once, and generateFile uses this list directly.
            this.resultList = preHandleResult.getPreHandleResult();
            this.partitionRequestList = Collections.emptyList();
            getTaskProgress().setTotal(preHandleResult.getTotalRecords());
        }
    }

    private String fetchAndAppendWrite(ExecutorService partitionDownloadPool) throws IOException {
        List<PartitionRequest> partitionRequestList = getPartitionRequestList();
        // 提交到线程池
        List<Future<Object>> futureResults = new ArrayList<>(partitionRequestList.size());
        for (PartitionRequest partitionRequest : partitionRequestList) {
            Future<Object> future = partitionDownloadPool.submit(partitionRequest);
            futureResults.add(future);
        }

        // header设置
        List<FileMapping> fileMappings = JSON.parseArray(getTaskIdentity().getTemplatePO().getMapping(), FileMapping.class);
        List<List<String>> head = fileMappings.stream()
                .sorted(Comparator.comparing(FileMapping::getHeadOrder))
                .map(FileMapping::getHeadName)
                .map(headName -> Arrays.asList(headName))
                .collect(Collectors.toList());

        String targetFilePath = getTaskIdentity().getTargetFilePathForGeneral();
        File targetFile = new File(getTaskIdentity().getTargetFileDirForGeneral());
        if (!targetFile.exists()) {
            FileUtils.forceMkdir(targetFile);
        }
        ExcelWriter excelWriter = null;
        try {
            excelWriter = EasyExcelFactory.write(targetFilePath).build();
            WriteSheet writeSheet = EasyExcelFactory.writerSheet("模板追加").head(head).build();
            // 每次获取一个分片进行写入
            while (futureResults.size() > 0) {
                Future<Object> future = futureResults.remove(0);
                writeFutureResult(excelWriter,writeSheet,future);
            }
        } finally {
            if (excelWriter != null) {
                excelWriter.finish();
            }
        }
        log.info("## 低内存消耗：追加写。。。");
        return targetFilePath;
    }

    private void writeFutureResult(ExcelWriter excelWriter, WriteSheet writeSheet , Future<Object> future) {
        try {
            Object result = future.get(5, TimeUnit.MINUTES);
            if (!(result instanceof PartitionResult)) {
                throw new FDSException(FDSResponseInfoEnum.TASK_DOWNLOAD_EXCEPTION);
            }
            PartitionResult partitionResult= (PartitionResult)result;
            excelWriter.write(partitionResult.getResponse().getRows(), writeSheet);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error("## 任务分片执行异常，正在终止该任务其他线程。e：{}", e);
            throw new FDSException(FDSResponseInfoEnum.TASK_DOWNLOAD_EXCEPTION);
        }
    }


    /**
     * The phases run in the order they depend on: preHandle sets the template and partitions,
     * executePartition fills the results, generateFile writes them, and numbering comes last
     * because it edits the finished file in place.
     */
    public String execute(int runningTaskCount,ExecutorService partitionDownloadPool) throws Throwable {
        log.info("## 任务下载开始。 taskId: {}", taskIdentity.getTaskId());
        preHandle(runningTaskCount);
        executePartition(partitionDownloadPool);
        String filePath = generateFile();
        if (isGenerateSerial(this.taskIdentity)) {
            autoFillSerialNumber(filePath);
        }
        log.info("## 任务生成文件完成。 taskId: {}，总耗时：{}ms", taskIdentity.getTaskId(), Profiler.end());
        return filePath;
    }

    /**
     * Returns true only when the target is not ZIP, the template type is GENERAL, and the mapping
     * JSON has an entry with head order 1 whose head name is "序号"; such a template with an Excel
     * target is numbered, and the same mapping with a ZIP target is not.
     */
    private boolean isGenerateSerial(TaskIdentity taskIdentity) {
        // 如果zip则不进行序号生成
        if ( taskIdentity.getTemplatePO().getTargetFileType().equals(TargetFileTypeEnum.ZIP.getCode())) {
            return false;
        }

        // Only GENERAL templates are numbered.
        if ( taskIdentity.getTemplatePO().getTemplateType().intValue() != TemplateTypeEnum.GENERAL.getCode() ) {
            return false;
        }

        String mapping = taskIdentity.getTemplatePO().getMapping();
        if (StringUtils.isEmpty(mapping)) {
            return false;
        }

        List<MappingDataBO> mappingDataBOS = JSON.parseArray(mapping, MappingDataBO.class);
        if (CollectionUtils.isEmpty(mappingDataBOS)) {
            return false;
        }

        // If several entries have head order 1, only the first one in mapping order decides.
        List<MappingDataBO> headOrderOneMappings = mappingDataBOS.stream().filter(bo -> bo.getHeadOrder() == 1).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(headOrderOneMappings)) {
            return false;
        }

        if ("序号".equals(headOrderOneMappings.get(0).getHeadName())) {
            return true;
        }

        return false;
    }

    /**
     * @Description 序号自动填充
     *
     * @param filePath
     */
    public static void autoFillSerialNumber(String filePath) {
        // Reads the whole workbook into memory and edits every sheet; only after that does it
        // overwrite the same file.
        try (FileInputStream inputStream = new FileInputStream(new File(filePath));
             XSSFWorkbook workbook = new XSSFWorkbook(inputStream)) {
            // 遍历所有sheet
            for (int sheetIndex = 0; sheetIndex < workbook.getNumberOfSheets(); sheetIndex++) {
                XSSFSheet sheet = workbook.getSheetAt(sheetIndex);
                // Row 0 is treated as the header, and the first cell whose text equals "序号" marks
                // the column to fill.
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
                    // 如果没有找到“序号”列则跳过
                    log.info("在第" + (sheetIndex + 1) + "个sheet中未找到序号列！");
                    continue;
                } else {
                    // getLastRowNum is zero-based, so a sheet with a header and three data rows
                    // gives 3, and the loop writes 1, 2 and 3 into rows 1 to 3, each value equal
                    // to its row index.
                    int rowNum = sheet.getLastRowNum();
                    // 循环处理每一行数据 从第二行开始,从1开始序号
                    for (int i = 1; i <= rowNum; i++) {
                        XSSFRow row = sheet.getRow(i);
                        // createCell replaces any cell already at that index, so any existing
                        // values in the column are overwritten with the numbers.
                        XSSFCell cell = row.createCell(serialNumberIndex);
                        cell.setCellValue(i);
                    }
                }
            }
            // 保存修改后的excel文件
            try (FileOutputStream out = new FileOutputStream(new File(filePath))) {
                workbook.write(out);
            }
            log.info("序号填充完成！");
        } catch (Exception e) {
            // Exceptions are printed and not rethrown, so execute still returns the file path when
            // numbering fails.
            e.printStackTrace();
        }
    }
}
