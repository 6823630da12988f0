/*
 * Carries the fields of a template create or update request, checks them, and copies them onto a
 * TemplatePO. Bean Validation groups split the constraints: TemplateId guards the id, and Add
 * guards the fields a new template needs. checkTemplateDefinition adds checks that depend on the
 * template type. confirmAuthority turns authIdentityEnum into the isNormalManager code, and the
 * two mappingField methods write the request onto a persistence object for an update or an insert.
 */
package com.quanovio.filedownload.core.model.template.request;

import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.enums.AuthIdentityEnum;
import com.quanovio.filedownload.core.enums.TargetFileTypeEnum;
import com.quanovio.filedownload.core.enums.TemplateTypeEnum;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;

import java.io.Serializable;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;

@Data
@Slf4j
public class TemplateDefinitionReqVO implements Serializable {

    /**
     * Marker types used only as validation group keys; a constraint is checked only when
     * validation runs with its group.
     */
    public interface TemplateId {}
    public interface Add{}

    /**
     * Required and at least 0 when validating with the TemplateId group; under Add the id may be
     * null.
     */
    @NotNull(groups = {TemplateId.class})
    @Min(value = 0L, groups = {TemplateId.class})
    private Long fileTemplateId;

    @NotBlank(groups = {Add.class})
    private String fileTemplateName;

    private String originalFileTemplateName;

    private String fileTemplateUrl;

    /**
     * Under Add only template type codes 1 and 2 pass, while targetFileType below allows 1 to 6.
     */
    @NotNull(groups = {Add.class})
    @Min(value = 1, groups = {Add.class})
    @Max(value = 2, groups = {Add.class})
    private Integer fileTemplateType;
    @NotNull(groups = {Add.class})
    @Min(value = 1, groups = {Add.class})
    @Max(value = 6, groups = {Add.class})
    private Integer targetFileType;

    @NotBlank(groups = {Add.class})
    private String businessCenterId;

    private String mapping;

    private String remark;

    private String userId;

    private AuthIdentityEnum authIdentityEnum;

    private Integer isNormalManager;

    public void checkTemplateDefinition() {
        // The returned enum is discarded, so this line matters only for what codeOf does with the
        // code.
        TargetFileTypeEnum.codeOf(targetFileType);
        switch (TemplateTypeEnum.codeOf(fileTemplateType)) {
            case GENERAL:
                if (StringUtils.isBlank(getMapping())) {
                    log.error("## 通用场景: mapping 映射 json 为空 ...");
                    throw new FDSException(FDSResponseInfoEnum.MAPPING_IS_NULL);
                }
                try {
                    // wrap the mapping so that any JSON value can be validated as an object member
                    String jsonFormat = String.format("{\"test\":%s}", mapping);
                    // For example, a mapping of [1,2] is parsed as {"test":[1,2]}; any parse
                    // failure is reported as MAPPING_NOT_JSON rather than as the original
                    // exception.
                    JSON.parseObject(jsonFormat);
                } catch (Exception e) {
                    log.error("## 新增的 mapping json 格式错误...");
                    throw new FDSException(FDSResponseInfoEnum.MAPPING_NOT_JSON);
                }
                break;
            case COMPLEX:
                if (StringUtils.isBlank(getOriginalFileTemplateName())) {
                    log.error("## 复杂文件类型: xml 文件模板名不能为空 ...");
                    throw new FDSException(FDSResponseInfoEnum.XML_TEMPLATE_NAME_IS_NULL);
                }
                break;
            default:
                break;
        }
    }

    public Integer confirmAuthority() {
        // authIdentityEnum must be set first, because switching on null throws
        // NullPointerException. Every identity other than SUPER_MANAGER gets the NORMAL_MANAGER
        // code.
        switch (authIdentityEnum) {
            case SUPER_MANAGER:
                setIsNormalManager(AuthIdentityEnum.SUPER_MANAGER.getCode());
                break;
            default:
                setIsNormalManager(AuthIdentityEnum.NORMAL_MANAGER.getCode());
                break;
        }
        return isNormalManager;
    }

    /**
     * Copies the id, name, type and original file name onto the given PO and records the user as
     * updater; the add variant leaves out the id and records the user as creator instead.
     */
    public void mappingFieldForUpdate(TemplatePO templatePo) {
        templatePo.setTemplateId(this.getFileTemplateId());
        templatePo.setTemplateName(this.getFileTemplateName());
        templatePo.setTemplateType(this.getFileTemplateType());
        templatePo.setFileTemplateName(this.getOriginalFileTemplateName());
        templatePo.setUpdateUserId(this.getUserId());
    }

    public void mappingFieldForAdd(TemplatePO templatePo) {
        templatePo.setTemplateName(this.getFileTemplateName());
        templatePo.setTemplateType(this.getFileTemplateType());
        templatePo.setFileTemplateName(this.getOriginalFileTemplateName());
        templatePo.setCreateUserId(this.getUserId());
    }
}
