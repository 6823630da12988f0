package com.quanovio.filedownload.core.model.temptemplate.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  临时模板列表查询请求类
 */
@Data
@NoArgsConstructor
public class TempTemplateQryListReqBO {

    /**功能编码**/
    private String functionCode;

    /**功能id**/
    private Long functionId;

    /**登录用户ID**/
    private String userId;

    /**菜单编码**/
    private String menuCode;

    /**标签编码**/
    private String tabCode;
}
