/*
 * Holds the paged filter for template queries plus the caller's identity, from which
 * confirmAuthority derives the isNormalManager code.
 */
package com.quanovio.filedownload.core.model.template.request;

import com.alibaba.fastjson.annotation.JSONField;
import com.quanovio.filedownload.core.common.PageQueryRequest;
import com.quanovio.filedownload.core.enums.AuthIdentityEnum;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class TemplateQueryReqVO extends PageQueryRequest implements Serializable {

    private Long fileTemplateId;

    private String fileTemplateName;

    private Integer fileTemplateType;

    private Integer targetFileType;

    /**
     * fastjson parses and writes both creation-time bounds in the year-month-day
     * hour:minute:second pattern given here.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime startCreateTime;

    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime endCreateTime;

    private String userId;

    private AuthIdentityEnum authIdentityEnum;

    private Integer isNormalManager;

    public Integer confirmAuthority() {
        // Same mapping as in the definition request: a null identity throws NullPointerException,
        // SUPER_MANAGER keeps its own code, and all others become NORMAL_MANAGER.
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
}
