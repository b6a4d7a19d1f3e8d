/*
 * Relays a request's items to a SubscriberNextErrorListener without showing progress. Errors are
 * logged when they carry a message and are reported to the listener without details.
 */
package com.belvitec.innotechgamesdk.subscribers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.belvitec.innotechgamesdk.util.L;

import rx.Subscriber;

/**
 * ProgressSubscriber without the dialog: forwards items and errors to the listener.
 */
public class NoProgressSubscriber<T> extends Subscriber<T> {

    private SubscriberNextErrorListener nextErrorListener;

    public NoProgressSubscriber(SubscriberNextErrorListener nextErrorListener, Context context) {
        this.nextErrorListener = nextErrorListener;
    }

    @Override
    public void onCompleted() {
        Log.i("NoProgressSubscriber", "onCompleted");
    }

    @Override
    public void onError(Throwable e) {
        // A null or empty error message is not logged.
        if (!TextUtils.isEmpty(e.getMessage())) {
            L.e("documentary_error", e.getMessage());
        }
        // With a null listener, items and errors are dropped without notice.
        if (null != nextErrorListener) {
            nextErrorListener.onError();
        }
    }

    @Override
    public void onNext(T t) {
        if (null != nextErrorListener) {
            nextErrorListener.onNext(t);
        }
    }
}
