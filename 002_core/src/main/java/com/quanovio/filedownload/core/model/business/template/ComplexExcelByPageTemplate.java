/*
 * Exports a paged service as one zip of Excel files built from a FreeMarker template. preHandle
 * posts page 1 to read the totals, then plans one request per page by writing pageNo into the
 * shared request JSON. writeTempFile runs once per page response: it obtains a local copy of the
 * template, renders the page to XML and converts it to <name>_<page>.xlsx. It uses a per-task
 * temporary directory, <tmpDir>/<businessCenterId>/complexPage/<taskId>, and generateFile derives
 * the same path. generateFile sorts the page files by number, merges them in groups on a pooled
 * executor, zips the merged directory and removes the temporary directories.
 */
package com.quanovio.filedownload.core.model.business.template;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.StrBuilder;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.Consts;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.dao.mapper.TemplatePOMapper;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.TaskPreHandleException;
import com.quanovio.filedownload.core.model.business.bo.MergePartitionRequest;
import com.quanovio.filedownload.core.model.business.bo.PartitionRequest;
import com.quanovio.filedownload.core.model.business.bo.PartitionResult;
import com.quanovio.filedownload.core.model.business.bo.PreHandleResult;
import com.quanovio.filedownload.core.model.business.bo.TaskIdentity;
import com.quanovio.filedownload.core.model.business.bo.TaskProgress;
import com.quanovio.filedownload.core.model.business.vo.HttpResponseData;
import com.quanovio.filedownload.core.model.business.vo.PageableResponse;
import com.quanovio.filedownload.core.util.FileTypeConverter;
import com.quanovio.filedownload.core.util.Profiler;
import com.quanovio.filedownload.core.util.SpringUtil;
import com.quanovio.plugin.file.FileClient;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 个性化模板
 * 分页
 * excel
 */
public class ComplexExcelByPageTemplate extends AbstractTemplate<PartitionResult> {
    private final static Logger log = LoggerFactory.getLogger(ComplexExcelByPageTemplate.class);
    /**
     * Looked up from the Spring context each time an instance is created, so a running context
     * with a bean of this name is required.
     */
    FileClient fileClient = SpringUtil.getBean("fileClient", FileClient.class);

    /**
     * 为true时请求不再补充分页参数pageNo和pageSize
     */
    private boolean isQueryOnePage;
    /**
     * Bean name of the executor that runs the group merges; it is looked up on every merge.
     */
    private static final String FILE_MERGE_POOL = "mergeFilePool";

    public ComplexExcelByPageTemplate(TemplatePO templatePo, TaskIdentity taskIdentity) {
        super(templatePo, taskIdentity);
    }

    /**
     * 查询总数，设置模板分片请求参数
     *
     * @return
     * @throws Exception
     */
    @Override
    public PreHandleResult preHandle() throws Exception {
        TaskIdentity taskIdentity = this.getTaskIdentity();
        // This is the task's own JSON object and is changed in place: the page defaults added here
        // and the pageNo set per partition stay on it.
        JSONObject requestParam = taskIdentity.getServiceRequestParam();
        // 获取总数
        if (!isQueryOnePage) {
            // putIfAbsent keeps any pageNo or pageSize the caller already supplied.
            requestParam.putIfAbsent("pageNo", START_PAGE);
            requestParam.putIfAbsent("pageSize", Consts.PAGE_SIZE_NUM_COMPLEX);
        }
        // This first call serves only to read the totals; its rows are not written.
        String body = postUrl(this.getTaskIdentity().getServiceUrl(), requestParam.toJSONString());
        PageableResponse response = JSON.parseObject(body, PageableResponse.class);
        // 获得查询数据实体
        HttpResponseData<JSONObject> pageObject = response.getData();
        // 总数为0时按单页查询处理；缺少总数字段时视为数据格式错误
        try {
            if (pageObject.getTotal() == 0 || pageObject.getRecordsTotal() == 0) {
                isQueryOnePage = true;
            }
        } catch (NullPointerException e) {
            throw new TaskPreHandleException("数据格式错误。返回数据如下：" + body);
        }

        //若大于限制数量，提前抛出异常
        if (Consts.maxDataSizeIsOn() && Consts.complexPageMaxDataSize < pageObject.getRecordsTotal()) {
            log.info("导出任务数量：{}", pageObject.getRecordsTotal());
            log.error("当前导出任务数据量大于个性化模板（分页）样式最大数据量（{}）限制", Consts.complexPageMaxDataSize);
            throw new TaskPreHandleException("当前导出任务数据量大于个性化模板（分页）样式最大数据量（" + Consts.complexPageMaxDataSize + "）限制");
        }

        // Partitioning is always on here. getTotal is used as the number of pages to request and
        // getRecordsTotal as the record count, so a total of 0 gives an empty request list.
        return PreHandleResult.builder()
                .isPartition(true)
                .partitionRequestList(prepareRequestList(requestParam, pageObject.getTotal()))
                .totalRecords(pageObject.getRecordsTotal())
                .build();
    }

