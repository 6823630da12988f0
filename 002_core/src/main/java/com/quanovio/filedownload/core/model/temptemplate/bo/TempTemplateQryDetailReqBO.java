package com.quanovio.filedownload.core.model.temptemplate.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  临时模板详情查询请求类
 */
@Data
@NoArgsConstructor
public class TempTemplateQryDetailReqBO {

    /**临时模板ID**/
    private Integer templateId;
}
