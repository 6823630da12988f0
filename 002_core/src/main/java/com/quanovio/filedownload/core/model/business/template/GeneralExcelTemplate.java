/*
 * Exports a paged HTTP data source to Excel, either as one workbook or as per-page temporary
 * workbooks that are later merged into one file or into grouped workbooks packed into a zip.
 * preHandle fetches the first page and picks the mode: when one page is enough it writes the
 * target file at once, otherwise it builds one PartitionRequest per page that points back at this
 * template. Each page response then passes through writeTempFile, which maps JSON rows to columns
 * in header order and writes name_pageNo.xlsx into the temp directory while adding to the shared
 * TaskProgress counters. generateFile finishes from the mode stored in isQueryOnePage, so
 * preHandle must run first on the same instance.
 */
package com.quanovio.filedownload.core.model.business.template;

import cn.hutool.core.text.StrBuilder;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.Consts;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.enums.TargetFileTypeEnum;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.exception.TaskPreHandleException;
import com.quanovio.filedownload.core.model.business.bo.MergePartitionRequest;
import com.quanovio.filedownload.core.model.business.bo.PartitionRequest;
import com.quanovio.filedownload.core.model.business.bo.PartitionResult;
import com.quanovio.filedownload.core.model.business.bo.PreHandleResult;
import com.quanovio.filedownload.core.model.business.bo.TaskIdentity;
import com.quanovio.filedownload.core.model.business.bo.TaskProgress;
import com.quanovio.filedownload.core.model.business.vo.FileMapping;
import com.quanovio.filedownload.core.model.business.vo.HttpResponseData;
import com.quanovio.filedownload.core.model.business.vo.PageableResponse;
import com.quanovio.filedownload.core.util.MergeExcelUtils;
import com.quanovio.filedownload.core.util.Profiler;
import com.quanovio.filedownload.core.util.SpringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * @Description 通用模板实现-EXCEL
 */
public class GeneralExcelTemplate extends AbstractTemplate<PartitionResult> {

    private static final Logger log = LoggerFactory.getLogger(GeneralExcelTemplate.class);

    /**
     * Spring bean name of the ExecutorService used for merging; it is looked up on each merge call
     * instead of being held as a field.
     */
    private static final String FILE_MERGE_POOL = "mergeFilePool";

    /**
     * Written by preHandle and read by generateFile, so both calls must be made on the same
     * template instance and in that order.
     */
    private boolean isQueryOnePage;

    public GeneralExcelTemplate(TemplatePO templatePo, TaskIdentity taskIdentity) {
        super(templatePo, taskIdentity);
    }

    /**
     * Sends the first request, which doubles as page one, and decides between writing a single
     * file now and returning one partition request per page.
     */
    @Override
    public PreHandleResult preHandle() throws Exception {
        JSONObject requestParam = this.getTaskIdentity().getServiceRequestParam();
        //如果没指定查询一页，那么我们分页查询且设置默认的第一页和分页大小
        setQueryOnePage(getTaskIdentity().isQueryOnePage());
        // putIfAbsent keeps any page number or size the caller already supplied; only missing
        // values get the defaults.
        if (!isQueryOnePage) {
            requestParam.putIfAbsent("pageNo", START_PAGE);
            requestParam.putIfAbsent("pageSize", Consts.PAGE_SIZE_NUM);
        }
        String body = postUrl(this.getTaskIdentity().getServiceUrl(), requestParam.toJSONString());
        PageableResponse response = JSON.parseObject(body, PageableResponse.class);
        HttpResponseData<JSONObject> pageObject = response.getData();
        //用第一页的结果确定是否只有一页，或者一页都没有
        try {
            // An empty result on either total forces single-page mode, so an empty export still
            // produces a workbook with just the header row instead of zero partitions.
            if (pageObject.getTotal() == 0 || pageObject.getRecordsTotal() == 0) {
                isQueryOnePage = true;
            }
        } catch (NullPointerException e) {
            // Only a null inside this try reaches here; the raw response body goes into the
            // message so the bad payload can be seen.
            throw new TaskPreHandleException("数据格式错误。返回数据如下：" + body);
        }

        // In single-page mode the rows of this first response are the whole export, so no further
        // page requests are made.
        if (isQueryOnePage) {
            return writeTargetFile(pageObject);
        }
        // The size limit applies only when the switch in Consts is on, and it compares the record
        // count, not the page count.
        if (Consts.maxDataSizeIsOn() && Consts.generalMaxDataSize < pageObject.getRecordsTotal()) {
            log.info("导出任务数量：{}", pageObject.getRecordsTotal());
            log.error("当前导出任务数据量大于一般样式最大数据量（" + Consts.generalMaxDataSize + "）限制");
            throw new TaskPreHandleException("当前导出任务数据量大于一般样式最大数据量（" + Consts.generalMaxDataSize + "）限制");
        }
        // getTotal is passed as the page count, so one request is built for each page from
        // START_PAGE up to that number inclusive.
        return PreHandleResult.builder().isPartition(true).
                partitionRequestList(prepareRequestList(requestParam, pageObject.getTotal())).totalRecords(pageObject.getRecordsTotal()).build();
    }

