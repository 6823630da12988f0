/*
 * An OkHttp interceptor that passes each request on through the chain and returns its response; an
 * IOException from proceed propagates to the caller.
 */
package com.quanovio.filedownload.core.okhttp.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // The request and response pass through unchanged.
        Request request = chain.request();
        Response response = chain.proceed(request);
        return response;
    }
}
