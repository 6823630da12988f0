/*
 * Exports function configurations as a zip and imports them back. On export, each function found
 * by id or code is checked for its service definition, HTTP service config and template rows.
 * Those rows are bundled into a config.json in a per-function folder under a timestamped temp
 * directory, and the template file is downloaded next to it for COMPLEX templates. The config
 * folder is then zipped, uploaded through FileClient, and the temp directory deleted. On import,
 * the zip is fetched over HTTP or from file storage and unzipped. Each top-level entry goes to
 * parserConfig through the self proxy, so every function is written in its own transaction. The
 * temp folder is always removed afterwards.
 */
package com.quanovio.filedownload.console.service.configuration.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.text.StrBuilder;
import cn.hutool.core.text.StrFormatter;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.console.service.configuration.ConfigurationService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.Consts;
import com.quanovio.filedownload.core.dao.entity.FunctionDefinePO;
import com.quanovio.filedownload.core.dao.entity.HttpServiceConfigPO;
import com.quanovio.filedownload.core.dao.entity.ServiceDefinePO;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.dao.mapper.FunctionDefinePOMapper;
import com.quanovio.filedownload.core.dao.mapper.HttpServiceConfigPOMapper;
import com.quanovio.filedownload.core.dao.mapper.ServiceDefinePOMapper;
import com.quanovio.filedownload.core.dao.mapper.TemplatePOMapper;
import com.quanovio.filedownload.core.enums.TemplateTypeEnum;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.model.configrartion.bo.ConfigurationInfoDataBo;
import com.quanovio.filedownload.core.model.configrartion.bo.ConfigurationServiceReqBo;
import com.quanovio.filedownload.core.model.configrartion.bo.ConfigurationServiceRspBo;
import com.quanovio.plugin.file.FileClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 配置导入/导出
 *
 */
