package com.quanovio.filedownload.core.model.temptemplate.bo;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  临时模板详情查询响应类
 */
@Data
@NoArgsConstructor
public class TempTemplateQryDetailRspBO {

    /**导出文件名**/
    private String fileName;

    /**表头映射**/
    private List<MappingDataBO> mappingList;
}
