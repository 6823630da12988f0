package com.quanovio.filedownload.core.model.temptemplate.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  临时模板新增响应类
 */
@Data
@NoArgsConstructor
public class TempTemplateAddRspBO {

    /**临时模板ID**/
    private Integer tempTemplateId;

}
