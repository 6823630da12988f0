package com.quanovio.filedownload.common.utils;

import com.quanovio.filedownload.core.okhttp.OkHttpUtil;

import java.io.IOException;

/**
 * HTTP 调用工具
 */
public final class HttpUtil {

    private HttpUtil() {
    }

    /**
     * 以 JSON 请求体发送 POST 请求
     *
     * @param url      地址
     * @param jsonBody 请求体 JSON
     * @return 响应体；非 2xx 响应或网络异常抛出 IOException
     */
    public static String doPost(String url, String jsonBody) throws IOException {
        return OkHttpUtil.postWithJson(url, jsonBody);
    }
}
