/*
 * Maps the integer permission levels 0, 1 and 2 to constants for super manager, normal user and
 * user without permission.
 */
package com.quanovio.filedownload.core.enums;

/**
 * @Description: 权限标识
 */
public enum AuthIdentityEnum {
    SUPER_MANAGER(0, "超管"),
    NORMAL_MANAGER(1, "普通用户"),
    NO_AUTH(2, "无权限用户");

    private final int code;
    private final String desc;

    AuthIdentityEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Scans all constants in order; an unknown code such as 5 returns null, so callers must check
     * the result before use.
     */
    public static AuthIdentityEnum codeOf(int code) {
        for (AuthIdentityEnum authIdentity : AuthIdentityEnum.values()) {
            if (authIdentity.getCode() == code) {
                return authIdentity;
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