    /**
     * 准备分片请求列表
     *
     * @param pageTotal 分页总数
     * @return
     */
    private List<PartitionRequest> prepareRequestList(JSONObject requestParam, int pageTotal) {
        List<PartitionRequest> partitionRequestList = new ArrayList<>(pageTotal);
        PartitionRequest.PartitionRequestBuilder builder = PartitionRequest.builder()
                .taskId(String.valueOf(getTaskIdentity().getTaskId()))
                .url(getTaskIdentity().getServiceUrl())
                .template(this);

        // For example, pageTotal 3 yields three requests with pageNo 1, 2 and 3, in that order.
        for (int currentPage = START_PAGE; currentPage <= pageTotal; currentPage++) {
            partitionRequestList.add(createPartitionTask(requestParam, builder, currentPage));
        }
        return partitionRequestList;
    }

    /**
     * 创建分片任务
     *
     * @param requestParam
     * @param builder
     * @param currentPage
     * @return
     */
    private PartitionRequest createPartitionTask(JSONObject requestParam, PartitionRequest.PartitionRequestBuilder builder, int currentPage) {
        // The builder is reused, so taskId, url and template are shared by every request.
        // toJSONString takes a snapshot after fluentPut changes pageNo, so each request keeps its
        // own page even though requestParam itself ends on the last page.
        return builder.requestParamJson(requestParam.fluentPut("pageNo", currentPage).toJSONString()).build();
    }

    /**
     * 生成最终文件
     *
     * @param resultList   = PartitionResult
     * @param taskProgress
     * @return
     * @throws Exception
     */
    @Override
    public String generateFile(List<PartitionResult> resultList, TaskProgress taskProgress) throws Exception {

        String businessCenterId = this.getTemplatePO().getBusinessCenterId();
        // Must match the directory built in writeTempFile, because this is where the per-page xlsx
        // files are read from.
        String sourcePath = String.format("%s/%s/complexPage/%d", this.getTaskIdentity().getFileTmpDir(),
                businessCenterId, this.getTaskIdentity().getTaskId());
        String targetMerge = getTaskIdentity().getTargetMergePathForComplex();
        // On failure this throws, so the temporary directory below is only removed after a
        // successful merge and zip.
        String targetFilePath = mergeFileAndCompressFileToZip(sourcePath, targetMerge);
        // 清除临时目录
        deleteTmpFileDir(sourcePath);

        //清除通用目标目录下该任务的文件夹
        final String taskGeneralDir = this.getTaskIdentity().getTargetFileDirForGeneral() + File.separator + taskProgress.getTaskId();
        // Failure to remove the general target directory is only logged and does not fail the
        // export.
        try {
            File tmpFileDir = new File(taskGeneralDir);
            if (tmpFileDir.exists()) {
                FileUtils.forceDelete(tmpFileDir);
            }
            log.info("## 临时垃圾文件夹删除成功，path：" + sourcePath);
        } catch (IOException e) {
            // ignore
            log.warn("## 临时垃圾文件夹被占用，删除失败  ", e);
        }
        return targetFilePath;
    }

