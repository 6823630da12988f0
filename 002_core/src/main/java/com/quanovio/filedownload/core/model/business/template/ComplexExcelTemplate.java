/*
 * Builds a styled .xlsx export by fetching business data in a single request, rendering it through
 * a FreeMarker XML template and converting that XML to Excel. preHandle posts the task's request
 * to its service URL and can check the row count against a limit. It then escapes XML characters
 * and returns the parsed JSON as a one-element list, whose first element generateFile uses as the
 * template model. The template is downloaded to a task-specific local file, or rebuilt from stored
 * content and re-uploaded when the download fails. Deletion of that copy and of the intermediate
 * XML is attempted after rendering, and images listed under the data's imgHolders are inserted
 * into the finished workbook last.
 */
package com.quanovio.filedownload.core.model.business.template;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanovio.filedownload.core.common.Consts;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.dao.mapper.TemplatePOMapper;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.TaskPreHandleException;
import com.quanovio.filedownload.core.model.business.bo.PreHandleResult;
import com.quanovio.filedownload.core.model.business.bo.TaskIdentity;
import com.quanovio.filedownload.core.model.business.bo.TaskProgress;
import com.quanovio.filedownload.core.model.business.vo.PageableResponse;
import com.quanovio.filedownload.core.util.FileImageUtils;
import com.quanovio.filedownload.core.util.FileTypeConverter;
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
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComplexExcelTemplate extends AbstractTemplate<JSONObject> {
    private static final Logger log = LoggerFactory.getLogger(ComplexExcelTemplate.class);
    /**
     * Both collaborators are fetched by bean name from the Spring context each time an instance is
     * created.
     */
    FileClient fileClient = SpringUtil.getBean("fileClient", FileClient.class);
    TemplatePOMapper templatePOMapper = SpringUtil.getBean("templatePOMapper", TemplatePOMapper.class);

    public ComplexExcelTemplate(TemplatePO templatePo, TaskIdentity taskIdentity) {
        super(templatePo, taskIdentity);
    }

    @Override
    public PreHandleResult preHandle() throws Exception {
        String url = this.getTaskIdentity().getServiceUrl();
        JSONObject requestParam = this.getTaskIdentity().getServiceRequestParam();
        // putIfAbsent keeps any paging the caller supplied. Only this one page is requested, so
        // the export holds whatever the service returns for it.
        requestParam.putIfAbsent("pageNo", START_PAGE);
        requestParam.putIfAbsent("pageSize", Consts.PAGE_SIZE_NUM_COMPLEX);
        String body = this.postUrl(url, requestParam.toJSONString());
        if (Consts.maxDataSizeIsOn()) {
            PageableResponse response = JSON.parseObject(body, PageableResponse.class);

            int dataSize;
            try {
                // A body with no data or rows, or one that parses to null, fails somewhere on this
                // chain. The NullPointerException is turned into a pre-handle error that quotes
                // the body.
                dataSize = response.getData().getRows().size();
            } catch (NullPointerException e) {
                throw new TaskPreHandleException("开启了数据量限制，但出参格式未支持分页，出参如下：" + body);
            }

            // The limit is exclusive of equality: with a limit of 1000, 1000 rows pass and 1001
            // rows throw.
            if (Consts.complexMaxDataSize < dataSize) {
                log.error("当前导出任务数据量大于复杂样式最大数据量（" + Consts.complexMaxDataSize + "）限制");
                throw new TaskPreHandleException("当前导出任务数据量大于复杂样式最大数据量（" + Consts.complexMaxDataSize + "）限制");
            }
        }

        // Escape XML special characters so the data can be rendered into the XML template
        body = body.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Escaping runs on the raw JSON text before parsing, so every string value here already
        // holds entities such as "&lt;", which the template writes into the XML unchanged.
        JSONObject jsonObject = JSON.parseObject(body);
        // The list always has exactly one element, which generateFile reads back as
        // resultList.get(0).
        return PreHandleResult.builder().preHandleResult(Collections.singletonList(jsonObject)).build();
    }

    @Override
    public String generateFile(List<JSONObject> resultList, TaskProgress taskProgress) {
        JSONObject body = resultList.get(0);
        String businessCenterId = this.getTemplatePO().getBusinessCenterId();
        // For example, tmp dir "/tmp" and center "bc1" give "/tmp/bc1/complex". The template copy
        // and the XML both live here, and FreeMarker loads templates from this same directory.
        String tempFileDir = String.format("%s/%s/complex", this.getTaskIdentity().getFileTmpDir(), businessCenterId);
        File targetFileParent = new File(tempFileDir);
        if (!targetFileParent.exists()) {
            try {
                FileUtils.forceMkdir(targetFileParent);
            } catch (Exception e) {
                log.error("## 创建目标文件夹失败: {}", tempFileDir);
                throw new FDSException("创建文件夹失败: " + e.getMessage());
            }
        }

        // File names carry the task id, so task 7 gets 7_temp.xml and 7.xlsx side by side with its
        // template copy.
        String tempFilePath = tempFileDir + File.separator + this.getTaskIdentity().getTaskId() + "_temp" + ".xml";
        log.info("通过freeMark解析生成的xml存放路径为：{}", tempFilePath);
        String targetFilePath = tempFileDir + File.separator + this.getTaskIdentity().getTaskId() + ".xlsx";
        log.info("目标文件文件路径：{}", targetFilePath);
        TemplatePO templatePo = this.getTaskIdentity().getTemplatePO();
        // The template name is the task id and "_" before the last "/" segment of the stored name,
        // e.g. task 7 and "a/b/t.ftl" give "7_t.ftl", so concurrent tasks of one template keep
        // their own copy. A name without "/" is used whole.
        String templateName = this.getTaskIdentity().getTaskId() + "_" + templatePo.getFileTemplateName().split("/")[templatePo.getFileTemplateName().split("/").length - 1];
        // The stored template name serves both as the path given to fileClient and as the source
        // of the local file name.
        String downloadTemplateUrl = templatePo.getFileTemplateName();
        log.info("## 模板文件下载路径：{}", downloadTemplateUrl);
        String tempTemplateFilePath = tempFileDir + File.separator + templateName;

        // Any exception while opening or copying, including a failed download, leads to the
        // fallback below. Both streams are closed either way.
        try (InputStream inputStream = this.fileClient.downLoadToInputStream(downloadTemplateUrl);
             FileOutputStream fileOutputStream = new FileOutputStream(tempTemplateFilePath)) {

            int read;
            byte[] buffer;
            // Each pass reads up to 1024 bytes, and the write sits in the update clause, so every
            // chunk is written before the next read. The loop ends when read returns -1.
            for(buffer = new byte[1024]; -1 != (read = inputStream.read(buffer)); fileOutputStream.write(buffer, 0, read)) {
                ;
            }

        } catch (Exception e) {
            // Fall back to the template content stored with the template record
            if (!StringUtils.isNotEmpty(templatePo.getFileTemplateContent())) {
                // Without stored content there is nothing to rebuild from, so the task fails with
                // the download error's message.
                throw new FDSException("下载模板文件异常：" + e.getMessage());
            }

            // The content is written to the same tempTemplateFilePath, so rendering proceeds the
            // same way whichever source supplied the template.
            this.dealTemplateFile(templatePo, tempTemplateFilePath);
        }

        try {
            // This is a hand-written form of try-with-resources. An error in the body is rethrown
            // with any close failure added as suppressed, while a close failure after success
            // propagates on its own.
            FileWriter fw = new FileWriter(tempFilePath);
            Throwable primaryError = null;

            try {
                Configuration configuration = new Configuration(Configuration.VERSION_2_3_28);
                configuration.setDirectoryForTemplateLoading(new File(tempFileDir));
                // The whole response JSONObject is the data model, so its top-level keys are the
                // variables the template sees.
                Template template = configuration.getTemplate(templateName, Consts.UTF_8);
                template.process(body, fw);
                // Converts the rendered XML at tempFilePath into the workbook at targetFilePath.
                FileTypeConverter.xmlToExcel(tempFilePath, targetFilePath);
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (fw != null) {
                    if (primaryError != null) {
                        try {
                            fw.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        fw.close();
                    }
                }

            }
        } catch (Exception e) {
            // Any failure in rendering or conversion reaches the caller as an FDSException
            // carrying only the cause's message.
            log.error("生成个性化模板文件异常。ex: {}", e.getMessage());
            throw new FDSException("生成个性化模板文件异常: " + e.getMessage());
        } finally {
            // Runs on both success and failure, so the XML and template copy are removed while the
            // xlsx is kept.
            this.deleteTempFile(tempFilePath, tempTemplateFilePath);
        }

        try {
            // The "data" field is parsed again on its own. data and imgHolders are optional, and
            // without them the file is returned as is.
            JSONObject data = JSON.parseObject(body.getString("data"));
            if (data != null && StringUtils.isNotEmpty(data.getString("imgHolders"))) {
                log.info("本次业务数据包含有图片数据，尝试插入图片到文件");
                // The raw imgHolders string is handed over together with the workbook path.
                FileImageUtils.insertImg(data.getString("imgHolders"), targetFilePath);
            }

            return targetFilePath;
        } catch (Exception e) {
            log.error("向表格中插入图片异常：{}", e.getMessage());
            // The workbook is deleted before rethrowing, so no path is returned for a file whose
            // image insertion failed.
            this.deleteTargetFile(targetFilePath);
            throw e;
        }
    }

    /**
     * Writes the stored content as UTF-8 to the local template path, then uploads the same content
     * under FILE_TEMPLATE_PATH/businessCenterId. The returned path is saved as the record's new
     * fileTemplateName, so later downloads can find it, and any failure becomes an FDSException.
     */
    private void dealTemplateFile(TemplatePO templatePo, String tempTemplateFilePath) {
        try {
            FileUtil.writeString(templatePo.getFileTemplateContent(), tempTemplateFilePath, StandardCharsets.UTF_8);
            String templateName = templatePo.getFileTemplateName();
            // lastIndexOf gives -1 when there is no "/", so adding 1 keeps the whole name;
            // "a/b/t.ftl" gives "t.ftl".
            String fileName = templateName.substring(templateName.lastIndexOf("/") + 1);
            String path = this.fileClient.uploadFileByInputStream(Consts.FILE_TEMPLATE_PATH + "/" + templatePo.getBusinessCenterId(), fileName, IOUtils.toInputStream(templatePo.getFileTemplateContent(), StandardCharsets.UTF_8));
            TemplatePO updatePo = new TemplatePO();
            updatePo.setTemplateId(templatePo.getTemplateId());
            updatePo.setFileTemplateName(path);
            // updatePo sets only the id and name, and a selective update writes just the non-null
            // fields, so the record's other columns stay unchanged.
            this.templatePOMapper.updateByPrimaryKeySelective(updatePo);
        } catch (Exception e) {
            throw new FDSException("下载模板文件失败，处理模板内容异常：" + e.getMessage());
        }
    }

    /**
     * Used only after an image failure. A delete error is logged rather than thrown, so the
     * original exception is the one that propagates.
     */
    private void deleteTargetFile(String targetFilePath) {
        try {
            FileUtils.forceDelete(new File(targetFilePath));
        } catch (IOException e) {
            log.error("插入图片异常时，删除表格文件失败：{}", e.getMessage());
        }

    }

    /**
     * Deletes the XML first and the template copy second. An IOException is logged, not thrown, so
     * it does not replace generateFile's result or its error.
     */
    private void deleteTempFile(String tempFilePath, String tempTemplateFilePath) {
        try {
            FileUtils.forceDelete(new File(tempFilePath));
            log.info("## 本地临时xml文件已删除。 tempFilePath：{}", tempFilePath);
            FileUtils.forceDelete(new File(tempTemplateFilePath));
            log.info("## 本地临时模板文件已删除：tempTemplateFilePath:{}", tempTemplateFilePath);
        } catch (IOException e) {
            log.error("## 删除本地临时xml文件异常。ex: {}", e);
        }

    }
}
