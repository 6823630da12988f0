/*
 * Reports which kind of template a function uses by resolving the function and its template
 * through TempTemplateService and returning the template's type as the response data.
 */
package com.quanovio.filedownload.console.service.tepmtepmlate.impl;

import com.quanovio.filedownload.console.service.tepmtepmlate.GetTemplateTypeService;
import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.temptemplate.bo.GetTemplateTypeReqBO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取功能所用模板的类型，data 为 templateType（1 通用，2 个性化）
 */
@Service
public class GetTemplateTypeServiceImpl implements GetTemplateTypeService {

    @Autowired
    private TempTemplateService tempTemplateService;

    @Override
    public BaseResponse getTemplateType(GetTemplateTypeReqBO reqBO) {
        // A missing function or template makes findTemplate throw FDSException instead of
        // returning a failure response; a template with a null type gives success with null data.
        return BaseResponse.success(tempTemplateService.findTemplate(reqBO.getFunctionId(), reqBO.getFunctionCode()).getTemplateType());
    }
}
