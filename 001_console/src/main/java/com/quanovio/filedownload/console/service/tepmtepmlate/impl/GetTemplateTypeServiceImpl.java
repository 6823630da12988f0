package com.quanovio.filedownload.console.service.tepmtepmlate.impl;

import com.quanovio.filedownload.console.service.tepmtepmlate.GetTemplateTypeService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.dao.entity.FunctionDefinePO;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.dao.mapper.FunctionDefinePOMapper;
import com.quanovio.filedownload.core.dao.mapper.TemplatePOMapper;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.temptemplate.bo.GetTemplateTypeReqBO;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取功能所用模板的类型，data 为 templateType（1 通用，2 个性化）
 */
@Service
public class GetTemplateTypeServiceImpl implements GetTemplateTypeService {

    @Autowired
    private FunctionDefinePOMapper functionDefineMapper;

    @Autowired
    private TemplatePOMapper templateMapper;

    @Override
    public BaseResponse getTemplateType(GetTemplateTypeReqBO reqBO) {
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
        return BaseResponse.success(templatePo.getTemplateType());
    }
}