    /**
     * 排序、分组合并文件并压缩为zip
     */
    private String mergeFileAndCompressFileToZip(String sourcePath, String targetMerge) {
        // An exception is always rethrown, so this empty default never reaches the caller.
        String targetFilePath = "";
        try {
            // Order matters: files are sorted by page, grouped, merged, and only then zipped, and
            // the merge directory is removed only after the zip is written.
            List<File> sortedFileList = getSortedFileList(sourcePath);//已排序列表
            //预合并后分组
            Map<String, List<File>> partitionMergeMap = preMergePartition(sortedFileList, targetMerge);
            ExecutorService mergeFilePool = (ExecutorService) SpringUtil.getBean(FILE_MERGE_POOL);
            //多线程执行合并分组
            executeMergePartition(mergeFilePool, partitionMergeMap);
            //压缩
            targetFilePath = compressFile(targetMerge);

            //删除合并文件夹
            deleteTmpFileDir(targetMerge);
        } catch (Exception e) {
            // Any failure in sorting, grouping, merging or zipping comes out as one FDSException
            // with BaseResponse.FAIL_CODE.
            throw new FDSException(BaseResponse.FAIL_CODE, "合并文件失败"+e.getMessage());
        }

        return targetFilePath;
    }

    /**
     * 多线程执行分组合并
     *
     * @param mergeThreadPool
     * @param partitionMergeMap
     */
    private void executeMergePartition(ExecutorService mergeThreadPool, Map<String, List<File>> partitionMergeMap) {
        Set<Map.Entry<String, List<File>>> entries = partitionMergeMap.entrySet();
        List<Future<Object>> futureResults = new ArrayList<>();
        // One merge task per group; the map key becomes the merged file name and the value lists
        // the source files in page order.
        for (Map.Entry<String, List<File>> entry : entries) {
            MergePartitionRequest mergePartition = MergePartitionRequest
                    .builder()
                    .files(entry.getValue())
                    .targetMergeFileName(entry.getKey())
                    .build();
            Future<Object> future = mergeThreadPool.submit(mergePartition);
            futureResults.add(future);
        }
        // All groups are submitted before any wait, so merges run concurrently. Each get waits up
        // to 3 minutes in turn, so the total wait can be longer than that. A failed, timed-out or
        // interrupted group fails the merge, so no zip is built from incomplete output.
        for (Future<Object> future : futureResults) {
            try {
                String result = (String) future.get(3, TimeUnit.MINUTES);
                log.info("合并生成{}文件", result);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                throw new FDSException(BaseResponse.FAIL_CODE, "合并分组失败：" + e.getMessage());
            }
        }
    }

    /**
     * 按MERGE_FILE_NUM个文件一组分组，并生成每组的合并目标文件名
     *
     * @param targetFilePath
     * @return map<filepath, xlsx filePathList>
     */
    private Map<String, List<File>> preMergePartition(List<File> files, String targetFilePath) {
        // Insertion order is kept so that groups, and their numbered names, follow page order.
        Map<String, List<File>> partitionMergeMap = new LinkedHashMap<>(16);
        List<File> partition = null;
        for (int i = 0; i < files.size(); i++) {
            // A new group starts every MERGE_FILE_NUM files, and the group's key is taken from its
            // first file. With MERGE_FILE_NUM files per group, indexes 0 to MERGE_FILE_NUM-1 form
            // group 1, the next MERGE_FILE_NUM form group 2, and so on.
            if (i % Consts.MERGE_FILE_NUM == 0) {
                partition = new ArrayList<>();
                //新分页文件列表
                partition.add(files.get(i));
                String fileName = files.get(i).getName();
                // The prefix is the name up to its last '_'. For example, orders_1.xlsx gives
                // orders and then the key <target>/orders_1.xlsx. A name without '_' makes
                // substring throw, which the caller wraps.
                String prefix = fileName.substring(0, fileName.lastIndexOf("_"));
                int index = i / Consts.MERGE_FILE_NUM + 1;
                String suffix = "_" + index + ".xlsx";
                String finalName = targetFilePath + File.separator + prefix + suffix;
                //新设定key
                partitionMergeMap.put(finalName, partition);
            } else {
                partition.add(files.get(i));
            }
        }
        log.info("#########partitionMergeMap:{}", JSON.toJSONString(partitionMergeMap));
        return partitionMergeMap;
    }

