/*
 * Carries everything one download task needs, and derives its service endpoint, request parameters
 * and local file layout from the stored function and template configuration. The service getters
 * walk functionDefineRspVO to its service's HttpConfig, and return null or an empty JSONObject
 * when any link is missing. The path getters build every path from fileTmpDir, the template's
 * businessCenterId and taskId, so these should be set before a path is asked for; otherwise the
 * text null appears in the path. The two merge-directory getters also create their directory on
 * disk. All derived getters are kept out of JSON, so a serialized task holds only stored fields.
 */
package com.quanovio.filedownload.core.model.business.bo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.enums.DownloadTaskModeEnum;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.model.function.response.FunctionDefineRspVO;
import com.quanovio.filedownload.core.model.service.request.HttpConfig;
import com.quanovio.filedownload.core.model.service.response.ServiceDefineRspVO;

import java.io.File;
import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 任务标识：一次下载任务执行所需的全部信息。
 * 延时任务以 JSON 形式保存在 Quartz 任务数据中，执行时再解析回来，所以只有存储字段参与序列化；
 * 由存储字段推导出的服务地址、请求参数和各个本地路径不序列化。
 * <p>
 * 本地目录（fileTmpDir 下，按模板的业务中心隔离）：
 * <pre>
 * 通用模板  {fileTmpDir}/{businessCenterId}/general             目标文件目录
 *          {fileTmpDir}/{businessCenterId}/general/{taskId}    分片临时文件目录
 *          {fileTmpDir}/{businessCenterId}/general/{taskId}.xlsx      目标 Excel
 *          {fileTmpDir}/{businessCenterId}/general/{taskId}_merge     ZIP 分组合并目录
 *          {fileTmpDir}/{businessCenterId}/general/{taskId}.zip       目标 ZIP
 * 个性化模板 {fileTmpDir}/{businessCenterId}/complex             目标文件目录
 *          {fileTmpDir}/{businessCenterId}/complex/{taskId}_merge     分组合并目录
 *          {fileTmpDir}/{businessCenterId}/complex/{taskId}.zip       目标 ZIP
 * </pre>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskIdentity {

    /**
     * Filled with fileTmpDir, then businessCenterId; for example, /tmp/fds and bc1 give
     * /tmp/fds/bc1/general.
     */
    private static final String GENERAL_DIR_FORMAT = "%s/%s/general";
    private static final String COMPLEX_DIR_FORMAT = "%s/%s/complex";
    private static final String MERGE_DIR_SUFFIX = "_merge";
    private static final String XLSX_SUFFIX = ".xlsx";
    private static final String ZIP_SUFFIX = ".zip";

    /**
     * 任务ID
     */
    private Long taskId;

    /**
     * 任务名称
     */
    private String taskName;

    /**
     * 提交任务的用户ID
     */
    private String userId;

    /**
     * 页签编码，拼在导出文件名后
     */
    private String tabCode;

    /**
     * 本地临时文件根目录
     */
    private String fileTmpDir;

    /**
     * 模板文件访问根地址
     */
    private String fileTemplateDirPath;

    /**
     * 自定义导出文件名
     */
    private String exportFileName;

    /**
     * 下载到本地的模板文件路径，分片执行完成后删除
     */
    private String localTemplateFile;

    /**
     * 多 sheet 页合并模式
     */
    private boolean multiSheetMode;

    /**
     * 只查询一页（请求不补充分页参数）
     */
    private boolean queryOnePage;

    /**
     * 功能配置（含服务配置）
     */
    private FunctionDefineRspVO functionDefineRspVO;

    /**
     * 模板配置
     */
    private TemplatePO templatePO;

    /**
     * 选择下载模式：功能配置了 cron 表达式的为延时任务，否则为实时任务
     */
    public DownloadTaskModeEnum selectDownloadTaskMode() {
        // A blank cron counts as none, so a whitespace-only expression still runs in real time.
        if (functionDefineRspVO != null && StringUtils.isNotBlank(functionDefineRspVO.getCronExpression())) {
            return DownloadTaskModeEnum.DELAY;
        }
        return DownloadTaskModeEnum.REAL_TIME;
    }

    /**
     * 数据服务地址，取自功能所配置服务的 httpConfig.serviceAddress
     */
    @JSONField(serialize = false)
    public String getServiceUrl() {
        // Null when the function, its service or the service's HttpConfig is missing.
        HttpConfig httpConfig = serviceHttpConfig();
        return httpConfig == null ? null : httpConfig.getServiceAddress();
    }

    /**
     * 数据服务请求参数，由 httpConfig.requestParam 的 JSON 解析而来；每次调用返回新对象，调用方可以放心修改
     */
    @JSONField(serialize = false)
    public JSONObject getServiceRequestParam() {
        HttpConfig httpConfig = serviceHttpConfig();
        String requestParam = httpConfig == null ? null : httpConfig.getRequestParam();
        // Blank or absent parameters give an empty object, so callers can put keys without a null
        // check.
        if (StringUtils.isBlank(requestParam)) {
            return new JSONObject();
        }
        // Parsed afresh on every call, so a caller's changes never reach the stored string or
        // other callers; a null parse result also falls back to an empty object.
        JSONObject param = JSON.parseObject(requestParam);
        return param == null ? new JSONObject() : param;
    }

    /**
     * 通用模板目标文件目录
     */
    @JSONField(serialize = false)
    public String getTargetFileDirForGeneral() {
        return String.format(GENERAL_DIR_FORMAT, fileTmpDir, templateBusinessCenterId());
    }

    /**
     * 通用模板分片临时文件目录：{fileTmpDir}/{businessCenterId}/general/{taskId}
     */
    @JSONField(serialize = false)
    public String getTempFileDirForGeneral() {
        // Example: taskId 42 under /tmp/fds/bc1/general gives /tmp/fds/bc1/general/42.
        return getTargetFileDirForGeneral() + "/" + taskId;
    }

    /**
     * 通用模板目标 Excel 文件
     */
    @JSONField(serialize = false)
    public String getTargetFilePathForGeneral() {
        return getTargetFileDirForGeneral() + "/" + taskId + XLSX_SUFFIX;
    }

    /**
     * 通用模板目标 ZIP 文件
     */
    @JSONField(serialize = false)
    public String getTargetFilePathForGeneralZip() {
        // The ZIP sits beside the task's temp directory, not inside it; for example,
        // /tmp/fds/bc1/general/42.zip.
        return getTargetFileDirForGeneral() + "/" + taskId + ZIP_SUFFIX;
    }

    /**
     * 通用模板分组合并目录，返回前确保目录存在（合并写文件时不会创建目录）
     */
    @JSONField(serialize = false)
    public String getTargetMergePathForGeneral() {
        // Creates the directory on every call, and an IOException becomes an FDSException naming
        // the directory, so no path that could not be created is returned.
        return ensureDir(getTargetFileDirForGeneral() + "/" + taskId + MERGE_DIR_SUFFIX);
    }

    /**
     * 个性化模板目标文件目录
     */
    @JSONField(serialize = false)
    public String getTargetFileDirForComplex() {
        // Same layout as the general directory, with complex as the last segment.
        return String.format(COMPLEX_DIR_FORMAT, fileTmpDir, templateBusinessCenterId());
    }

    /**
     * 个性化模板目标 ZIP 文件
     */
    @JSONField(serialize = false)
    public String getTargetFilePathForComplexZip() {
        return getTargetFileDirForComplex() + "/" + taskId + ZIP_SUFFIX;
    }

    /**
     * 个性化模板分组合并目录，返回前确保目录存在（合并写文件时不会创建目录）
     */
    @JSONField(serialize = false)
    public String getTargetMergePathForComplex() {
        return ensureDir(getTargetFileDirForComplex() + "/" + taskId + MERGE_DIR_SUFFIX);
    }

    /**
     * Walks from the function to its service to the HttpConfig, stopping at the first null link.
     */
    private HttpConfig serviceHttpConfig() {
        if (functionDefineRspVO == null) {
            return null;
        }
        ServiceDefineRspVO serviceDefineRspVO = functionDefineRspVO.getServiceDefineRspVO();
        return serviceDefineRspVO == null ? null : serviceDefineRspVO.getHttpConfig();
    }

    /**
     * The business center is taken from the template, so the directories are grouped by the
     * template's business center.
     */
    private String templateBusinessCenterId() {
        return templatePO == null ? null : templatePO.getBusinessCenterId();
    }

    /**
     * forceMkdir creates any missing parents and succeeds if the directory already exists, so
     * repeated calls do no harm.
     */
    private static String ensureDir(String dir) {
        try {
            FileUtils.forceMkdir(new File(dir));
        } catch (IOException e) {
            throw new FDSException("创建合并文件目录失败：" + dir);
        }
        return dir;
    }
}
