/*
 * Wraps an RxJava subscription in a progress dialog: onStart queues a show message on a
 * ProgressDialogHandler, and onCompleted or onError queue a dismiss message. Each emitted item
 * goes to whichever listener the constructor stored. The handler is built with this subscriber
 * passed as its ProgressCancelListener, which is how onCancelProgress can be reached from the
 * dialog side. The handler field is cleared on the first dismiss, so one instance posts at most
 * one dismiss and cannot show its dialog again afterwards.
 */
package com.belvitec.innotechgamesdk.subscribers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.belvitec.innotechgamesdk.progress.ProgressCancelListener;
import com.belvitec.innotechgamesdk.progress.ProgressDialogHandler;
import com.belvitec.innotechgamesdk.util.L;

import rx.Subscriber;

public class ProgressSubscriber<T> extends Subscriber<T> implements ProgressCancelListener {

    /**
     * Set only by the SubscriberOnNextListener constructors; every constructor sets at most one of
     * the two listener fields and leaves the other null.
     */
    private SubscriberOnNextListener mSubscriberOnNextListener;
    private SubscriberNextErrorListener nextErrorListener;
    private ProgressDialogHandler mProgressDialogHandler;

    private Context context;

    public ProgressSubscriber(Context context) {
        this.context = context;
        // With no listener, emitted items are dropped and only the dialog handling and error
        // logging remain.
        mProgressDialogHandler = new ProgressDialogHandler(context, this, false);
    }

    // 带回调方法处理
    public ProgressSubscriber(SubscriberOnNextListener mSubscriberOnNextListener, Context context) {
        this.mSubscriberOnNextListener = mSubscriberOnNextListener;
        this.context = context;
        mProgressDialogHandler = new ProgressDialogHandler(context, this, false);
    }

    // 带回调方法处理和带Loading提示文字的构造器
    public ProgressSubscriber(SubscriberOnNextListener mSubscriberOnNextListener, Context context, String tips) {
        this.mSubscriberOnNextListener = mSubscriberOnNextListener;
        this.context = context;
        mProgressDialogHandler = new ProgressDialogHandler(context, this, false);

        mProgressDialogHandler.setMessage(tips);
    }

    // 带错误回调处理的监听
    public ProgressSubscriber(SubscriberNextErrorListener nextErrorListener, Context context) {
        this.nextErrorListener = nextErrorListener;
        this.context = context;
        mProgressDialogHandler = new ProgressDialogHandler(context, this, false);
    }

    // 带错误回调处理和带Loading提示文字的构造器
    public ProgressSubscriber(SubscriberNextErrorListener nextErrorListener, Context context, String tips) {
        this.nextErrorListener = nextErrorListener;
        this.context = context;
        mProgressDialogHandler = new ProgressDialogHandler(context, this, false);

        mProgressDialogHandler.setMessage(tips);
    }

    private void showProgressDialog() {
        if (mProgressDialogHandler != null) {
            // The dialog is not touched directly; the message is queued to the handler and
            // processed on its looper's thread.
            mProgressDialogHandler.obtainMessage(ProgressDialogHandler.SHOW_PROGRESS_DIALOG).sendToTarget();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialogHandler != null) {
            mProgressDialogHandler.obtainMessage(ProgressDialogHandler.DISMISS_PROGRESS_DIALOG).sendToTarget();
            // Nulling the handler makes later dismiss and show calls no-ops, so onError followed
            // by onCompleted still posts only one dismiss.
            mProgressDialogHandler = null;
        }
    }

    /**
     * 订阅开始时调用 显示ProgressDialog
     */
    @Override
    public void onStart() {
        showProgressDialog();
    }

    /**
     * 完成，隐藏ProgressDialog
     */
    @Override
    public void onCompleted() {
        dismissProgressDialog();
        Log.i("ProgressSubscriber", "onCompleted");
    }

    /**
     * 对错误进行统一处理
     * 隐藏ProgressDialog
     */
    @Override
    public void onError(Throwable e) {
        // A null or empty message is not logged, but the listener is still called and the dialog
        // still dismissed; e itself must not be null.
        if(!TextUtils.isEmpty(e.getMessage())) {
            L.e("documentary_error", e.getMessage());
        }
        if (null != nextErrorListener) {
            // This listener's onError takes no argument, so the Throwable is not passed on; it
            // runs before the dismiss is queued.
            nextErrorListener.onError();
        }
        dismissProgressDialog();
    }

    @Override
    public void onNext(T t) {
        // Both checks run independently, but since the constructors set at most one listener, each
        // item reaches at most one callback.
        if (null != mSubscriberOnNextListener) {
            mSubscriberOnNextListener.onNext(t);
        }

        if (null != nextErrorListener) {
            nextErrorListener.onNext(t);
        }
    }

    @Override
    public void onCancelProgress() {
        // Cancelling only unsubscribes and posts no dismiss itself; the guard keeps a repeated
        // cancel from calling unsubscribe again.
        if (!this.isUnsubscribed()) {
            this.unsubscribe();
        }
    }
}