    /**
     * 遍历sourcePath目录，依照*_n.xlsx 截取n的int值升序排列
     *
     * @param sourcePath 分片文件目录
     * @return List<File>
     */
    private List<File> getSortedFileList(String sourcePath) {
        // listFiles returns null when the directory does not exist, so both a missing and an empty
        // directory end in the exception below.
        File fileDir = new File(sourcePath);
        File[] files = fileDir.listFiles();
        if (ObjectUtils.isEmpty(files) || files.length < 1) {
            throw new FDSException("1");
        }
        // Sorting is numeric, so orders_2.xlsx comes before orders_10.xlsx. A name whose part
        // between the last '_' and the last '.' is not an integer throws NumberFormatException,
        // which the caller wraps.
        return Arrays.stream(files)
                .sorted(Comparator.comparingInt(file -> Integer.parseInt(file.getPath().substring(
                        file.getPath().lastIndexOf('_') + 1, file.getPath().lastIndexOf('.')//提取*_n.xlsx 中的n
                ))))
                .collect(Collectors.toList());
    }

    /**
     * 将sourcePath的文件夹压缩到targetFilePath
     *
     * @param sourcePath 待压缩目录
     * @return targetFilePath zip文件路径
     */
    private String compressFile(String sourcePath) throws IOException {

        // The zip is written to the task's complex-zip path, and its parent directory is created
        // first if needed.
        String targetFilePath = this.getTaskIdentity().getTargetFilePathForComplexZip();
        File targetFile = new File(this.getTaskIdentity().getTargetFileDirForComplex());
        // 如果目录不存在则创建目录
        if (!targetFile.exists()) {
            FileUtils.forceMkdir(targetFile);
        }

        File sourcePathFile = new File(sourcePath);
        File[] files = sourcePathFile.listFiles();
        // The zip is skipped when the source directory cannot be listed, but the target path is
        // still returned.
        if (files != null) {
            ZipUtil.zip(sourcePath, targetFilePath);
        }

        return targetFilePath;
    }

    /**
     * forceDelete removes a directory with its contents; an IOException is logged and swallowed,
     * so cleanup never fails the caller.
     */
    private void deleteTmpFileDir(String sourcePath) {
        try {
            File tmpFileDir = new File(sourcePath);
            if (tmpFileDir.exists()) {
                FileUtils.forceDelete(tmpFileDir);
            }
            log.info("## 临时文件夹删除成功，path：" + sourcePath);
        } catch (IOException e) {
            // ignore
            log.warn("## 临时文件夹被占用，删除失败  ", e);
        }
    }

