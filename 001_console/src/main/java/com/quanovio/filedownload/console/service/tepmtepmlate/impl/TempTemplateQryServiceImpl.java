/*
 * Reads temporary templates in two ways. qryDetail loads one row by id and parses its stored
 * mapping JSON back into MappingDataBO objects, which keep the headOrder order that toMappingJson
 * wrote. qryList resolves the function first, then filters the user's rows by the resolved
 * function id and by the optional menu and tab codes. It maps each row to a summary that leaves
 * out the mapping.
 */
package com.quanovio.filedownload.console.service.tepmtepmlate.impl;

import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateQryService;
import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.dao.entity.TempTemplatePO;
import com.quanovio.filedownload.core.dao.mapper.TempTemplateMapper;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.function.response.FunctionDefineRspVO;
import com.quanovio.filedownload.core.model.temptemplate.bo.MappingDataBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateDataBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryDetailReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryDetailRspBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryListReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryListRspBO;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 临时模板查询：详情（任务提交时也用它取文件名和表头）与某用户在某功能下的列表
 */
@Service
public class TempTemplateQryServiceImpl implements TempTemplateQryService {

    @Autowired
    private TempTemplateService tempTemplateService;

    @Autowired
    private TempTemplateMapper tempTemplateMapper;

    /**
     * 查询详情：只按模板id查询（任务提交只带模板id）
     */
    @Override
    public BaseResponse<TempTemplateQryDetailRspBO> qryDetail(TempTemplateQryDetailReqBO reqBO) {
        if (reqBO.getTemplateId() == null) {
            return BaseResponse.fail(FDSResponseInfoEnum.REQUEST_PARAM_ERROR.getErrorCode(), "临时模板ID不能为空");
        }
        TempTemplatePO where = new TempTemplatePO();
        where.setId(reqBO.getTemplateId());
        TempTemplatePO tempTemplatePo = tempTemplateMapper.getModelBy(where);
        if (tempTemplatePo == null) {
            return BaseResponse.fail(FDSResponseInfoEnum.TEMPLATE_NOT_EXIST.getErrorCode(), "临时模板不存在");
        }

        // Only the file name and the parsed header list are returned; the menu code, tab code and
        // timestamps stay out of the detail.
        TempTemplateQryDetailRspBO rspBO = new TempTemplateQryDetailRspBO();
        rspBO.setFileName(tempTemplatePo.getFileName());
        // mapping 由 TempTemplateService.toMappingJson 写入
        rspBO.setMappingList(JSON.parseArray(tempTemplatePo.getMapping(), MappingDataBO.class));
        return BaseResponse.success(rspBO);
    }

    /**
     * 查询列表：当前用户在该功能下的临时模板，传了菜单、标签编码时再按它们过滤，新建的在前
     */
    @Override
    public BaseResponse<TempTemplateQryListRspBO> qryList(TempTemplateQryListReqBO reqBO) {
        // 查询功能
        FunctionDefineRspVO functionDefine = tempTemplateService.findFunction(reqBO.getFunctionId(), reqBO.getFunctionCode());

        // Filtering on the resolved function id rather than on the request's fields lets a request
        // by code match the stored rows, because add also stores the resolved id. A missing
        // function, or a request with neither id nor code, throws FDSException from findFunction
        // before any query runs.
        TempTemplatePO where = new TempTemplatePO();
        where.setUserId(reqBO.getUserId());
        where.setFunctionId(functionDefine.getFunctionId());
        where.setMenuCode(StringUtils.trimToNull(reqBO.getMenuCode()));
        where.setTabCode(StringUtils.trimToNull(reqBO.getTabCode()));
        // trimToNull above turns a blank menu or tab code such as "  " into null, the same value
        // as not sending one.
        List<TempTemplatePO> tempTemplatePos = tempTemplateMapper.getList(where);

        // Each row becomes a summary with its id, file name, codes and times. Callers read the
        // headers through qryDetail. No matching rows gives success with an empty list, not null.
        List<TempTemplateDataBO> templateList = new ArrayList<>();
        for (TempTemplatePO tempTemplatePo : tempTemplatePos) {
            TempTemplateDataBO dataBO = new TempTemplateDataBO();
            dataBO.setTempTemplateId(tempTemplatePo.getId());
            dataBO.setFileName(tempTemplatePo.getFileName());
            dataBO.setMenuCode(tempTemplatePo.getMenuCode());
            dataBO.setTabCode(tempTemplatePo.getTabCode());
            dataBO.setCreateTime(tempTemplatePo.getCreateTime());
            dataBO.setUpdateTime(tempTemplatePo.getUpdateTime());
            templateList.add(dataBO);
        }
        TempTemplateQryListRspBO rspBO = new TempTemplateQryListRspBO();
        rspBO.setTemplateList(templateList);
        return BaseResponse.success(rspBO);
    }
}
