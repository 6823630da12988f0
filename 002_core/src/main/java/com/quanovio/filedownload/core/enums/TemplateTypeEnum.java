/*
 * Enumerates template types: general is code 1 and personalized is code 2.
 */
package com.quanovio.filedownload.core.enums;

import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;

/**
 * @Description: 模板类型枚举
 */
public enum TemplateTypeEnum {

    GENERAL(1, "通用场景"),
    COMPLEX(2, "个性化类型"),

    /**
     * The lone semicolon ends the constant list, so a new constant can be added above it with a
     * trailing comma.
     */
    ;

    private final int code;
    private final String desc;

    TemplateTypeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Any code other than 1 or 2 throws FDSException with the template-not-exist code.
     */
    public static TemplateTypeEnum codeOf(int code) {
        for (TemplateTypeEnum templateType : TemplateTypeEnum.values()) {
            if (templateType.getCode() == code) {
                return templateType;
            }
        }
        throw new FDSException(FDSResponseInfoEnum.TEMPLATE_NOT_EXIST);
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