@Service
public class ConfigurationServiceImpl implements ConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationServiceImpl.class);

    /**
     * Root of local temp storage. init appends CONFIGURATION to it to form the folder that both
     * export and import work under.
     */
    @Value("${file.tmpDir}")
    private String fileTmpDir;

    //配置临时存放文件夹
    private String configurationFilePath;

    /**
     * The mappers and file client are set once by the constructor and shared by export and import.
     */
    private final FunctionDefinePOMapper functionDefinePOMapper;
    private final TemplatePOMapper templatePOMapper;
    private final ServiceDefinePOMapper serviceDefinePOMapper;
    private final HttpServiceConfigPOMapper httpServiceConfigPOMapper;
    private final FileClient fileClient;

    //经代理调用 parserConfig，使其 @Transactional 生效
    @Lazy
    @Autowired
    private ConfigurationServiceImpl self;

    public ConfigurationServiceImpl(FunctionDefinePOMapper functionDefinePOMapper,
                                    TemplatePOMapper templatePOMapper,
                                    ServiceDefinePOMapper serviceDefinePOMapper,
                                    HttpServiceConfigPOMapper httpServiceConfigPOMapper,
                                    FileClient fileClient) {
        this.functionDefinePOMapper = functionDefinePOMapper;
        this.templatePOMapper = templatePOMapper;
        this.serviceDefinePOMapper = serviceDefinePOMapper;
        this.httpServiceConfigPOMapper = httpServiceConfigPOMapper;
        this.fileClient = fileClient;
    }

    /**
     * Runs after field injection, so fileTmpDir is already set here; in the constructor it would
     * still be null.
     */
    @PostConstruct
    private void init() {
        configurationFilePath = fileTmpDir + File.separator + "CONFIGURATION";
    }

    /**
     * 导出功能数据对应的配置信息
     *
     * @param configurationServiceReqBo 导出配置接口请求参数
     * @return 返回配置文件下载路径
     */
    @Override
    public BaseResponse<ConfigurationServiceRspBo> exportConfiguration(ConfigurationServiceReqBo configurationServiceReqBo) {
        log.info("导出配置信息开始。");
        List<FunctionDefinePO> functionDefinePOList = new ArrayList<>();
        // Ids and codes are queried separately and appended, so a function matched by both an id
        // and a code is in the list twice and is processed twice.
        if (CollectionUtil.isNotEmpty(configurationServiceReqBo.getFunctionIds())) {
            functionDefinePOList.addAll(functionDefinePOMapper.findByIdOrCodeBatch(configurationServiceReqBo.getFunctionIds(), null));
        }
        if (CollectionUtil.isNotEmpty(configurationServiceReqBo.getFunctionCodes())) {
            functionDefinePOList.addAll(functionDefinePOMapper.findByIdOrCodeBatch(null, configurationServiceReqBo.getFunctionCodes()));
        }
        // Nothing to export, so no temp folder is created.
        if (CollectionUtil.isEmpty(functionDefinePOList)) {
            return BaseResponse.fail("未获取到功能信息!");
        }
        //获取配置存放文件夹
        String currentFolderName = new DateTime().toString("yyyyMMddHHmmss");
        String configPathPrefix = configurationFilePath + File.separator + currentFolderName;
        log.info("本次配置临时存放路径：{}", configPathPrefix);

        List<Long> successFunctionIds = new ArrayList<>();
        // Layout is <tmp>/CONFIGURATION/<ts>/config/<functionId>/config.json. generateConfigFile
        // returns the id on success or null on failure, and both go into successFunctionIds.
        String configPrefix = configPathPrefix + File.separator + "config";
        functionDefinePOList.forEach(item -> successFunctionIds.add(generateConfigFile(item, configPrefix)));


        // The zip is written beside the config folder, as <ts>/<ts>.zip, so it does not end up
        // inside the archive it is built from.
        String zipFilePath = StrBuilder.create(configPathPrefix)
                .append(File.separator).append(currentFolderName).append(".zip").toString();
        //将配置文件压缩
        try {
            ZipUtil.zip(configPrefix, zipFilePath);
        } catch (Exception e) {
            log.error("压缩配置导出文件夹异常：", e);
            deleteTempFile(configPathPrefix);
            return BaseResponse.fail("压缩配置导出文件夹异常！");
        }
        //上传文件到文件服务器
        String accessPath = uploadFile(zipFilePath, currentFolderName + ".zip");
        //删除本地临时压缩文件夹
        deleteTempFile(configPathPrefix);
        // The temp folder has already been deleted on both branches; a null path means uploadFile
        // failed.
        if (StrUtil.isEmpty(accessPath)) {
            return BaseResponse.fail("上传配置文件信息至文件存储失败！");
        }

        ConfigurationServiceRspBo rspBo = ConfigurationServiceRspBo.builder().configFilePath(accessPath).build();
        //过滤掉导出成功的功能
        functionDefinePOList = functionDefinePOList.stream().filter(item -> !successFunctionIds.contains(item.getFunctionId())).collect(Collectors.toList());
        if (CollectionUtil.isNotEmpty(functionDefinePOList)) {
            rspBo.setFailCode(functionDefinePOList.stream().map(item -> item.getFunctionId()).collect(Collectors.toList()));
        }
        log.info("功能配置导出完成。");
        return BaseResponse.success(rspBo);
    }

    /**
     * Returns the function id when config.json (and any COMPLEX template file) was written,
     * otherwise null. Checks run in order: service id, template id, service row, HTTP config row,
     * template row. A failure at any check writes nothing to disk.
     */
    private Long generateConfigFile(FunctionDefinePO functionPo, String configPathPrefix) {
        //根据功能信息查询关联的服务信息
        if (ObjectUtil.isEmpty(functionPo.getServiceId())) {
            log.error("功能[id={},code={}]无对应服务信息，请检查配置！", functionPo.getFunctionId(), functionPo.getFunctionCode());
            return null;
        }
        if (ObjectUtil.isEmpty(functionPo.getTemplateId())) {
            log.error("功能[id={},code={}]未绑定模板，请检查配置！", functionPo.getFunctionId(), functionPo.getFunctionCode());
            return null;
        }
        ServiceDefinePO serviceDefinePo = serviceDefinePOMapper.selectByPrimaryKey(functionPo.getServiceId());
        if (ObjectUtil.isEmpty(serviceDefinePo)) {
            log.error("功能[id={},code={}]无对应服务信息，请检查配置！", functionPo.getFunctionId(), functionPo.getFunctionCode());
            return null;
        }
        HttpServiceConfigPO httpServiceConfigPo = httpServiceConfigPOMapper.selectByServiceId(serviceDefinePo.getServiceId());
        if (ObjectUtil.isEmpty(httpServiceConfigPo)) {
            log.error("功能[id={},code={}]无对应服务信息，请检查配置！", functionPo.getFunctionId(), functionPo.getFunctionCode());
            return null;
        }
        TemplatePO templatePo = templatePOMapper.selectByPrimaryKey(functionPo.getTemplateId());
        if (ObjectUtil.isEmpty(templatePo)) {
            log.error("功能[id={},code={}]未绑定模板，请检查配置！", functionPo.getFunctionId(), functionPo.getFunctionCode());
            return null;
        }

        ConfigurationInfoDataBo configurationData = ConfigurationInfoDataBo.builder()
                .functionInfo(functionPo)
                .serviceDefineInfo(serviceDefinePo)
                .httpServiceConfigInfo(httpServiceConfigPo)
                .templateInfo(templatePo)
                .build();

        String currentFunctionFolder = configPathPrefix + File.separator + functionPo.getFunctionId();
        String configJsonFilePath = currentFunctionFolder + File.separator + "config.json";
        FileUtil.writeString(JSON.toJSONString(configurationData), configJsonFilePath, StandardCharsets.UTF_8);

        // Only COMPLEX templates have a file in file storage to copy; other template types are
        // exported as JSON only.
        if (TemplateTypeEnum.COMPLEX.getCode() == templatePo.getTemplateType()) {
            log.info("此功能对应模板为个性化模板，开始下载个性化模板文件");
            //获取模板文件，放入缓存文件夹
            try (InputStream tempFileIs = fileClient.downLoadToInputStream(templatePo.getFileTemplateName())) {
                if (null != tempFileIs) {
                    // The local name is the text after the last '/', so "tpl/a/report.xlsx" is
                    // saved as report.xlsx. A null stream writes no file, but the function still
                    // counts as exported.
                    final String templateFilePath = currentFunctionFolder + File.separator + StrUtil.subAfter(templatePo.getFileTemplateName(), "/", true);
                    FileUtil.writeFromStream(tempFileIs, templateFilePath);
                }
            } catch (Exception e) {
                log.error("下载个性化模板文件异常：{}", e);
                //模板文件缺失的功能不放入导出文件，记为导出失败
                deleteTempFile(currentFunctionFolder);
                return null;
            }
        }
        return functionPo.getFunctionId();
    }

    /**
     * 导入配置数据
     *
     * @param configurationServiceReqBo 导入接口请求参数
     * @return 导入结果
     */
    @Override
    public BaseResponse<ConfigurationServiceRspBo> importConfiguration(ConfigurationServiceReqBo configurationServiceReqBo) {
        //1-判断配置文件访问路径是否不为空
        if (StrUtil.isEmpty(configurationServiceReqBo.getConfigFilePath())) {
            return BaseResponse.fail("配置文件路径不能为空！");
        }
        // Layout is <tmp>/CONFIGURATION/<ts>/config/<ts>.zip. Everything under <ts> is deleted in
        // the finally block below.
        String currentFolderName = new DateTime().toString("yyyyMMddHHmmss");
        String configPathPrefix = configurationFilePath + File.separator + currentFolderName;

        String zipFilePath = StrBuilder.create(configPathPrefix)
                .append(File.separator).append("config").append(File.separator)
                .append(currentFolderName).append(".zip").toString();
        //2-根据访问路径查询配置文件，下载到本地
        if (StrUtil.contains(configurationServiceReqBo.getConfigFilePath(), "http")) {
            try {
                byte[] zipBytes = HttpUtil.downloadBytes(configurationServiceReqBo.getConfigFilePath());
                if (null != zipBytes) {
                    FileUtil.writeBytes(zipBytes, zipFilePath);
                }
            } catch (Exception e) {
                log.error("下载配置文件异常：{}", e);
                return BaseResponse.fail(StrFormatter.format("下载配置文件异常：{}", e.getMessage()));
            }
        } else {
            // Only IOException is turned into a failure response here; other exceptions from the
            // client propagate to the caller.
            try (InputStream zipIs = fileClient.downLoadToInputStream(configurationServiceReqBo.getConfigFilePath())) {
                if (null != zipIs) {
                    FileUtil.writeFromStream(zipIs, zipFilePath);
                }
            } catch (IOException e) {
                log.error("下载配置文件异常：{}", e);
                return BaseResponse.fail(StrFormatter.format("下载配置文件异常：{}", e.getMessage()));
            }
        }

        File zipFile = FileUtil.file(zipFilePath);
        // Catches the case where the download returned null bytes or a null stream, since nothing
        // was written then.
        if (!FileUtil.exist(zipFile)) {
            log.error("下载文件失败，文件为空。");
            return BaseResponse.fail("下载文件失败，文件为空。");
        }
        //3-解压文件并解析配置文件，导入配置（导入失败时也清除本地临时文件）
        try {
            File unZipFile = ZipUtil.unzip(zipFile);
            if (FileUtil.isNotEmpty(unZipFile)) {
                File[] files = FileUtil.ls(unZipFile.getAbsolutePath());
                // The call goes through the injected proxy so that @Transactional applies; calling
                // this.parserConfig directly would run without a transaction. importConfiguration
                // itself has no transaction, so functions imported before a failing one stay
                // committed and the exception still propagates after cleanup.
                Arrays.stream(files).forEach(item -> self.parserConfig(item, configurationServiceReqBo.isOverwrite()));
            }
        } finally {
            deleteTempFile(configPathPrefix);
        }
        return BaseResponse.success();
    }

    /**
     * Only directories are handled; plain files at the unzipped root are ignored. Inside a
     * function folder, config.json is parsed and any other file is taken as the template, with the
     * last one listed winning. Because FDSException is thrown from a method without a throws
     * clause, it is unchecked, and Spring's default rollback applies to it.
     */
    @Transactional
    public void parserConfig(File file, boolean overwrite) {
        if (FileUtil.isDirectory(file)) {
            File[] files = FileUtil.ls(file.getAbsolutePath());
            AtomicReference<File> templateFileAtom = new AtomicReference<>();
            AtomicReference<ConfigurationInfoDataBo> configDataBo = new AtomicReference<>();
            Arrays.stream(files).forEach(item -> {
                if ("config.json".equals(item.getName())) {
                    String configJson = FileUtil.readString(item, StandardCharsets.UTF_8);
                    configDataBo.set(JSON.parseObject(configJson, ConfigurationInfoDataBo.class));
                } else {
                    templateFileAtom.set(item);
                }
            });

            //根据功能编号查询功能
            FunctionDefinePO functionPo = configDataBo.get().getFunctionInfo();
            // The existing function is looked up by id only; the code argument is null.
            FunctionDefinePO validateFunctionPo = functionDefinePOMapper.findByIdAndCode(functionPo.getFunctionId(), null);
            // Without overwrite, a function that already exists is skipped silently and the result
            // is still success.
            if(!overwrite && null != validateFunctionPo){
                return;
            }

            File templateFile = templateFileAtom.get();
            //模板文件上传并入库
            try (InputStream templateIo = null == templateFile ? null : IoUtil.toStream(templateFile)) {
                TemplatePO templatePo = configDataBo.get().getTemplateInfo();
                if (null != templateFile) {
                    // The upload directory is the stored name with the file name removed. For
                    // example, "tpl/a/report.xlsx" minus "report.xlsx" gives "tpl/a/". The new
                    // storage path then replaces the exported one.
                    String path = fileClient.uploadFileByInputStream(StrUtil.removeAll(templatePo.getFileTemplateName(), templateFile.getName()), templateFile.getName(), templateIo);
                    log.info("个性化模板上传完成：{}", path);
                    templatePo.setFileTemplateName(path);
                }
                templatePOMapper.insert(templatePo);

                ServiceDefinePO serviceDefinePo = configDataBo.get().getServiceDefineInfo();
                // The id is cleared so insertSelective does not reuse the exporter's id. The lines
                // below read the service id back from this same object.
                serviceDefinePo.setServiceId(null);
                serviceDefinePOMapper.insertSelective(serviceDefinePo);

                HttpServiceConfigPO httpServiceConfigPo = configDataBo.get().getHttpServiceConfigInfo();
                // The HTTP config is linked to the newly inserted service, and its own id is
                // cleared for the same reason.
                httpServiceConfigPo.setServiceId(serviceDefinePo.getServiceId());
                httpServiceConfigPo.setConfId(null);
                httpServiceConfigPOMapper.insertSelective(httpServiceConfigPo);

                // The function is re-pointed at the service and template ids held after the
                // inserts above, before it is saved.
                functionPo.setServiceId(serviceDefinePo.getServiceId());
                functionPo.setTemplateId(templatePo.getTemplateId());
                // A new function keeps its exported id on insert; an existing one is updated by
                // primary key.
                if(null == validateFunctionPo) {
                    functionDefinePOMapper.insertSelective(functionPo);
                } else {
                    functionDefinePOMapper.updateByPrimaryKeySelective(functionPo);
                }
            } catch (Exception e) {
                log.error("入库功能[{}]发生异常：{}", functionPo.getFunctionName(), e);
                throw new FDSException(StrFormatter.format("入库功能[{}]发生异常：{}", functionPo.getFunctionName(), e.getMessage()));
            }

        }
    }

    /**
     * Errors are only logged, so a failed cleanup never changes the response of export or import.
     */
    private void deleteTempFile(String folderPath) {
        try {
            FileUtil.del(folderPath);
            log.info("本地临时文件已清除！");
        } catch (Exception e) {
            log.error("删除本地文件异常：{}", e);
        }
    }

    /**
     * Uploads under a fixed storage directory and URL-decodes the returned path, e.g. "a%20b.zip"
     * becomes "a b.zip". Returns null if either the upload or the decoding throws.
     */
    private String uploadFile(String zipFilePath, String fileName) {
        String path = null;
        try (InputStream fis = FileUtil.getInputStream(zipFilePath)) {
            path = fileClient.uploadFileByInputStream("fileDownloadPlatform/CONFIGURATION", fileName, fis);
            path = URLDecoder.decode(path, Consts.UTF_8);
        } catch (Exception e) {
            log.error("上传文件发生异常：{}", e);
        }
        log.info("配置文件已上传至文件存储，路径：{}", path);
        return path;
    }

}
