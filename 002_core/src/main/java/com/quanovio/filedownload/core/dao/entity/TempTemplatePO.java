package com.quanovio.filedownload.core.dao.entity;

import java.util.Date;

import lombok.Data;

/**
 * 临时模板表 temp_template：用户为某个功能自选的导出列（表头映射）和文件名。
 * 作为 TempTemplateMapper 的条件对象时，为 null 的字段不参与条件。
 */
@Data
public class TempTemplatePO {
    private Integer id;// 临时模板id
    private String userId;// 所属用户id
    private Long functionId;// 功能id
    private String functionCode;// 功能编码
    private String menuCode;// 菜单编码
    private String tabCode;// 标签编码
    private String fileName;// 导出文件名
    private String mapping;// 映射JSON（MappingDataBO 数组）
    private Date createTime;// 创建时间
    private Date updateTime;// 修改时间
}
