package com.quanovio.filedownload.console.service.tepmtepmlate;

import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateDeleteReqBO;

/**
 * 临时模板删除
 */
public interface TempTemplateDeleteService {

    /**
     * 删除临时模板
     *
     * @param reqBO 模板id
     * @return 处理结果
     */
    BaseResponse delete(TempTemplateDeleteReqBO reqBO);
}
