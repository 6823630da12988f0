/*
 * Resolves a function by id or code through FunctionDefineService, then resolves its template
 * through TemplateService, and offers the general template's mapping as the selectable headers.
 * findFunction and findTemplate throw FDSException instead of returning failure responses. Every
 * caller in these services therefore stops at the first missing piece.
 */
package com.quanovio.filedownload.console.service.tepmtepmlate.impl;

import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.console.service.function.FunctionDefineService;
import com.quanovio.filedownload.console.service.template.TemplateService;
import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.enums.TemplateTypeEnum;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.function.response.FunctionDefineRspVO;
import com.quanovio.filedownload.core.model.temptemplate.bo.FieldDataBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryFieldReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryFieldRspBO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 按功能查询可选表头：功能 -> 模板 -> 通用模板的 mapping（headName/headOrder/rspKey/valueChangeRule 数组），
 * 个性化模板没有可选表头，返回空列表。
 */
@Service
public class TempTemplateServiceImpl implements TempTemplateService {

    @Autowired
    private FunctionDefineService functionDefineService;

    @Autowired
    private TemplateService templateService;

    @Override
    public BaseResponse<TempTemplateQryFieldRspBO> getAttrsByFunc(TempTemplateQryFieldReqBO reqBO) {
        // A missing function or template throws here, so the field list below is built only for an
        // existing template.
        TemplatePO templatePo = findTemplate(reqBO.getFunctionId(), reqBO.getFunctionCode());

        // The list stays empty, giving success with no fields, for a personalized template, a
        // template with a null type, or a blank mapping.
        List<FieldDataBO> fieldList = new ArrayList<>();
        // 只有通用模板的 mapping 是表头映射JSON（新增模板时已校验过格式）
        if (templatePo.getTemplateType() != null && templatePo.getTemplateType() == TemplateTypeEnum.GENERAL.getCode()
                && StringUtils.isNotBlank(templatePo.getMapping())) {
            fieldList.addAll(JSON.parseArray(templatePo.getMapping(), FieldDataBO.class));
            // Fields without headOrder sort last, and the sort is stable: orders 3, null, 1 come
            // out as 1, 3, null.
            fieldList.sort(Comparator.comparing(FieldDataBO::getHeadOrder, Comparator.nullsLast(Comparator.naturalOrder())));
        }

        TempTemplateQryFieldRspBO rspBO = new TempTemplateQryFieldRspBO();
        rspBO.setFieldList(fieldList);
        return BaseResponse.success(rspBO);
    }

    @Override
    public FunctionDefineRspVO findFunction(Long functionId, String functionCode) {
        // isEmpty is used rather than isBlank, so a code made only of spaces passes this check and
        // is handed to the lookup.
        if (functionId == null && StringUtils.isEmpty(functionCode)) {
            throw new FDSException(FDSResponseInfoEnum.REQUEST_PARAM_ERROR.getErrorCode(), "functionId，functionCode二者必传其一");
        }
        return functionDefineService.findByIdOrCode(functionId, functionCode);
    }

    @Override
    public TemplatePO findTemplate(Long functionId, String functionCode) {
        // The function's templateId goes straight to findById, and a null result becomes the
        // template-not-exist FDSException.
        TemplatePO templatePo = templateService.findById(findFunction(functionId, functionCode).getTemplateId());
        if (templatePo == null) {
            throw new FDSException(FDSResponseInfoEnum.TEMPLATE_NOT_EXIST.getErrorCode(), "功能的文件模板不存在");
        }
        return templatePo;
    }
}
