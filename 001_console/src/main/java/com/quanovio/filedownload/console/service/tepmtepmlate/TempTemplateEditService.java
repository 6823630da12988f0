package com.quanovio.filedownload.console.service.tepmtepmlate;

import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateEditReqBO;

/**
 * 临时模板修改
 */
public interface TempTemplateEditService {

    /**
     * 修改临时模板的文件名和表头
     *
     * @param reqBO 模板id、文件名、表头
     * @return 处理结果
     */
    BaseResponse editTempTemplate(TempTemplateEditReqBO reqBO);
}
