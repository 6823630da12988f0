package com.quanovio.filedownload.core.model.temptemplate.bo;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  临时模板列表数据类
 */
@Data
@NoArgsConstructor
public class TempTemplateDataBO {

    /**临时模板ID**/
    private Integer tempTemplateId;

    /**导出文件名**/
    private String fileName;

    /**菜单编码**/
    private String menuCode;

    /**标签编码**/
    private String tabCode;

    /**创建时间**/
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    /**修改时间**/
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
