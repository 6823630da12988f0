package com.quanovio.filedownload.core.dao.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 文件模板，表 template。fileTemplateName 为模板文件在文件存储中的路径，templateName 为模板名称。
 */
@Data
public class TemplatePO {
    private Long templateId;// 表 id
    private String templateName;// 模板名称
    private Integer templateType;// 模板类型 1 通用 2 复杂
    private Integer targetFileType;// 目标文件类型
    private String fileTemplateName;// 模板文件路径
    private String fileTemplateContent;// 模板文件内容
    private String mapping;// 通用模板的映射 json
    private String businessCenterId;// 业务中心id
    private String remark;// 备注
    private LocalDateTime createTime;// 创建时间
    private String createUserId;// 创建人id
    private LocalDateTime updateTime;// 修改时间
    private String updateUserId;// 修改人id
}
