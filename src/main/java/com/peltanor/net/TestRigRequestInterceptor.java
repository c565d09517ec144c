package com.peltanor.net;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.nio.charset.Charset;

import okio.BufferedSource;

/**
 * Hands the body and code of each response to its TestRigHttpResponseListener. The body is read
 * from a copy of the buffered source, so the caller still gets all of it.
 */
public class TestRigRequestInterceptor implements Interceptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private TestRigHttpResponseListener httpResponseListener;

    public TestRigRequestInterceptor() {
    }

    public void setHttpResponseListener(TestRigHttpResponseListener listener) {
        this.httpResponseListener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        TestRigHttpResponseListener listener = httpResponseListener;
        if (listener != null) {
            String body = null;
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                BufferedSource source = responseBody.source();
                source.request(Long.MAX_VALUE);
                MediaType contentType = responseBody.contentType();
                Charset charset = contentType != null ? contentType.charset(UTF8) : UTF8;
                body = source.buffer().clone().readString(charset);
            }
            listener.onHttpResponse(body, response.code());
        }
        return response;
    }
}
