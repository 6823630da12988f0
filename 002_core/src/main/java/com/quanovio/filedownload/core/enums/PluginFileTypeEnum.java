/*
 * Names the file storage plugin types, each identified by a description string equal to its
 * constant name.
 */
package com.quanovio.filedownload.core.enums;

import java.util.Objects;

/**
 * @Description: 插件文件类型枚举
 */
public enum PluginFileTypeEnum {
    OSS("OSS"),
    OBS("OBS"),
    FASTDFS("FASTDFS"),
    MINIO("MINIO");

    private final String desc;

    PluginFileTypeEnum(String desc) {
        this.desc = desc;
    }

    /**
     * Matches by exact, case-sensitive equality; null or an unknown value such as "oss" falls back
     * to OSS instead of failing.
     */
    public static PluginFileTypeEnum codeOf(String desc) {
        for (PluginFileTypeEnum fileTypeEnum : PluginFileTypeEnum.values()) {
            if (Objects.equals(fileTypeEnum.getDesc(), desc)) {
                return fileTypeEnum;
            }
        }

        return OSS;
    }

    public String getDesc() {
        return desc;
    }
}
