/*
 * Shows and dismisses one ProgressDialog in response to messages sent to this handler. The handler
 * is bound to the main looper, so the dialog is only touched on the UI thread.
 * SHOW_PROGRESS_DIALOG creates the dialog on first use and shows it if it is hidden.
 * DISMISS_PROGRESS_DIALOG dismisses the dialog and drops it, so the next show builds a new one.
 */
package com.belvitec.innotechgamesdk.progress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Drives a ProgressDialog on the main thread: SHOW_PROGRESS_DIALOG shows it and
 * DISMISS_PROGRESS_DIALOG dismisses it.
 */
public class ProgressDialogHandler extends Handler {

    public static final int SHOW_PROGRESS_DIALOG = 1;
    public static final int DISMISS_PROGRESS_DIALOG = 2;

    private ProgressDialog pd;

    private Context context;
    private boolean cancelable;
    private ProgressCancelListener mProgressCancelListener;
    private String message;

    public ProgressDialogHandler(Context context, ProgressCancelListener mProgressCancelListener, boolean cancelable) {
        super(Looper.getMainLooper());
        this.context = context;
        this.mProgressCancelListener = mProgressCancelListener;
        this.cancelable = cancelable;
    }

    /**
     * Applied only when the dialog is created, so it must be set before a show for that show to
     * use it.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    private void initProgressDialog() {
        if (pd == null) {
            pd = new ProgressDialog(context);
            pd.setCancelable(cancelable);
            if (message != null) {
                pd.setMessage(message);
            }
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Reached only when cancelable is true and the user cancels the dialog.
                    // mProgressCancelListener is called with no null check.
                    mProgressCancelListener.onCancelProgress();
                }
            });
        }
        if (!pd.isShowing()) {
            pd.show();
        }
    }

    private void dismissProgressDialog() {
        if (pd != null) {
            pd.dismiss();
            // Dropping the reference makes the next show create a fresh dialog that uses the
            // current message.
            pd = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Any other message code is ignored.
        switch (msg.what) {
            case SHOW_PROGRESS_DIALOG:
                initProgressDialog();
                break;
            case DISMISS_PROGRESS_DIALOG:
                dismissProgressDialog();
                break;
        }
    }
}
