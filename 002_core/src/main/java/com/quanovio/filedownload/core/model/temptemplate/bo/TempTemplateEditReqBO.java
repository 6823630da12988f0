package com.quanovio.filedownload.core.model.temptemplate.bo;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  临时模板修改请求类：fileName、mappingList 为空时保持原值
 */
@Data
@NoArgsConstructor
public class TempTemplateEditReqBO {

    /**临时模板ID**/
    private Integer templateId;

    /**导出文件名**/
    private String fileName;

    /**选中的表头映射**/
    private List<MappingDataBO> mappingList;
}
