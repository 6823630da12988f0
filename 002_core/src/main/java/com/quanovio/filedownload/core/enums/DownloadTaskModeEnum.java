/*
 * Enumerates the task modes: real-time is code 1 and delayed is code 2.
 */
package com.quanovio.filedownload.core.enums;

/**
 * @Description: 任务模式枚举
 */
public enum DownloadTaskModeEnum {
    REAL_TIME(1, "实时"),
    DELAY(2, "延时");

    private final int code;
    private final String desc;

    DownloadTaskModeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * A linear scan over values(); any other code, including 0, yields null instead of an
     * exception.
     */
    public static DownloadTaskModeEnum codeOf(int code) {
        for (DownloadTaskModeEnum taskModeEnum : values()) {
            if (taskModeEnum.getCode() == code) {
                return taskModeEnum;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
