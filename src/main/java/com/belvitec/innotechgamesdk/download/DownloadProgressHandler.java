package com.belvitec.innotechgamesdk.download;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives download progress on the main thread.
 */
public abstract class DownloadProgressHandler {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract void onProgress(long bytesRead, long contentLength, boolean done);

    // Called from the download thread; hands the values to onProgress on the main thread.
    void post(final long bytesRead, final long contentLength, final boolean done) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgress(bytesRead, contentLength, done);
            }
        });
    }
}
