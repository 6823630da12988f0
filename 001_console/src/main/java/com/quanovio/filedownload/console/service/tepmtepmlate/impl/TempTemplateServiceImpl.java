package com.quanovio.filedownload.console.service.tepmtepmlate.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.dao.entity.FunctionDefinePO;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.dao.mapper.FunctionDefinePOMapper;
import com.quanovio.filedownload.core.dao.mapper.TemplatePOMapper;
import com.quanovio.filedownload.core.enums.TemplateTypeEnum;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.temptemplate.bo.FieldDataBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryFieldReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryFieldRspBO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 按功能查询可选表头：功能 -> 模板 -> 通用模板的 mapping（headName/headOrder/rspKey/valueChangeRule 数组），
 * 个性化模板没有可选表头，返回空列表。
 */
@Service
public class TempTemplateServiceImpl implements TempTemplateService {

    private static final Logger log = LoggerFactory.getLogger(TempTemplateServiceImpl.class);

    @Autowired
    private FunctionDefinePOMapper functionDefineMapper;

    @Autowired
    private TemplatePOMapper templateMapper;

    @Override
    public BaseResponse<TempTemplateQryFieldRspBO> getAttrsByFunc(TempTemplateQryFieldReqBO reqBO) {
        Long functionId = reqBO.getFunctionId();
        String functionCode = reqBO.getFunctionCode();
        if (functionId == null && StringUtils.isEmpty(functionCode)) {
            return BaseResponse.fail(FDSResponseInfoEnum.REQUEST_PARAM_ERROR.getErrorCode(), "functionId，functionCode二者必传其一");
        }
        // 查询功能
        FunctionDefinePO functionDefinePo = functionDefineMapper.findByIdAndCode(functionId, StringUtils.trimToNull(functionCode));
        if (functionDefinePo == null) {
            if (functionId != null && StringUtils.isNotEmpty(functionCode)) {
                return BaseResponse.fail(FDSResponseInfoEnum.FUNCTION_ID_AND_CODE_NOT_EXIST);
            }
            return BaseResponse.fail(functionId != null ? FDSResponseInfoEnum.FUNCTION_NOT_EXIST : FDSResponseInfoEnum.FUNCTION_CODE_NOT_EXIST);
        }
        // 查询功能的模板
        TemplatePO templatePo = functionDefinePo.getTemplateId() == null ? null : templateMapper.selectByPrimaryKey(functionDefinePo.getTemplateId());
        if (templatePo == null) {
            return BaseResponse.fail(FDSResponseInfoEnum.TEMPLATE_NOT_EXIST.getErrorCode(), "功能的文件模板不存在");
        }

        List<FieldDataBO> fieldList = new ArrayList<>();
        // 只有通用模板的 mapping 是表头映射JSON
        if (templatePo.getTemplateType() != null && templatePo.getTemplateType() == TemplateTypeEnum.GENERAL.getCode()
                && StringUtils.isNotBlank(templatePo.getMapping())) {
            try {
                List<FieldDataBO> parsed = JSON.parseArray(templatePo.getMapping(), FieldDataBO.class);
                if (parsed != null) {
                    fieldList.addAll(parsed);
                }
            } catch (JSONException e) {
                log.error("模板mapping解析失败, templateId:{}", templatePo.getTemplateId(), e);
                return BaseResponse.fail(FDSResponseInfoEnum.MAPPING_NOT_JSON);
            }
            fieldList.sort(Comparator.comparing(FieldDataBO::getHeadOrder, Comparator.nullsLast(Comparator.naturalOrder())));
        }

        TempTemplateQryFieldRspBO rspBO = new TempTemplateQryFieldRspBO();
        rspBO.setFieldList(fieldList);
        return BaseResponse.success(rspBO);
    }
}
