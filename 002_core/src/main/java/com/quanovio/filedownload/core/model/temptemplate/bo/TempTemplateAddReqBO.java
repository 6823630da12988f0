package com.quanovio.filedownload.core.model.temptemplate.bo;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  临时模板新增请求类
 */
@Data
@NoArgsConstructor
public class TempTemplateAddReqBO {

    /**功能id（与功能编码二者必传其一）**/
    private Long functionId;

    /**功能编码**/
    private String functionCode;

    /**登录用户ID**/
    private String userId;

    /**菜单编码**/
    private String menuCode;

    /**标签编码**/
    private String tabCode;

    /**导出文件名**/
    private String fileName;

    /**选中的表头映射**/
    private List<MappingDataBO> mappingList;
}
