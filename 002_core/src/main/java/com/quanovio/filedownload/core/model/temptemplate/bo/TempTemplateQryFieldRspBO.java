package com.quanovio.filedownload.core.model.temptemplate.bo;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  临时表头查询响应类：功能所用模板的全部表头
 */
@Data
@NoArgsConstructor
public class TempTemplateQryFieldRspBO {

    /**表头列表（按表头序号排序）**/
    private List<FieldDataBO> fieldList;
}
