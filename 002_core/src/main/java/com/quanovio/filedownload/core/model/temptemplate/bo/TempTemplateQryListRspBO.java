package com.quanovio.filedownload.core.model.temptemplate.bo;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  临时模板查询响应类
 */
@Data
@NoArgsConstructor
public class TempTemplateQryListRspBO {

    /**临时模板列表**/
    private List<TempTemplateDataBO> templateList;

}
