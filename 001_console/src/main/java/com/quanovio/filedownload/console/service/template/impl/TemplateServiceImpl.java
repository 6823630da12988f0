/*
 * Template management for file downloads: requests are validated and mapped to TemplatePO rows,
 * template files live in the configured FileClient store, and non-xlsx template files also have
 * their text copied into the row. Save and update read the file named by originalFileTemplateName
 * back from the store as UTF-8; uploadTemplate is what produces such a path. Reads prefix the
 * stored file name with the access URL of the storage type chosen by plugin.file.type. Deleting is
 * refused while function definitions reference the template. Complex templates additionally have a
 * local copy under file.templateDirPath, which deleteTemplate removes.
 */
package com.quanovio.filedownload.console.service.template.impl;

import cn.hutool.core.util.StrUtil;

import com.github.pagehelper.Page;
import com.github.pagehelper.page.PageMethod;
import com.google.common.collect.ImmutableMap;
import com.quanovio.filedownload.console.service.template.TemplateService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.Consts;
import com.quanovio.filedownload.core.common.PageQueryResponse;
import com.quanovio.filedownload.core.dao.entity.FunctionDefinePO;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.dao.mapper.FunctionDefinePOMapper;
import com.quanovio.filedownload.core.dao.mapper.TemplatePOMapper;
import com.quanovio.filedownload.core.enums.PluginFileTypeEnum;
import com.quanovio.filedownload.core.enums.TemplateTypeEnum;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.template.request.TemplateDefinitionReqVO;
import com.quanovio.filedownload.core.model.template.request.TemplateQueryReqVO;
import com.quanovio.filedownload.core.model.template.request.UploadTemplateReqVO;
import com.quanovio.filedownload.core.model.template.response.TemplateRspVO;
import com.quanovio.plugin.file.FileClient;
import com.quanovio.plugin.file.fastdfs.FastdfsConfig;
import com.quanovio.plugin.file.obs.ObsConfig;
import com.quanovio.plugin.file.oss.OssConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dozer.Mapper;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件模板Service
 * <p>
 */
@Service
public class TemplateServiceImpl implements TemplateService {

    private static final Logger log = LoggerFactory.getLogger(TemplateServiceImpl.class);
    @Autowired
    private TemplatePOMapper templateMapper;
    @Autowired
    private FunctionDefinePOMapper functionDefineMapper;
    @Autowired
    private Mapper mapper;
    /**
     * Root of the local directory tree; parentDir appends the business center id to it.
     */
    @Value("${file.templateDirPath}")
    private String fileTemplateDirPath;
    @Autowired
    private FileClient fileClient;
    /**
     * Storage type code; queryTemplate and dealBackup branch on it through
     * PluginFileTypeEnum.codeOf.
     */
    @Value("${plugin.file.type}")
    private String pluginFileType;
    /**
     * The trailing colon gives an empty default, so the FastDFS URL is built without a host when
     * the property is absent.
     */
    @Value("${fastdfs.accessUrl:}")
    private String fastdfsAccessUrl;
    @Autowired
    private OssConfig ossConfig;
    @Autowired
    private FastdfsConfig fastdfsConfig;
    @Autowired
    private ObsConfig obsConfig;