    /**
     * Writes one page as its own temporary workbook and returns its path and row count for the
     * later merge.
     */
    @Override
    public PartitionResult writeTempFile(HttpResponseData<JSONObject> response, TaskProgress taskProgress) throws InterruptedException {
        List<List<Object>> rows = mapColumns(response.getRows());
        // The name takes the export file name when set, else the progress file name, followed by _
        // and the page number; for example orders and page 12 give orders_12.xlsx. The merge step
        // later parses this number back out.
        String tmpFilePath = StrBuilder.create()
                .append(getTaskIdentity().getTempFileDirForGeneral()).append(File.separator)
                // ${fileName}_${sequenceNum}.xlsx
                // 导出任务-列表页导出自定义格式。若是导出任务传了来就使用
                .append(String.format("%s_%d.xlsx", StringUtils.isEmpty(this.getTaskIdentity().getExportFileName()) ? taskProgress.getFileName() : this.getTaskIdentity().getExportFileName(), response.getPageNo()))
                .toString();
        // Counters are only updated after the file is written, so a failed write adds nothing to
        // the success total.
        PartitionResult partitionResult = write(rows, tmpFilePath);
        // TaskProgress is shared across pages, hence the atomic addAndGet on its totals.
        if (taskProgress != null) {
            taskProgress.getSuccessTotal().addAndGet(partitionResult.getDoneNum());
            taskProgress.getFailTotal().addAndGet(partitionResult.getFailNum());
            log.info("## 分片写... taskId: {}, 分片完成数：{}， 成功总数: {}，失败总数：{}。分片处理耗时: {}ms",
                    this.getTaskIdentity().getTaskId(), partitionResult.getDoneNum(), taskProgress.getSuccessTotal().get(), taskProgress.getFailTotal().get(), Profiler.end());
        }
        return partitionResult;
    }

    /**
     * Builds the final file from the page results and returns its path, which is the zip path when
     * the template's target type is ZIP.
     */
    @Override
    public String generateFile(List<PartitionResult> resultList, TaskProgress taskProgress) throws Exception {
        //查询获取全部数据，只有一个文件，直接返回其路径
        if (this.isQueryOnePage()) {
            // In single-page mode preHandle wrote exactly one result, so the first entry is the
            // finished file; its rows are counted here because writeTempFile never ran.
            PartitionResult partitionResult = resultList.get(0);
            taskProgress.getSuccessTotal().addAndGet(partitionResult.getDoneNum());
            return partitionResult.getPath();
        }
        String sourcePath = getTaskIdentity().getTempFileDirForGeneral();
        String targetFilePath = getTaskIdentity().getTargetFilePathForGeneral();
        String targetMerge = getTaskIdentity().getTargetMergePathForGeneral();
        // For ZIP, the returned path replaces targetFilePath because compressFile supplies the zip
        // path.
        if (TargetFileTypeEnum.ZIP.getCode().equals(this.getTemplatePO().getTargetFileType())) {

            //多线程进行合并
            targetFilePath = mergeFileAndCompressFileToZip(sourcePath, targetMerge);
        } else {
            //多线程合并分片文件
            mergeFile(sourcePath, targetFilePath);
        }

        // Removal failures are only logged, so a locked temp directory does not fail a finished
        // export.
        deleteTmpFileDir(sourcePath);
        //返回文件路径
        return targetFilePath;
    }

