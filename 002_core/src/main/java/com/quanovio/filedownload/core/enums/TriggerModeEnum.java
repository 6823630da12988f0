/*
 * Enumerates how a task is triggered: code 0 from a page, code 1 through the open API.
 */
package com.quanovio.filedownload.core.enums;

import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;

/**
 * @Description: 触发方式
 */
public enum TriggerModeEnum {
    PAGE(0, "页面触发"),
    API(1, "开放API触发");


    private final int code;
    private final String desc;

    TriggerModeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Page triggering is code 0, so a zero value resolves to PAGE rather than failing; any other
     * code, such as 2, throws FDSException with the unsupported error code.
     */
    public static TriggerModeEnum codeOf(int code) {
        for (TriggerModeEnum triggerModeEnum : TriggerModeEnum.values()) {
            if (triggerModeEnum.getCode() == code) {
                return triggerModeEnum;
            }
        }

        throw new FDSException(FDSResponseInfoEnum.UN_SUPPORT_ERROR);
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
