/*
 * Answers user, menu and role queries by calling a remote authority service with OkHttpUtil and
 * parsing the JSON replies with fastjson. Each public method first fetches a token for the user.
 * It then sends that token as the auth-token header on the real query. The role lookup reduces the
 * returned role list to one AuthIdentityEnum by comparing each role against two configured
 * identity codes.
 */
package com.quanovio.filedownload.console.service.user.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovio.filedownload.console.service.user.UserService;
import com.quanovio.filedownload.core.enums.AuthIdentityEnum;
import com.quanovio.filedownload.core.okhttp.OkHttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @ClassName: UserServiceImpl
 * @Package com.quanovio.filedownload.console.service.user.impl
 */

@Service
public class UserServiceImpl implements UserService {
    private static final Logger log = LogManager.getLogger(UserServiceImpl.class);

    /**
     * Base address of the authority service; each request path, which begins with a slash, is
     * appended to it directly.
     */
    @Value("${com.quanovio.authority.domain}")
    private String authorityDomain;

    @Value("${com.quanovio.authority.appcode}")
    private String appCode;

    /**
     * The super and normal identity codes are compared with each role's authIdentity, and super is
     * checked first for each role.
     */
    @Value("${com.quanovio.authority.super}")
    private String superManager;

    @Value("${com.quanovio.authority.normal}")
    private String normalManager;

    private final String USERID = "userId";
    private final String AUTHTOKEN = "auth-token";

    @Override
    public Map<String,Object> getUserInfo(String userId) throws Exception {
        // 请求token
        String authToken = getAuthToken(userId);

        // 调用获取用户信息
        Map<String, String> params = new HashMap<>();
        params.put(USERID,userId);
        Map<String,String> header = new HashMap<>();
        header.put(AUTHTOKEN,authToken);
        String result = OkHttpUtil.get(authorityDomain + "/rest/portal/authForApp/query/userInfo",params,header);
        // The body is returned as a raw map with no check on status or fields, so an error reply
        // reaches the caller unchanged.
        return JSON.parseObject(result,Map.class);
    }

    @Override
    public Map<String,Object> getMenuAuth(String userId) throws Exception {
        // 请求token
        String authToken = getAuthToken(userId);
        Map<String, String> menuParams = new HashMap<>();
        menuParams.put(USERID,userId);
        // Only the menu query is scoped by this application's code.
        menuParams.put("appCode",appCode);
        Map<String, String> header = new HashMap<>();
        header.put(AUTHTOKEN,authToken);
        String result = OkHttpUtil.get(authorityDomain + "/rest/portal/authForApp/query/loadUserMenus",menuParams,header);
        return JSON.parseObject(result,Map.class);
    }

    @Override
    public AuthIdentityEnum getAuthIdentity(String userId) throws Exception {
        // 请求token
        String authToken = getAuthToken(userId);

        Map<String, String> params = new HashMap<>();
        params.put(USERID,userId);
        Map<String, String> header = new HashMap<>();
        header.put(AUTHTOKEN,authToken);
        String result = OkHttpUtil.get(authorityDomain + "/rest/portal/user/selectUserRoles",params,header);
        // Any parse problem in this reply is absorbed by getAuthority, unlike the other two
        // queries.
        return getAuthority(result);
    }

    private String getAuthToken(String userId) throws IOException {
        Map<String,String> paramsMap = new HashMap<>();
        paramsMap.put(USERID,userId);
        // Sent without an auth-token header; the token is read from data.token of this reply.
        String result = OkHttpUtil.get(authorityDomain + "/rest/portal/user/selectUserRoles",paramsMap);

        // If data is absent, getJSONObject returns null and this line throws NullPointerException,
        // which nothing here catches, so it escapes from every public method.
        String authToken = JSON.parseObject(result).getJSONObject("data").getString("token");

        log.debug("token acquired");
        return authToken;
    }

    private AuthIdentityEnum getAuthority(String result) {

        try {
            JSONArray userRoles = JSON.parseObject(result).getJSONObject("data").getJSONArray("userRoles");
            // Roles are scanned in reply order and the first role matching either code wins; for
            // example, roles [normal, super] yield NORMAL_MANAGER.
            for(Object o:userRoles) {
                JSONObject role = (JSONObject) o;
                String authIdentity = role.getString("authIdentity");
                // A role without authIdentity makes this throw NullPointerException, which ends
                // the scan with NO_AUTH even if a later role would match.
                if (authIdentity.equals(superManager)) {
                    return AuthIdentityEnum.SUPER_MANAGER;
                }
                if (authIdentity.equals(normalManager)) {
                    return AuthIdentityEnum.NORMAL_MANAGER;
                }
            }
        } catch (RuntimeException e){
            log.warn("未匹配到角色权限，默认为【无权限用户】");
        }
        // Reached on no match, an empty role list, or any caught failure; only the caught failures
        // are logged.
        return AuthIdentityEnum.NO_AUTH;
    }
}