    /**
     * 生成个性化模板（分页）临时文件
     *
     * @param response 服务商返回结果
     * @throws InterruptedException
     */
    @Override
    public PartitionResult writeTempFile(HttpResponseData<JSONObject> response, TaskProgress taskProgress) throws InterruptedException {

        String businessCenterId = this.getTemplatePO().getBusinessCenterId();
        String tempFileDir = String.format("%s/%s/complexPage/%d", this.getTaskIdentity().getFileTmpDir(),
                businessCenterId, this.getTaskIdentity().getTaskId());
        // A directory creation failure is reported as InterruptedException, the only checked
        // exception this signature allows.
        try {
            FileUtils.forceMkdir(new File(tempFileDir));
        } catch (IOException e) {
            log.error("个性化模板(分页)生成临时文件异常: {}", e);
            throw new InterruptedException("临时文件夹创建失败");
        }
        // 创建暂存文件
        String tempFilePath = StrBuilder.create()
                .append(tempFileDir)
                .append(File.separator)
                .append(String.format("%s_%d.xml", taskProgress.getFileName(), response.getPageNo()))
                .toString();
        checkPathInsideDir(tempFileDir, tempFilePath);

        String targetFilePath = tempFilePath.replace(".xml", ".xlsx");
        // The template record is taken from the task identity here, not from this template's own
        // field.
        TemplatePO templatePo = this.getTaskIdentity().getTemplatePO();
        // The local template file is named after the page number and the last '/' segment of the
        // stored template path, or after the export file name when one is set, so that pages running
        // at the same time do not overwrite or delete each other's copy. FreeMarker later loads it by
        // this name.
        String templateName = templatePo.getFileTemplateName().split("/")
                [templatePo.getFileTemplateName().split("/").length - 1];

        //处理导出文件名称上传第三方文件时覆盖，自定义导出文件名称后
        if (!StringUtils.isEmpty(this.getTaskIdentity().getExportFileName())) {
            templateName = this.getTaskIdentity().getExportFileName();
        }
        // For example, stored name templates/bc/order.ftl on page 3 becomes 3_order.ftl.
        templateName = response.getPageNo() + "_" + templateName;

        //下载模板文件的路径，是否可用
        String downloadTemplateUrl = templatePo.getFileTemplateName();
        log.info("## 模板文件下载路径：{}", downloadTemplateUrl);
        String tempTemplateFilePath = tempFileDir + File.separator + templateName;
        // The name can come from the export file name, so the resolved path is checked to stay
        // inside the temporary directory.
        checkPathInsideDir(tempFileDir, tempTemplateFilePath);
        // The stored template path is both the download key and, after a fallback upload, the
        // value rewritten in the database.
        try (InputStream inputStream = fileClient.downLoadToInputStream(downloadTemplateUrl);
             FileOutputStream fileOutputStream = new FileOutputStream(tempTemplateFilePath)) {
            byte[] buffer = new byte[1024];
            int read;
            while (-1 != (read = inputStream.read(buffer))){
                fileOutputStream.write(buffer,0,read);
            }
        } catch (Exception e){
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(templatePo.getFileTemplateContent())){
                dealTemplateFile(templatePo,tempTemplateFilePath);
            }else {
                throw new FDSException("下载模板文件异常："+e.getMessage());
            }
        }


        // 写入暂存文件
        try (FileWriter fw = new FileWriter(tempFilePath)) {
            // A fresh FreeMarker configuration per page loads templates only from the temporary
            // directory, which is why the template was copied there.
            Configuration configuration = new Configuration(Configuration.VERSION_2_3_28);
            configuration.setDirectoryForTemplateLoading(new File(tempFileDir));

            Template template = configuration.getTemplate(templateName, Consts.UTF_8);

            JSONObject jsonObject = new JSONObject();
            // Round-tripping through JSON turns the response into plain maps, so the template
            // reads it under the key data.
            jsonObject.put("data", JSON.parseObject(JSON.toJSONString(response)));

            template.process(jsonObject, fw);
            // 类型转换
            FileTypeConverter.xmlToExcel(tempFilePath, targetFilePath);

        } catch (Exception e) {
            log.error("生成个性化模板文件异常。ex: {}", e.getMessage());
            throw new FDSException("生成个性化模板文件异常: " + e.getMessage());
        } finally {
            //本地删除xml文件和下载的模板文件
            deleteTempFile(tempFilePath, tempTemplateFilePath);
        }