    /**
     * Runs the ZIP chain in order: sort pages, group them, merge groups in parallel, number the
     * rows, zip the merge directory, then delete it.
     */
    private String mergeFileAndCompressFileToZip(String sourcePath, String targetMerge) {
        // Stays empty only if an exception is thrown, and in that case the method throws instead
        // of returning it.
        String targetFilePath = "";
        try {
            //获取文件并排序
            List<File> sortedFileList = getSortedFileList(sourcePath);
            //预处理，分片合并
            Map<String, List<File>> partitionMergeMap = preMergePartition(sortedFileList, targetMerge);
            //获取合并线程池
            ExecutorService mergeFilePool = (ExecutorService) SpringUtil.getBean(FILE_MERGE_POOL);
            //进行分片合并
            executeMergePartition(mergeFilePool, partitionMergeMap);
            //序号自动填充
            autoFillSerialNumber(targetMerge);
            //压缩成zip
            targetFilePath = compressFile(targetMerge);
            // The merge directory is deleted only after the zip is built; the page temp directory
            // is removed later by generateFile.
            deleteTmpFileDir(targetMerge);
            return targetFilePath;

        } catch (Exception e) {
            // Any failure along the merge, number and zip chain is reported as a single
            // FDSException with BaseResponse.FAIL_CODE.
            throw new FDSException(BaseResponse.FAIL_CODE, "合并文件失败" + e.getMessage());
        }
    }

    /**
     * Submits one MergePartitionRequest per group, then waits on every future before returning, so
     * numbering and zipping only see finished group files.
     */
    private void executeMergePartition(ExecutorService mergeThreadPool, Map<String, List<File>> partitionMergeMap) {
        Set<Map.Entry<String, List<File>>> entries = partitionMergeMap.entrySet();
        List<Future<Object>> futureResults=new ArrayList<>();
        for (Map.Entry<String, List<File>> entry : entries) {
            MergePartitionRequest mergePartition = MergePartitionRequest.builder().files(entry.getValue()).targetMergeFileName(entry.getKey()).build();
            // All groups are submitted before any wait begins, so groups merge concurrently up to
            // the pool's size.
            Future<Object> future = mergeThreadPool.submit(mergePartition);
            futureResults.add(future);
        }
        for (Future<Object> future : futureResults) {
            try {
                // Each future gets its own three-minute wait in turn, so the total wait can be
                // longer than three minutes. The first failure or timeout fails the merge, so no
                // zip is built from incomplete files.
                String result = (String) future.get(3, TimeUnit.MINUTES);
                log.info("合并生成{}文件",result);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new FDSException(BaseResponse.FAIL_CODE, e.toString());
            } catch (ExecutionException | TimeoutException e) {
                throw new FDSException(BaseResponse.FAIL_CODE, e.toString());
            }

        }
    }

