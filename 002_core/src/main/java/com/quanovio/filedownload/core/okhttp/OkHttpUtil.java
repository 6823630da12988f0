/*
 * Sends synchronous GET and JSON POST requests through one shared OkHttp client and returns each
 * response body as a string. Both public entry points turn a malformed URL into an IOException,
 * build a Request and pass it to execute. execute reads the whole body, closes the response, and
 * for a non-2xx status logs the body and throws an IOException. GET can carry query parameters and
 * headers; POST sends only a JSON body with no extra headers.
 */
package com.quanovio.filedownload.core.okhttp;

import com.quanovio.filedownload.core.okhttp.interceptor.LoggingInterceptor;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OkHttp 调用工具：所有方法返回响应体字符串，非 2xx 响应以 IOException 抛出
 */
public final class OkHttpUtil {

    private static final Logger log = LoggerFactory.getLogger(OkHttpUtil.class);

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * 共享客户端：连接池和线程池由所有调用复用。读超时放宽，数据服务单页查询可能较慢。
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(new LoggingInterceptor())
            .build();

    private OkHttpUtil() {
    }

    /**
     * GET 请求
     *
     * @param url    地址
     * @param params 查询参数，追加到 url 上
     * @return 响应体
     */
    public static String get(String url, Map<String, String> params) throws IOException {
        // Delegates with an empty header map, so both GET overloads share one request-building
        // path.
        return get(url, params, Collections.emptyMap());
    }

    /**
     * GET 请求
     *
     * @param url     地址
     * @param params  查询参数，追加到 url 上
     * @param headers 请求头
     * @return 响应体
     */
    public static String get(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        // HttpUrl.parse returns null for text that is not a valid http or https URL; raising an
        // IOException lets callers handle bad addresses and failed calls the same way.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IOException("非法的请求地址: " + url);
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (params != null) {
            params.forEach((name, value) -> {
                // Null names are skipped. A null value still adds the name with no value, so {"a":
                // null} gives "?a".
                if (name != null) {
                    urlBuilder.addQueryParameter(name, value);
                }
            });
        }
        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build()).get();
        addHeaders(requestBuilder, headers);
        return execute(requestBuilder.build());
    }

    /**
     * POST JSON 请求
     *
     * @param url  地址
     * @param json 请求体 JSON
     * @return 响应体
     */
    public static String postWithJson(String url, String json) throws IOException {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IOException("非法的请求地址: " + url);
        }
        // A null json is sent as an empty body, still labelled with the JSON content type.
        RequestBody body = RequestBody.create(json == null ? "" : json, JSON_MEDIA_TYPE);
        Request request = new Request.Builder().url(httpUrl).post(body).build();
        return execute(request);
    }

    private static void addHeaders(Request.Builder requestBuilder, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        headers.forEach((name, value) -> {
            // OkHttp refuses null header values, so such entries are skipped.
            if (name != null && value != null) {
                // header() replaces any earlier value for the same name instead of adding a second
                // one.
                requestBuilder.header(name, value);
            }
        });
    }

    private static String execute(Request request) throws IOException {
        // try-with-resources closes the response, which releases the connection back to the shared
        // pool even when an exception is thrown.
        try (Response response = CLIENT.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            // The body is read before the status check so the error log can include it. A missing
            // body counts as an empty string.
            String body = responseBody == null ? "" : responseBody.string();
            if (!response.isSuccessful()) {
                log.error("## HTTP调用失败 url: {}, status: {}, body: {}", request.url(), response.code(), body);
                // The exception message carries only the URL and status; the body appears only in
                // the log line above.
                throw new IOException("HTTP调用失败 url: " + request.url() + ", status: " + response.code());
            }
            return body;
        }
    }
}
