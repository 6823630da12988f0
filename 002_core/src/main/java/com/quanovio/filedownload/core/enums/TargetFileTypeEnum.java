/*
 * Enumerates the target file formats with codes 1 to 6. Lookup by code rejects an unknown value
 * with a logged warning and an exception instead of returning null.
 */
package com.quanovio.filedownload.core.enums;

import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 目标文件类型枚举
 */
public enum TargetFileTypeEnum {
    EXCEL(1, "Excel"),
    WORD(2, "Word"),
    PDF(3, "PDF"),
    ZIP(4, "ZIP"),
    EXCEL_COMPLEX(5, "EXCEL_COMPLEX"),
    NIMBLE(6, "NIMBLE");

    private final static Logger log = LoggerFactory.getLogger(TargetFileTypeEnum.class);

    /**
     * Stored as Integer, so getCode() returns a boxed value.
     */
    private final Integer code;
    private final String desc;

    TargetFileTypeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public static TargetFileTypeEnum codeOf(int code) {
        for (TargetFileTypeEnum fileType : TargetFileTypeEnum.values()) {
            // The boxed code is unboxed before it is compared with the int argument, so the
            // comparison is by value, not by reference.
            if (fileType.getCode() == code) {
                return fileType;
            }
        }
        // Any code outside 1 to 6, such as 0 or 7, ends up here.
        log.warn("## 目标文件类型不存在 ...");
        throw new FDSException(FDSResponseInfoEnum.TARGET_FILE_NOT_EXIST);
    }


    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
