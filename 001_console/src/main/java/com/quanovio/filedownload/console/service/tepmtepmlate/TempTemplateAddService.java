package com.quanovio.filedownload.console.service.tepmtepmlate;

import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateAddReqBO;

/**
 * 临时模板新增
 */
public interface TempTemplateAddService {

    /**
     * 新增临时模板
     *
     * @param reqBO 功能、用户、菜单、标签、文件名与选中的表头
     * @return 成功时 data 为 TempTemplateAddRspBO（新模板id）
     */
    BaseResponse addTempTemplate(TempTemplateAddReqBO reqBO);
}