    /**
     * Splits the sorted page files into runs of Consts.MERGE_FILE_NUM, keyed by the output path of
     * each run's merged workbook.
     */
    private Map<String, List<File>> preMergePartition(List<File> files, String targetFilePath) {
        // LinkedHashMap keeps groups in page order, so the group numbers in the keys follow the
        // page order.
        Map<String, List<File>> partitionMergeMap = new LinkedHashMap<>(16);
        List<File> partition = null;
        for (int i = 0; i < files.size(); i++) {
            // A new group starts at each multiple of MERGE_FILE_NUM; with a size of 3 and files
            // r_1 to r_7, indexes 0, 3 and 6 start groups r_1.xlsx (pages 1-3), r_2.xlsx (4-6) and
            // r_3.xlsx (7).
            if (i % Consts.MERGE_FILE_NUM == 0) {
                partition = new ArrayList<>();
                partition.add(files.get(i));
                String fileName = files.get(i).getName();
                // The prefix is the text before the last underscore, so every file name must
                // contain an underscore.
                String prefix = fileName.substring(0, fileName.lastIndexOf("_"));
                // The group number counts from 1: index 6 with a group size of 3 gives 6 / 3 + 1 =
                // 3.
                int index = i / Consts.MERGE_FILE_NUM + 1;
                String suffix = "_" + index + ".xlsx";
                String finalName = targetFilePath + File.separator + prefix + suffix;
                partitionMergeMap.put(finalName, partition);
            } else {
                // Safe to call add here because index 0 always takes the branch above and creates
                // the first list.
                partition.add(files.get(i));
            }
        }
        log.info("#########partitionMergeMap:{}", JSON.toJSONString(partitionMergeMap));
        return partitionMergeMap;
    }

    /**
     * Lists the page files and orders them by the page number in their names.
     */
    private List<File> getSortedFileList(String sourcePath) {
        File fileDir = new File(sourcePath);
        File[] files = fileDir.listFiles();

        /**
         * 文件名根据页码从小到大排序
         */
        if (ObjectUtils.isEmpty(files) || files.length < 1) {
            // Both a missing or unreadable directory (null from listFiles) and an empty one end up
            // here.
            throw new FDSException("1");
        }

        // Sorts by number, not by text, so report_2.xlsx comes before report_10.xlsx; a name with
        // no number between its last _ and last . throws NumberFormatException.
        return Arrays.stream(files)
                .sorted(Comparator.comparingInt(file -> {
                    return Integer.parseInt(file.getPath().substring(file.getPath().lastIndexOf('_') + 1, file.getPath().lastIndexOf('.')));
                }))
                .collect(Collectors.toList());

    }

    /**
     * Packs the whole merge directory into the task's zip path and returns that path.
     */
    private String compressFile(String sourcePath) throws IOException {
        String targetFilePath = this.getTaskIdentity().getTargetFilePathForGeneralZip();

        File targetFile = new File(getTaskIdentity().getTargetFileDirForGeneral());
        if (!targetFile.exists()) {
            FileUtils.forceMkdir(targetFile);
        }
        File sourcePathFile = new File(sourcePath);
        File[] files = sourcePathFile.listFiles();
        // listFiles is null when the path is not a readable directory; the zip is then skipped,
        // but the path is still returned.
        if (files != null) {

            ZipUtil.zip(sourcePath, targetFilePath);

        }
        return targetFilePath;

    }

