package com.quanovio.filedownload.console.service.template;

import com.google.common.collect.ImmutableMap;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.PageQueryResponse;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.model.template.request.TemplateDefinitionReqVO;
import com.quanovio.filedownload.core.model.template.request.TemplateQueryReqVO;
import com.quanovio.filedownload.core.model.template.request.UploadTemplateReqVO;
import com.quanovio.filedownload.core.model.template.response.TemplateRspVO;

import java.util.List;

/**
 * 文件模板Service
 * <p>
 */
public interface TemplateService {

    /**
     * 保存下载模板信息
     *
     * @param templateDefinitionReqVO 文件模板Post请求对象
     * @return 0 : 保存失败。 1：保持成功
     */
    int saveTemplate(TemplateDefinitionReqVO templateDefinitionReqVO);

    /**
     * 修改下载模板信息
     *
     * @param templateDefinitionReqVO 文件模板Put请求对象
     * @return 0 : 修改失败。 1：修改成功
     */
    int updateTemplate(TemplateDefinitionReqVO templateDefinitionReqVO);

    /**
     * 上传模板文件
     *
     * @param uploadTemplateReqBO
     * @return 上传后的模板文件路径
     */
    ImmutableMap<String, String> uploadTemplate(UploadTemplateReqVO uploadTemplateReqBO);

    /**
     * 删除下载模板数据详情
     *
     * @param reqBO 模板请求
     * @return
     */
    BaseResponse deleteTemplate(TemplateDefinitionReqVO reqBO);

    /**
     * 查询下载模板信息
     *
     * @param templateQuery 查询模板请求入参
     * @return 模板查询返回结果
     */
    TemplateRspVO queryTemplate(TemplateQueryReqVO templateQuery);

    /**
     * 查询下载模板列表
     *
     * @param templateQueryReqVO 下载模板数据返回VO模型
     * @return 返回执行结果
     */
    BaseResponse<PageQueryResponse> queryTemplateList(TemplateQueryReqVO templateQueryReqVO);

    /**
     * 查询下载模板列表：简略版
     *
     * @param templateQuery 查询模板请求入参
     * @return 模板信息
     */
    List<TemplateRspVO> queryTemplateListSelected(TemplateQueryReqVO templateQuery);

    /**
     * 查询某个模板信息
     * @param templateId 模板ID
     * @return 模板信息
     */
    TemplatePO findById(Long templateId);

    /**
     * 下载模板进行备份
     */
    BaseResponse backup();
}