    /**
     * 保存下载模板信息
     *
     * @param templateDefinitionReqVO 文件模板Post请求对象
     * @return 0 : 保存失败。 1：保持成功
     */
    @Override
    public int saveTemplate(TemplateDefinitionReqVO templateDefinitionReqVO) {
        // Validation runs first, and mappingFieldForAdd then adjusts the mapped entity before it
        // is used as the duplicate-check probe.
        templateDefinitionReqVO.checkTemplateDefinition();
        TemplatePO templatePo = mapper.map(templateDefinitionReqVO, TemplatePO.class);
        templateDefinitionReqVO.mappingFieldForAdd(templatePo);

        // 查询是否有相同的名称
        List<TemplatePO> records = templateMapper.findByPO(templatePo);
        // Any matching row, not only an exact one, rejects the save with NAME_EXISTS_EXCEPTION.
        if (records != null && records.size() > 0) {
            // 该名称的模板已存在
            throw new FDSException(FDSResponseInfoEnum.NAME_EXISTS_EXCEPTION);
        }

        // 处理非xlsx文件类模板
        if (StrUtil.isNotEmpty(templateDefinitionReqVO.getOriginalFileTemplateName()) && !templateDefinitionReqVO.getOriginalFileTemplateName().endsWith(".xlsx")) {
            // Only names that are non-empty and do not end in ".xlsx" get here; the check is
            // case-sensitive, so "a.xlsx" is skipped but "a.XLSX" is read. The whole file is
            // loaded into memory as UTF-8 text, and read or close failures both become
            // FILE_TEMPLATE_CANT_NULL.
            try (InputStream inputStream = fileClient.downLoadToInputStream(templateDefinitionReqVO.getOriginalFileTemplateName())) {
                templatePo.setFileTemplateContent(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new FDSException(FDSResponseInfoEnum.FILE_TEMPLATE_CANT_NULL);
            }
        }

        return templateMapper.insert(templatePo);
    }

    /**
     * 修改下载模板信息
     *
     * @param templateDefinitionReqVO 文件模板Put请求对象
     * @return 0 : 修改失败。 1：修改成功
     */
    @Override
    public int updateTemplate(TemplateDefinitionReqVO templateDefinitionReqVO) {
        // The entity is mapped before the request is possibly cleared below, so it keeps the
        // mapped name while mappingFieldForUpdate sees the cleared request.
        templateDefinitionReqVO.checkTemplateDefinition();
        TemplatePO templatePo = mapper.map(templateDefinitionReqVO, TemplatePO.class);

        // 若从服务器下载过来的模板未发生变更时，不转存到文件服务器
        if (!StrUtil.contains(templateDefinitionReqVO.getOriginalFileTemplateName(), "/")) {
            // A name without "/", including null (StrUtil.contains returns false for null), is
            // cleared on the request and no file is read.
            templateDefinitionReqVO.setOriginalFileTemplateName(null);
        } else {
            // 读取模板文件内容
            try (InputStream inputStream = fileClient.downLoadToInputStream(templateDefinitionReqVO.getOriginalFileTemplateName())) {
                templatePo.setFileTemplateContent(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new FDSException(FDSResponseInfoEnum.FILE_TEMPLATE_CANT_NULL);
            }
        }

        templateDefinitionReqVO.mappingFieldForUpdate(templatePo);

        //update
        int result = templateMapper.updateByPrimaryKeySelective(templatePo);
        // When no template row was updated, the count is returned at once and function definitions
        // are left untouched.
        if (result < 1) {
            return result;
        }

        //update funcDefine
        FunctionDefinePO queryPo = new FunctionDefinePO();
        queryPo.setTemplateId(templateDefinitionReqVO.getFileTemplateId());
        List<FunctionDefinePO> functionPos = functionDefineMapper.findByPO(queryPo);
        if (!CollectionUtils.isEmpty(functionPos)) {
            // One update object is reused for every function definition; the id is overwritten on
            // each pass and the business center id is the same each time.
            FunctionDefinePO updatePo = new FunctionDefinePO();
            for (FunctionDefinePO po : functionPos) {
                updatePo.setFunctionId(po.getFunctionId());
                updatePo.setBusinessCenterId(templateDefinitionReqVO.getBusinessCenterId());
                functionDefineMapper.updateByPrimaryKeySelective(updatePo);
            }
        }

        return result;
    }

    /**
     * 上传模板文件
     *
     * @param uploadTemplateReqVO
     * @return 上传后的模板文件路径
     */
    @Override
    public ImmutableMap<String, String> uploadTemplate(UploadTemplateReqVO uploadTemplateReqVO) {
        log.info("## 文件模板上传开始 ...");

        MultipartFile file = uploadTemplateReqVO.getFile();

        //此执行方法类似于Filter拦截器作用：检查入参信息是否合法
        String originalFileName = uploadTemplateReqVO.checkAndGetFileName();
        // The request's file name is validated and extracted before the stream is opened; the
        // stream is closed by try-with-resources after upload.
        try (InputStream fis = file.getInputStream()) {
            // 获取的文件回显地址
            String path = fileClient.uploadFileByInputStream(Consts.FILE_TEMPLATE_PATH + "/" + uploadTemplateReqVO.getBusinessCenterId(), originalFileName, fis);

            // The single map entry is keyed "originalFileTemplateName", the same property that
            // saveTemplate and updateTemplate read the stored path from.
            return new ImmutableMap.Builder().put("originalFileTemplateName", path).build();
        } catch (IOException e) {
            log.error("待上传文件模板不存在 {}", e);
            throw new FDSException(FDSResponseInfoEnum.UPLOAD_FILE_NOT_EXIST_ERROR);
        }

    }

    /**
     * With FastDFS the stream is copied to a local file under parentDir; with OSS only the access
     * URL is logged; other types do nothing.
     */
    private void dealBackup(UploadTemplateReqVO uploadTemplateReqVO, InputStream fis, String path) {
        switch (PluginFileTypeEnum.codeOf(pluginFileType)) {
            case FASTDFS:
                log.info("fastDFS上传文件地址： {}", fastdfsAccessUrl + ":" + fastdfsConfig.getHttpTrackerHttpPort() + "/" + path);
                log.info("##文件存储介质为：fastDFS，开始备份模板文件");
                String parentDir = parentDir(uploadTemplateReqVO.getBusinessCenterId());
                StringBuilder fileNameBuilder = new StringBuilder(uploadTemplateReqVO.checkAndGetFileName());
                // The 14-digit timestamp goes just before the last dot, so "a.txt" becomes "a" +
                // timestamp + ".txt". A name with no dot makes lastIndexOf return -1, and insert
                // then throws.
                fileNameBuilder.insert(fileNameBuilder.lastIndexOf("."), DateTime.now().toString("yyyyMMddHHmmss"));
                String filePath = parentDir + File.separator + fileNameBuilder;
                try {
                    File backupFile = new File(filePath);
                    FileUtils.forceMkdirParent(backupFile);
                    FileUtils.copyToFile(fis, backupFile);
                    log.info("##文件模板备份完成，filePath: {}", filePath);
                } catch (IOException e) {
                    // Copy failures are logged and swallowed, so the caller continues whether or
                    // not the local copy exists.
                    log.error("##文件模板备份异常：{}", e.getMessage());
                    e.printStackTrace();
                }
                break;
            case OSS:
                log.info("oss上传文件地址： {}", ossConfig.getAccessUrl() + "/" + path);
                break;
            default:
                break;
                // 默认不做处理
        }
    }

    /**
     * 删除下载模板数据详情
     *
     * @param deleteTemplateDetailReqBO 模板id
     * @return 删除结果
     */
    @Override
    public BaseResponse deleteTemplate(TemplateDefinitionReqVO deleteTemplateDetailReqBO) {
        FunctionDefinePO functionDefinePo = new FunctionDefinePO();
        functionDefinePo.setTemplateId(deleteTemplateDetailReqBO.getFileTemplateId());
        // The template is deleted only when no function definition references its id.
        if (functionDefineMapper.findByPO(functionDefinePo).isEmpty() && functionDefineMapper.findByPO(functionDefinePo).size() < 1) {
            // The row is loaded with the caller's authority and user, so a template the caller may
            // not see is reported as nonexistent.
            TemplatePO templatePo = templateMapper.selectByPrimaryKeyWithAuth(deleteTemplateDetailReqBO.getFileTemplateId(), deleteTemplateDetailReqBO.confirmAuthority(), deleteTemplateDetailReqBO.getUserId());
            if (templatePo == null) {
                throw new FDSException(FDSResponseInfoEnum.TEMPLATE_NOT_EXIST.getErrorCode(), "文件模板不存在");
            }
            // 复杂类型文件需要同步删除文件
            if (isComplexTemplate(templatePo)) {
                // The local file is removed before the row; a failed file delete is only logged,
                // so the row is still deleted.
                deleteTemplateFile(templatePo);
            }
            templateMapper.deleteByPrimaryKey(deleteTemplateDetailReqBO.getFileTemplateId());
            return BaseResponse.success();
        }
        // While the template is in use, a failure response is returned instead of an exception.
        BaseResponse baseResponse = new BaseResponse();
        baseResponse.setCode(BaseResponse.FAIL_CODE);
        baseResponse.setMessage("有功能在使用该文件模板，无法删除！");
        return baseResponse;
    }



    /**
     * 查询下载模板信息
     *
     * @param templateQuery 查询模板请求入参
     * @return 模板查询返回结果
     */
    @Override
    public TemplateRspVO queryTemplate(TemplateQueryReqVO templateQuery) {
        TemplatePO templatePo = templateMapper.selectByPrimaryKeyWithAuth(templateQuery.getFileTemplateId(), templateQuery.confirmAuthority(), templateQuery.getUserId());
        if (templatePo == null) {
            throw new FDSException(FDSResponseInfoEnum.TEMPLATE_NOT_EXIST.getErrorCode(), "文件模板不存在");
        }
        // The stored relative name becomes a full URL, for example access URL U, port P and name N
        // give "U:P/N" for FastDFS. OBS gives its own URL plus "/N", and every other type falls
        // back to the OSS access URL.
        if (PluginFileTypeEnum.FASTDFS == PluginFileTypeEnum.codeOf(pluginFileType)) {
            templatePo.setFileTemplateName(fastdfsAccessUrl + ":" + fastdfsConfig.getHttpTrackerHttpPort() + "/" + templatePo.getFileTemplateName());
        } else if (PluginFileTypeEnum.OBS == PluginFileTypeEnum.codeOf(pluginFileType)) {
            templatePo.setFileTemplateName(obsConfig.getAccessUrl() + "/" + templatePo.getFileTemplateName());
        } else {
            templatePo.setFileTemplateName(ossConfig.getAccessUrl() + "/" + templatePo.getFileTemplateName());
        }
        return convertToTemplateVO(templatePo);
    }

    /**
     * 查询下载模板列表
     *
     * @param templateQueryReqVO 下载模板数据返回VO模型
     * @return 返回执行结果
     */
    @Override
    public BaseResponse<PageQueryResponse> queryTemplateList(TemplateQueryReqVO templateQueryReqVO) {
        // confirmAuthority is called before paging starts; its return value is not used here.
        templateQueryReqVO.confirmAuthority();
        // PageHelper applies the page to the next query on this thread, so findBy must stay
        // directly after startPage. The returned Page carries the total used in the response.
        Page<Object> page = PageMethod.startPage(templateQueryReqVO.getPageNo(), templateQueryReqVO.getPageSize());
        List<TemplatePO> templatePoList = templateMapper.findBy(templateQueryReqVO);
        // 封装返回信息
        if (templatePoList == null) {
            // A null result is normalised to an empty list so the stream below cannot fail.
            templatePoList = Collections.emptyList();
        }
        List<TemplateRspVO> templateRspVOList = templatePoList.stream().map(this::convertToTemplateVO).collect(Collectors.toList());
        return PageQueryResponse.success(page, templateRspVOList);
    }

    /**
     * 查询下载模板列表：简略版
     *
     * @param templateQuery 查询模板请求入参
     * @return 模板信息
     */
    @Override
    public List<TemplateRspVO> queryTemplateListSelected(TemplateQueryReqVO templateQuery) {
        List<TemplatePO> templateList = templateMapper.queryFileTemplateSelectList(templateQuery.getUserId(), templateQuery.confirmAuthority());
        // The short form carries only id, name and business center; the VO's fileTemplateName is
        // filled from the PO's templateName.
        return templateList.stream().map(this::buildTemplateVO).collect(Collectors.toList());
    }

    /**
     * 查询某个模板信息
     *
     * @param templateId 模板ID
     * @return 模板信息
     */
    @Override
    public TemplatePO findById(Long templateId) {
        return templateMapper.selectByPrimaryKey(templateId);
    }

    /**
     * 下载模板进行备份
     *
     */
    @Override
    public BaseResponse backup() {
        TemplateQueryReqVO reqVO = new TemplateQueryReqVO();
        reqVO.setFileTemplateType(TemplateTypeEnum.COMPLEX.getCode());
        // Only complex-type templates are refreshed.
        List<TemplatePO> templateList = templateMapper.findBy(reqVO);
        List<TemplatePO> updatePos = new ArrayList<>();
        for (TemplatePO item : templateList) {
            // A template whose file cannot be read or decoded is logged and skipped; the others
            // still go through.
            try (InputStream is = fileClient.downLoadToInputStream(item.getFileTemplateName())) {
                item.setFileTemplateContent(IOUtils.toString(is, StandardCharsets.UTF_8));
            } catch (Exception e) {
                log.error("下载模板异常：{}", e.getMessage());
                continue;
            }

            // The update object holds only the id and the content, so the other columns of the row
            // are not copied onto it.
            TemplatePO updatePo = new TemplatePO();
            updatePo.setTemplateId(item.getTemplateId());
            updatePo.setFileTemplateContent(item.getFileTemplateContent());

            updatePos.add(updatePo);
        }

        // Writes happen only after every download has finished, and success is returned even if
        // some templates were skipped.
        updatePos.forEach(item -> {
            templateMapper.updateByPrimaryKeySelective(item);
        });
        return BaseResponse.success();
    }

    /**
     * For directory D and center "bc1", this yields "D" + separator + "bc1".
     */
    private String parentDir(String businessCenterId) {
        return fileTemplateDirPath + File.separator + businessCenterId;
    }

    /**
     * 某个业务中心存在相同文件文件
     *
     * @param originalFileName 待保存的文件名
     * @param businessCenterId 业务中心ID
     * @return 可使用的文件名
     */
    private String checkFileName(String originalFileName, String businessCenterId) {
        // A positive count for the same file name in the same business center raises
        // FILE_TEMPLATE_ALREADY_EXIST; otherwise the name is returned unchanged.
        int count = templateMapper.findByFileTemplateNameAndBusinessCenterId(originalFileName, businessCenterId);
        if (count > 0) {
            log.warn("## 该业务中心下已有同名的模板文件");
            //同一个业务中心下已经存在该文件，抛出异常
            throw new FDSException(FDSResponseInfoEnum.FILE_TEMPLATE_ALREADY_EXIST);
        }
        return originalFileName;
    }

    /**
     * 转换为返回模板VO
     *
     * @param templatePo 模板PO
     * @return 返回模板VO
     */
    private TemplateRspVO convertToTemplateVO(TemplatePO templatePo) {
        TemplateRspVO templateRspVO = new TemplateRspVO();
        // Same-named properties are copied first; mappingField then fills the fields whose names
        // or forms differ.
        BeanUtils.copyProperties(templatePo, templateRspVO);
        templateRspVO.mappingField(templatePo);
        return templateRspVO;
    }

    private TemplateRspVO buildTemplateVO(TemplatePO templatePo) {
        return TemplateRspVO.builder().fileTemplateId(templatePo.getTemplateId()).fileTemplateName(templatePo.getTemplateName()).businessCenterId(templatePo.getBusinessCenterId()).build();
    }


    /**
     * 判断是否为复杂类型文件
     *
     * @param templatePo 模板数据对象
     * @return true：复杂类型
     */
    private boolean isComplexTemplate(TemplatePO templatePo) {
        // Objects.equals keeps this false rather than throwing when codeOf yields null.
        return Objects.equals(TemplateTypeEnum.COMPLEX, TemplateTypeEnum.codeOf(templatePo.getTemplateType()));
    }

    /**
     * 删除模板文件
     *
     * @param templatePo 模板对象数据
     */
    private void deleteTemplateFile(TemplatePO templatePo) {
        // 复杂类型删除文件
        String filePath = parentDir(templatePo.getBusinessCenterId()) + File.separator + templatePo.getFileTemplateName();
        // The path mirrors the local copy layout: parentDir of the business center plus the stored
        // file name.
        File file = new File(filePath);
        if (file.exists()) {
            try {
                // A missing file is skipped silently, and a failed delete is only logged.
                FileUtils.forceDelete(file);
            } catch (IOException e) {
                log.error("## 删除模板文件失败: {}", filePath);
            }
        }
    }
}