    /**
     * Copies one file into the target directory after making sure that directory exists.
     */
    private void copyFileToTarget(String sourceFileName, String destinationFileName) {
        Path sourcePath = Paths.get(sourceFileName);
        Path destinationPath = Paths.get(destinationFileName);
        File targetFile = new File(this.getTaskIdentity().getTargetFileDirForGeneral());
        if (!targetFile.exists()) {
            try {
                FileUtils.forceMkdir(targetFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // Files.copy with no options fails if the destination already exists; that error, like
            // a failed mkdir, is only logged and not thrown.
            Files.copy(sourcePath, destinationPath);
            log.info("复制文件成功");
        } catch (IOException e) {
            log.info("复制文件成功失败:" + e.getMessage());

        }
    }

    /**
     * Passes when the success count reaches at least the expected total, otherwise logs both
     * counts and throws TASK_TOTAL_RECORDS_SHORT_EXCEPTION.
     */
    protected void checkTotalRecords(TaskProgress taskProgress) {
        if (taskProgress.getSuccessTotal().get() >= taskProgress.getTotal()) {
            return;
        }

        log.error("## 生成任务文件异常:总记录数缺失。总记录数：{}，成功总数：{}", taskProgress.getTotal(), taskProgress.getSuccessTotal().get());
        throw new FDSException(FDSResponseInfoEnum.TASK_TOTAL_RECORDS_SHORT_EXCEPTION);
    }

    /**
     * Merges all page files into the single target workbook through MergeExcelUtils, which gets
     * the same sorted headers the page files were written with.
     */
    private void mergeFile(String sourcePath, String targetFilePath) throws IOException {
        //获取文件表头
        List<String> headColumnNames = getMappingList().stream().sorted(Comparator.comparing(FileMapping::getHeadOrder)).map(FileMapping::getHeadName).collect(Collectors.toList());
        File targetFile = new File(getTaskIdentity().getTargetFileDirForGeneral());
        if (!targetFile.exists()) {
            FileUtils.forceMkdir(targetFile);
        }
        ExecutorService mergeFilePool = (ExecutorService) SpringUtil.getBean(FILE_MERGE_POOL);
        Long taskId = this.getTaskIdentity().getTaskId();
        /**
         * 表头、输入路径、输出文件路径
         */
        MergeExcelUtils excelUtil = new MergeExcelUtils(headColumnNames, sourcePath, targetFilePath, 5 * 10000, Consts.PAGE_SIZE_NUM, String.valueOf(taskId), mergeFilePool);
        // Runs the merge using the pool passed in above.
        excelUtil.merge();
    }

    /**
     * Writes rows under the mapped headers to the given path and reports the row count as done.
     */
    private PartitionResult write(List<List<Object>> rows, String tmpFilePath) throws InterruptedException {
        try {
            // forceMkdir succeeds if the directory already exists, so it is called for every page.
            FileUtils.forceMkdir(new File(this.getTaskIdentity().getTempFileDirForGeneral()));
        } catch (IOException e) {
            log.error("通用模板生成临时文件异常: {}", e);
            // The IOException is turned into InterruptedException so it fits the declared
            // signature; the cause goes only to the log.
            throw new InterruptedException("临时文件夹创建失败");
        }
        // EasyExcel takes one inner list per column, each holding that column's header rows, so
        // each name is wrapped in a one-element list.
        List<List<String>> head = new ArrayList<>();
        this.getMappingList().stream()
                .sorted(Comparator.comparing(FileMapping::getHeadOrder))
                .map(FileMapping::getHeadName)
                .forEachOrdered(headName -> head.add(Collections.singletonList(headName)));
        EasyExcel.write(tmpFilePath).head(head).sheet("sheet1").doWrite(rows);

        // doneNum is the row count that was passed in, including rows whose cells were defaulted
        // to empty.
        return PartitionResult.builder().doneNum(rows.size()).path(tmpFilePath).build();
    }

    /**
     * 一页初始化excel
     *
     * @param response responseBody
     * @throws InterruptedException InterruptedException
     */
    private PreHandleResult writeTargetFile(HttpResponseData<JSONObject> response) throws InterruptedException {
        // Arrays::asList on one name gives the same one-column, one-header-row shape that write
        // builds.
        List<List<String>> head = this.getMappingList()
                .stream().sorted(Comparator.comparing(FileMapping::getHeadOrder))
                .map(FileMapping::getHeadName)
                .map(Arrays::asList).collect(Collectors.toList());
        List<List<Object>> rows = mapColumns(response.getRows());
        try {
            File targetFile = new File(getTaskIdentity().getTargetFileDirForGeneral());
            if (!targetFile.exists()) {
                FileUtils.forceMkdir(targetFile);
            }
        } catch (IOException e) {
            log.error("通用模板生成临时文件异常: {}", e);
            throw new InterruptedException("临时文件夹创建失败");
        }

        // Written straight to the final target path, since no merge step follows in single-page
        // mode.
        String targetFilePath = getTaskIdentity().getTargetFilePathForGeneral();
        EasyExcelFactory.write(targetFilePath).head(head).sheet("sheet1").doWrite(rows);

        // totalRecords is the row count of this one response, not the server's recordsTotal.
        return PreHandleResult.builder().isPartition(false)
                .preHandleResult(Collections.singletonList(PartitionResult.builder().doneNum(rows.size()).path(targetFilePath).build())).totalRecords(rows.size()).build();
    }

    /**
     * Turns each JSON row into a list of cells in headOrder order, so cells line up with the
     * headers built the same way.
     */
    protected List<List<Object>> mapColumns(List<JSONObject> rowList) {
        List<FileMapping> sortedFileMappings = getMappingList().stream().sorted(Comparator.comparing(FileMapping::getHeadOrder)).collect(Collectors.toList());

        List<List<Object>> rows = Lists.newArrayList();

        for (Map<String, Object> row : rowList) {
            List<Object> rowChanged = new ArrayList<>();
            for (FileMapping fileMapping : sortedFileMappings) {
                String field = fileMapping.getRspKey();
                // A missing key gives an empty string; a key that is present with a null value
                // still gives null.
                Object value = row.getOrDefault(field, "");
                //对值进行映射转换
                List<Map<String, Object>> valueChangeRules = fileMapping.getValueChangeRule();
                if (CollectionUtils.isEmpty(valueChangeRules)) {
                    rowChanged.add(value);
                    continue;
                }
                // Rules run in sequence and each looks up the value left by the last one, so they
                // chain: with value 1, rules {"1":"A"} then {"A":"Active"} give Active; no match
                // leaves the value unchanged.
                for (Map<String, Object> rule : valueChangeRules) {
                    Object convertedValue = rule.get(String.valueOf(value));
                    if (convertedValue != null) {
                        value = convertedValue;
                    }
                }
                rowChanged.add(value);
            }

            rows.add(rowChanged);
        }
        return rows;
    }


    /**
     * 准备每个分页的URL和requestParam等数据
     * @param requestParam 请求参数
     * @param pageTotal    总页数
     * @return 分页请求列表
     */
    private List<PartitionRequest> prepareRequestList(JSONObject requestParam, int pageTotal) {
        // 初始化分页请求列表
        List<PartitionRequest> partitionRequestList = new ArrayList<>(pageTotal);

        // 获取任务ID和URL等基础信息，无论分页数量是多少都需要这些信息
        PartitionRequest.PartitionRequestBuilder builder = PartitionRequest.builder()
                .taskId(String.valueOf(this.getTaskIdentity().getTaskId()))
                .url(this.getTaskIdentity().getServiceUrl())
                .template(this);

        // 遍历每一页，为每一页准备分片请求
        for (int currentPage = START_PAGE; currentPage <= pageTotal; currentPage++) {
            // 为当前页创建分片请求
            PartitionRequest request = createPartitionTask(requestParam, builder, currentPage);
            // Each request keeps its own JSON snapshot, so later changes to pageNo do not alter
            // the requests already built.
            partitionRequestList.add(request);
        }

        // Empty when pageTotal is below START_PAGE.
        return partitionRequestList;
    }

    /**
     * 创建分片任务请求，并更新请求参数中的当前页码
     * @param requestParam 请求参数
     * @param builder      分片请求构建器
     * @param currentPage  当前页
     * @return 构建好的分片请求
     */
    private PartitionRequest createPartitionTask(JSONObject requestParam, PartitionRequest.PartitionRequestBuilder builder, int currentPage) {
        // 始终更新请求参数中的当前页码
        String requestParamJson = requestParam.fluentPut("pageNo", currentPage).toJSONString();

        // The shared builder only swaps the JSON string, so task id, URL and template are the same
        // in every request. The JSONObject itself keeps the last page number after the loop.
        return builder.requestParamJson(requestParamJson).build();

    }



    /**
     * Deletes the directory and everything in it; a failure is logged as a warning and not thrown.
     */
    private void deleteTmpFileDir(String sourcePath) {
        try {
            File tmpFileDir = new File(sourcePath);
            if (tmpFileDir.exists()) {
                FileUtils.forceDelete(tmpFileDir);
            }
            // Logged as success also when the directory did not exist.
            log.info("## 临时文件夹删除成功，path：" + sourcePath);
        } catch (IOException e) {
            log.warn("## 临时文件夹被占用，删除失败  ", e);
        }
    }

    private void setQueryOnePage(boolean queryOnePage) {
        this.isQueryOnePage = queryOnePage;
    }

    public boolean isQueryOnePage() {
        return isQueryOnePage;
    }

    /**
     * Puts row numbers into a 序号 column of every sheet in every .xlsx file in the directory,
     * creating that column when it is missing, and saves each file in place.
     */
    public static void autoFillSerialNumber(String directoryPath)  {
        try {
            File[] files = new File(directoryPath).listFiles();
            // A null from listFiles fails here and, like any other failure in the method, is
            // caught below, so the zip step still runs.
            for (File file : files) {
                /**
                 * 只处理Excel文件
                 */
                if (file.isFile() && file.getName().endsWith(".xlsx")) {
                    try (FileInputStream inputStream = new FileInputStream(file);
                         XSSFWorkbook workbook = new XSSFWorkbook(inputStream)) {
                        for (int sheetIndex = 0; sheetIndex < workbook.getNumberOfSheets(); sheetIndex++) {
                            XSSFSheet sheet = workbook.getSheetAt(sheetIndex);
                            XSSFRow headerRow = sheet.getRow(0);
                            int serialNumberIndex = -1;
                            /**
                             * 寻找是否已经有序号列，没有就创建
                             */
                            for (int i = 0; i < headerRow.getLastCellNum(); i++) {
                                // getLastCellNum is one past the last cell index, so the loop
                                // covers every header cell.
                                String headerValue = headerRow.getCell(i).getStringCellValue();
                                if (headerValue.equals("序号")) {
                                    serialNumberIndex = i;
                                    break;
                                }
                            }
                            // When no 序号 header exists, the columns move one to the right and a new
                            // column 0 takes the serial number.
                            if (serialNumberIndex == -1) {
                                // With 4 header cells, getLastCellNum is 4, so columns 0-3 move to
                                // 1-4 and column 0 is free.
                                sheet.shiftColumns(0, headerRow.getLastCellNum() - 1, 1);
                                headerRow.createCell(0).setCellValue("序号");
                                serialNumberIndex = 0;
                            }
                            /**
                             * 填充序号
                             */
                            int rowNum = sheet.getLastRowNum();
                            // Data rows start at index 1 under the header, and each gets its own
                            // index as its number: header plus 3 rows gives 1, 2, 3.
                            for (int i = 1; i <= rowNum; i++) {
                                XSSFRow row = sheet.getRow(i);
                                // createCell replaces any value already in that cell, so an
                                // existing 序号 column is renumbered.
                                XSSFCell cell = row.createCell(serialNumberIndex);
                                cell.setCellValue(i);
                            }
                        }
                        // Writes back over the same file that was read, so each merged group file
                        // ends up numbered.
                        try (FileOutputStream outputStream = new FileOutputStream(file)) {
                            workbook.write(outputStream);
                        }
                    }
                    log.info("在文件" + file.getName() + "中填充序号完成！");
                }
            }
        } catch (Exception e) {
            // Errors are printed and not thrown, so a numbering failure does not stop the zip step
            // and some files may be left without numbers.
            e.printStackTrace();
        }
    }


}
