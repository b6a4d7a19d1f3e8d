/*
 * Wraps OkHttp response bodies so that reading them reports progress. addProgress installs a
 * network interceptor that replaces each response body with a ProgressResponseBody bound to the
 * handler setProgressHandler had stored at that moment. The wrapper counts bytes as the caller
 * reads them and posts each running total to the handler, which moves it to the main thread.
 * Nothing is reported until the body is actually read.
 */
package com.belvitec.innotechgamesdk.download;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Adds download progress reporting to an OkHttp client.
 */
public class ProgressHelper {

    /**
     * Read once per response, so a new handler only affects responses that arrive after it is set.
     */
    private static DownloadProgressHandler progressHandler;

    /**
     * Adds an interceptor that reports the bytes read of each response body to the handler set by
     * setProgressHandler at the time of the request. A null builder gives a new one.
     */
    public static OkHttpClient.Builder addProgress(OkHttpClient.Builder builder) {
        if (builder == null) {
            builder = new OkHttpClient.Builder();
        }
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                // Copied into a local so the null check and the wrapping use the same handler even
                // if setProgressHandler runs in between.
                DownloadProgressHandler handler = progressHandler;
                if (handler == null || response.body() == null) {
                    return response;
                }
                return response.newBuilder()
                        .body(new ProgressResponseBody(response.body(), handler))
                        .build();
            }
        });
        return builder;
    }

    public static void setProgressHandler(DownloadProgressHandler handler) {
        progressHandler = handler;
    }

    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody body;
        private final DownloadProgressHandler handler;
        private BufferedSource source;

        ProgressResponseBody(ResponseBody body, DownloadProgressHandler handler) {
            this.body = body;
            this.handler = handler;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            // Can be -1 when the length is unknown; that value reaches onProgress unchanged.
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Created once and cached, so repeated source() calls share one byte count and never
            // wrap the stream twice.
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    private long totalBytesRead = 0L;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long bytesRead = super.read(sink, byteCount);
                        // read returns -1 at end of stream, and -1 is not added. A 1000-byte body
                        // read as 600, then 400, then -1 posts 600, 1000, and finally 1000 with
                        // done true.
                        totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                        // Posted on every read call, so onProgress may run many times during one
                        // download.
                        handler.post(totalBytesRead, body.contentLength(), bytesRead == -1);
                        return bytesRead;
                    }
                });
            }
            return source;
        }
    }
}
