package com.quanovio.filedownload.core.model.temptemplate.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  临时模板删除请求类
 */
@Data
@NoArgsConstructor
public class TempTemplateDeleteReqBO {

    /**临时模板ID**/
    private Integer templateId;
}
