/*
 * Enumerates task status codes: 1 in progress, 2 export succeeded, 3 export failed.
 */
package com.quanovio.filedownload.core.enums;

import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;

/**
 * @description 任务状态枚举类
 */
public enum TaskStatusEnum {
    ING(1, "进行中"),
    SUCCESS(2, "导出成功"),
    FAIL(3, "导出失败");

    private final int code;
    private final String desc;

    TaskStatusEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Looks a status up by code; a code with no match, such as 0 or 4, throws FDSException with
     * the unsupported error code rather than returning null.
     */
    public static TaskStatusEnum codeOf(int code) {
        for (TaskStatusEnum taskStatus : TaskStatusEnum.values()) {
            if (taskStatus.getCode() == code) {
                return taskStatus;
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
