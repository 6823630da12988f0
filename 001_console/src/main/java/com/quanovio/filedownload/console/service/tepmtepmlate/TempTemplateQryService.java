package com.quanovio.filedownload.console.service.tepmtepmlate;

import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryDetailReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryDetailRspBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryListReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryListRspBO;

/**
 * 临时模板查询
 */
public interface TempTemplateQryService {

    /**
     * 查询临时模板详情
     *
     * @param reqBO 模板id
     * @return 文件名与表头映射；模板不存在时返回失败码（data 为 null）
     */
    BaseResponse<TempTemplateQryDetailRspBO> qryDetail(TempTemplateQryDetailReqBO reqBO);

    /**
     * 查询某用户在某功能下的临时模板列表
     *
     * @param reqBO 功能id/编码、用户、菜单、标签
     * @return 临时模板列表
     */
    BaseResponse<TempTemplateQryListRspBO> qryList(TempTemplateQryListReqBO reqBO);
}
