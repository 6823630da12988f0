package com.quanovio.filedownload.console.service.tepmtepmlate;

import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryFieldReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryFieldRspBO;

/**
 * 临时模板：按功能查询可选表头
 */
public interface TempTemplateService {

    /**
     * 根据功能（functionId 或 functionCode）获取其模板的表头
     *
     * @param reqBO 功能id/编码
     * @return 表头列表；功能或模板不存在时返回失败码
     */
    BaseResponse<TempTemplateQryFieldRspBO> getAttrsByFunc(TempTemplateQryFieldReqBO reqBO);
}
