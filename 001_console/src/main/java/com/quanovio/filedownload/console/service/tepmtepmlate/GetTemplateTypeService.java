package com.quanovio.filedownload.console.service.tepmtepmlate;

import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.temptemplate.bo.GetTemplateTypeReqBO;

/**
 * 获取功能所用模板的类型
 */
public interface GetTemplateTypeService {

    /**
     * 获取模板类型
     *
     * @param reqBO 功能id/编码
     * @return 成功时 data 为模板类型（1 通用，2 个性化）
     */
    BaseResponse getTemplateType(GetTemplateTypeReqBO reqBO);
}
