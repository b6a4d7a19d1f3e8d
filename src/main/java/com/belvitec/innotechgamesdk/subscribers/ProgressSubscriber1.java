/*
 * Same progress-dialog subscriber as ProgressSubscriber, except that its error listener type,
 * SubscriberNextErrorListener1, receives the Throwable in onError. onStart queues a show message
 * on a ProgressDialogHandler, onCompleted and onError queue a dismiss, and onNext forwards each
 * item to the stored listener. This subscriber is handed to the handler as its
 * ProgressCancelListener, and onCancelProgress unsubscribes. After the first dismiss the handler
 * field is null, so no later show or dismiss reaches the dialog.
 */
package com.belvitec.innotechgamesdk.subscribers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.belvitec.innotechgamesdk.progress.ProgressCancelListener;
import com.belvitec.innotechgamesdk.progress.ProgressDialogHandler;
import com.belvitec.innotechgamesdk.util.L;

import rx.Subscriber;

/**
 * 订阅开始时，自动显示一个ProgressDialog
 * 结束时，关闭ProgressDialog
 * 调用者自己对数据进行处理
 */
public class ProgressSubscriber1<T> extends Subscriber<T> implements ProgressCancelListener {

    private SubscriberOnNextListener mSubscriberOnNextListener;
    /**
     * Receives both items and the error; only the two SubscriberNextErrorListener1 constructors
     * set it, and they leave mSubscriberOnNextListener null.
     */
    private SubscriberNextErrorListener1 nextErrorListener;
    private ProgressDialogHandler mProgressDialogHandler;

    private Context context;

    public ProgressSubscriber1(Context context) {
        this.context = context;
        // Created in every constructor, so the null checks in the show and dismiss helpers only
        // fail after a dismiss has cleared it.
        mProgressDialogHandler = new ProgressDialogHandler(context, this, false);
    }

    // 带回调方法处理
    public ProgressSubscriber1(SubscriberOnNextListener mSubscriberOnNextListener, Context context) {
        this.mSubscriberOnNextListener = mSubscriberOnNextListener;
        this.context = context;
        mProgressDialogHandler = new ProgressDialogHandler(context, this, false);
    }

    // 带回调方法处理和带Loading提示文字的构造器
    public ProgressSubscriber1(SubscriberOnNextListener mSubscriberOnNextListener, Context context, String tips) {
        this.mSubscriberOnNextListener = mSubscriberOnNextListener;
        this.context = context;
        mProgressDialogHandler = new ProgressDialogHandler(context, this, false);

        // Loading text for the dialog; the other constructors leave the handler's message as the
        // handler sets it.
        mProgressDialogHandler.setMessage(tips);
    }

    // 带错误回调处理的监听
    public ProgressSubscriber1(SubscriberNextErrorListener1 nextErrorListener, Context context) {
        this.nextErrorListener = nextErrorListener;
        this.context = context;
        mProgressDialogHandler = new ProgressDialogHandler(context, this, false);
    }

    // 带错误回调处理和带Loading提示文字的构造器
    public ProgressSubscriber1(SubscriberNextErrorListener1 nextErrorListener, Context context, String tips) {
        this.nextErrorListener = nextErrorListener;
        this.context = context;
        mProgressDialogHandler = new ProgressDialogHandler(context, this, false);

        mProgressDialogHandler.setMessage(tips);
    }

    private void showProgressDialog() {
        if (mProgressDialogHandler != null) {
            mProgressDialogHandler.obtainMessage(ProgressDialogHandler.SHOW_PROGRESS_DIALOG).sendToTarget();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialogHandler != null) {
            mProgressDialogHandler.obtainMessage(ProgressDialogHandler.DISMISS_PROGRESS_DIALOG).sendToTarget();
            // Clearing the reference stops a second dismiss message when both onError and
            // onCompleted arrive.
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
        // Logging is skipped for a null or empty message; the listener call and dismissal still
        // happen.
        if (!TextUtils.isEmpty(e.getMessage())) {
            L.e("documentary_error", e.getMessage());
        }
        if (null != nextErrorListener) {
            // Called before the dismiss is queued, so the listener runs while the dialog may still
            // be visible.
            nextErrorListener.onError(e);
        }

        dismissProgressDialog();
    }

    @Override
    public void onNext(T t) {
        if (null != mSubscriberOnNextListener) {
            mSubscriberOnNextListener.onNext(t);
        }

        // Independent of the check above; each constructor sets only one of the two listeners.
        if (null != nextErrorListener) {
            nextErrorListener.onNext(t);
        }
    }

    @Override
    public void onCancelProgress() {
        // Only unsubscribes; it queues no dismiss message of its own.
        if (!this.isUnsubscribed()) {
            this.unsubscribe();
        }
    }
}