        PartitionResult partitionResult = PartitionResult.builder()
                .doneNum(response.getRows().size())
                .path(targetFilePath)
                .build();

        // Progress counters are shared across pages and updated atomically; a null progress skips
        // both counting and the timing log.
        if (taskProgress != null) {
            taskProgress.getSuccessTotal().addAndGet(partitionResult.getDoneNum());
            taskProgress.getFailTotal().addAndGet(partitionResult.getFailNum());
            log.info("## 分片写... taskId: {}, 分片完成数：{}， 成功总数: {}，失败总数：{}。分片处理耗时: {}ms",
                    this.getTaskIdentity().getTaskId(), partitionResult.getDoneNum(),
                    taskProgress.getSuccessTotal().get(), taskProgress.getFailTotal().get(), Profiler.end());
        }
        return partitionResult;
    }

    /**
     * 校验文件路径位于指定目录内
     */
    private static void checkPathInsideDir(String dir, String filePath) {
        try {
            // Canonical paths resolve '..' and symbolic links. Path.startsWith compares whole name
            // elements, so /tmp/a does not count as containing /tmp/ab.
            if (!new File(filePath).getCanonicalFile().toPath()
                    .startsWith(new File(dir).getCanonicalFile().toPath())) {
                throw new FDSException("文件路径不合法：" + filePath);
            }
        } catch (IOException e) {
            throw new FDSException("文件路径不合法：" + e.getMessage());
        }
    }

    /**
     * 删除临时xml文件和模板文件
     */
    private void deleteTempFile(String tempFilePath, String tempTemplateFilePath) {

        try {
            FileUtils.forceDelete(new File(tempFilePath));
            log.info("## 本地临时xml文件已删除。 tempFilePath：{}", tempFilePath);
            FileUtils.forceDelete(new File(tempTemplateFilePath));
            log.info("## 本地临时模板文件已删除：tempTemplateFilePath:{}",tempTemplateFilePath);
        } catch (IOException e) {
            log.error("## 删除本地临时xml文件异常。ex: {}", e.getMessage());
        }
    }

    /**
     * 删除生成的服务商模板文件
     */
    private void deleteTargetFile(String targetFilePath) {
        try {
            FileUtils.forceDelete(new File(targetFilePath));
        } catch (IOException e) {
            log.error("插入图片异常时，删除表格文件失败：{}", e.getMessage());
        }
    }

    private void dealTemplateFile(TemplatePO templatePo, String tempTemplateFilePath){
        try {
            // The stored content is first written as the local template copy, so rendering can go
            // ahead without the download.
            FileUtil.writeString(templatePo.getFileTemplateContent(),tempTemplateFilePath,StandardCharsets.UTF_8);
            String templateName = templatePo.getFileTemplateName();
            String fileName = templateName.substring(templateName.lastIndexOf("/") + 1);
            // The same content is uploaded under FILE_TEMPLATE_PATH/<businessCenterId>, using the
            // last segment of the old name as the file name.
            String path = fileClient.uploadFileByInputStream(Consts.FILE_TEMPLATE_PATH + "/" + templatePo.getBusinessCenterId(), fileName, IOUtils.toInputStream(templatePo.getFileTemplateContent(), StandardCharsets.UTF_8));
            TemplatePO updatePo = new TemplatePO();
            // Only the id and the new path are set, and the selective update writes the returned
            // upload path back to the record, so later downloads use it.
            updatePo.setTemplateId(templatePo.getTemplateId());
            updatePo.setFileTemplateName(path);
            templatePOMapper.updateByPrimaryKeySelective(updatePo);
        } catch (Exception e){
            throw new FDSException("下载模板文件失败，处理模板内容异常："+e.getMessage());
        }
    }

    TemplatePOMapper templatePOMapper;
    {
        // This instance initializer runs for each new instance, after the fields above are
        // initialized and before the constructor body.
        templatePOMapper = SpringUtil.getBean("templatePOMapper", TemplatePOMapper.class);
    }

}
