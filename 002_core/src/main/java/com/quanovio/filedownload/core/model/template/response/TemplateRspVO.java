/*
 * Carries one file template's details in a response, filled from a stored template record by
 * mappingField, which copies ids, names and type codes, looks up readable descriptions for the
 * template and target file types, and takes the original file name from the stored path.
 */
package com.quanovio.filedownload.core.model.template.response;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.annotation.JSONField;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.enums.TargetFileTypeEnum;
import com.quanovio.filedownload.core.enums.TemplateTypeEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TemplateRspVO implements Serializable {
    private Long fileTemplateId;

    private String fileTemplateName;

    private String fileTemplateUrl;

    private String businessCenterId;

    private String fileTemplateTypeDesc;

    private Integer fileTemplateType;

    private String targetFileTypeDesc;

    private Integer targetFileType;

    private String originalFileTemplateName;

    private String mapping;

    private String remark;

    /**
     * Fastjson writes this timestamp as text in the given pattern.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createTime;

    /**
     * Only the fields set below change; the rest keep their current values.
     */
    public void mappingField(TemplatePO templatePo) {
        setFileTemplateName(templatePo.getTemplateName());
        setFileTemplateId(templatePo.getTemplateId());
        // The URL field is filled from the record's stored file path, not its template name.
        setFileTemplateUrl(templatePo.getFileTemplateName());
        setFileTemplateType(templatePo.getTemplateType());
        setFileTemplateTypeDesc(TemplateTypeEnum.codeOf(templatePo.getTemplateType()).getDesc());
        setTargetFileTypeDesc(TargetFileTypeEnum.codeOf(templatePo.getTargetFileType()).getDesc());
        // the original file name is the last path segment of the stored template path
        final String originalFileName;
        // A null or empty path gives an empty original name, so the split below never runs on
        // null.
        if (StrUtil.isNotEmpty(templatePo.getFileTemplateName())){
            // For "a/b/report.xlsx" this gives "report.xlsx"; a path with no slash is kept whole.
            originalFileName = templatePo.getFileTemplateName().split("/")[templatePo.getFileTemplateName().split("/").length - 1];
        }else {
            originalFileName = "";
        }
        setOriginalFileTemplateName(originalFileName);

    }
}
