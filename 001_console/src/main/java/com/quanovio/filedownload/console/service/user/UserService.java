/*
 * Declares three per-user lookups: profile data, menu permissions and a single role level. Each
 * takes a user id and may throw on failure.
 */
package com.quanovio.filedownload.console.service.user;

import com.quanovio.filedownload.core.enums.AuthIdentityEnum;

import java.util.Map;

/**
 * @ClassName: UserService
 * @Package com.quanovio.filedownload.console.service.user
 */

public interface UserService {
    Map<String,Object> getUserInfo(String userId) throws Exception;

    Map<String,Object> getMenuAuth(String userId) throws Exception;

    AuthIdentityEnum getAuthIdentity(String userId) throws Exception;
}
