/*
 * Builds and shows AlertDialogs from static methods; most overloads fill the arguments they lack
 * with null and delegate to the ten-argument showDialog. That method adds a title, message and
 * custom view only when they are given, always adds a positive button, and adds a negative button
 * only when asked. The last Builder and the last shown AlertDialog are kept in static fields and
 * replaced on each call, so dialog always refers to the most recent one. The returned Builder has
 * already been shown, and calling show on it again creates a second dialog.
 */
package com.belvitec.innotechgamesdk.util;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.text.TextUtils;
import android.view.View;

public class DialogUtils {
    /**
     * Replaced on every call and only read within the call that created it.
     */
    private static Builder builder;
    /**
     * Public so other code can dismiss the latest dialog; once another dialog is shown, earlier
     * ones are no longer reachable through it.
     */
    public static AlertDialog dialog;

    public static Builder showDialog(Context context, String title, String message, View view, String positive,
            String negative, OnClickListener onPositiveclick, OnClickListener onNegativeclick, boolean cancelable,
            boolean canceledOnTouchOutside) {
        builder = new AlertDialog.Builder(context);
        // Builder and dialog defaults are left alone when the flags are true, so only false
        // changes behaviour.
        if (!cancelable) {
            builder.setCancelable(false);
        }
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (view != null) {
            builder.setView(view);
        }
        // The message has already been applied, so the variable is reused for the positive label,
        // defaulting to "Confirm"; a positive button is therefore always present.
        message = TextUtils.isEmpty(positive) ? "Confirm" : positive;

        builder.setPositiveButton(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses before calling the listener, so the listener need not close the dialog
                // itself.
                dialog.dismiss();
                if (onPositiveclick != null) {
                    onPositiveclick.onClick(dialog, which);
                }
            }
        });
        // A negative button appears when a label or a listener is given: a listener alone gets the
        // label "Cancel", and a label alone gives a button that only dismisses.
        if (!TextUtils.isEmpty(negative) || onNegativeclick != null) {
            negative = TextUtils.isEmpty(negative) ? "Cancel" : negative;
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (onNegativeclick != null) {
                        onNegativeclick.onClick(dialog, which);
                    }
                }
            });
        }
        // setCanceledOnTouchOutside acts on the dialog object, so it can only be applied after
        // show has created it.
        dialog = builder.show();
        if (!canceledOnTouchOutside) {
            dialog.setCanceledOnTouchOutside(false);
        }

        return builder;
    }

    public static Builder showDialog(Context context, String message, boolean cancelable, boolean canceledOnTouchOutside) {
        return showDialog(context, null, message, null, null, null, null, null, cancelable, canceledOnTouchOutside);
    }

    public static Builder showDialog(Context context, String title, String message, boolean cancelable,
            boolean canceledOnTouchOutside) {
        return showDialog(context, title, message, null, null, null, null, null, cancelable, canceledOnTouchOutside);
    }

    public static Builder showDialog(Context context, String message, OnClickListener onPositiveclick, boolean cancelable,
            boolean canceledOnTouchOutside) {
        return showDialog(context, null, message, null, null, null, onPositiveclick, null, cancelable, canceledOnTouchOutside);
    }

    /**
     * Passes a negative label but no negative listener, so the second button only dismisses.
     */
    public static Builder showDialog(Context context, String message, OnClickListener onPositiveclick, String negative,
            boolean cancelable, boolean canceledOnTouchOutside) {
        return showDialog(context, null, message, null, null, negative, onPositiveclick, null, cancelable,
                canceledOnTouchOutside);
    }

    public static Builder showDialog(Context context, String title, String message, OnClickListener onPositiveclick,
            boolean cancelable, boolean canceledOnTouchOutside) {
        return showDialog(context, title, message, null, null, null, onPositiveclick, null, cancelable, canceledOnTouchOutside);
    }

    public static Builder showDialog(Context context, String title, String message, OnClickListener onPositiveclick, String negative,
            boolean cancelable, boolean canceledOnTouchOutside) {
        return showDialog(context, title, message, null, null, negative, onPositiveclick, null, cancelable, canceledOnTouchOutside);
    }

    public static Builder showDialog(Context context, String message, String positive, String neagtive,
            OnClickListener onPositiveclick, OnClickListener onNegativeclick, boolean cancelable,
            boolean canceledOnTouchOutside) {
        return showDialog(context, null, message, null, positive, neagtive, onPositiveclick, onNegativeclick, cancelable,
                canceledOnTouchOutside);
    }

    public static Builder showDialog(Context context, String message, String positive, String neagtive,
            OnClickListener onPositiveclick, boolean cancelable, boolean canceledOnTouchOutside) {
        return showDialog(context, null, message, null, positive, neagtive, onPositiveclick, null, cancelable,
                canceledOnTouchOutside);
    }

    public static Builder showDialog(Context context, String title, String message, String positive, String neagtive,
            OnClickListener onPositiveclick, boolean cancelable, boolean canceledOnTouchOutside) {
        return showDialog(context, title, message, null, positive, neagtive, onPositiveclick, null, cancelable,
                canceledOnTouchOutside);
    }

    public static Builder showDialog(Context context, String title, String message, String positive, String neagtive,
            OnClickListener onPositiveclick, OnClickListener onNegativeclick, boolean cancelable, boolean canceledOnTouchOutside) {
        return showDialog(context, title, message, null, positive, neagtive, onPositiveclick, onNegativeclick, cancelable,
                canceledOnTouchOutside);
    }

    /**
     * Shows only the custom view, without title, message or buttons; it skips the central method,
     * so no default "Confirm" button is added.
     */
    public static Builder showDialog(Context context, View view, boolean cancelable, boolean canceledOnTouchOutside) {
        builder = new AlertDialog.Builder(context);
        if (!cancelable) {
            builder.setCancelable(false);
        }
        builder.setView(view);
        dialog = builder.show();
        if (!canceledOnTouchOutside) {
            dialog.setCanceledOnTouchOutside(false);
        }
        return builder;
    }

    /**
     * Title and message are null, so only the view and buttons appear.
     */
    public static Builder showDialog(Context context, View view, OnClickListener onPositiveclick, String negative, boolean cancelable,
            boolean canceledOnTouchOutside) {
        return showDialog(context, null, null, view, null, negative, onPositiveclick, null, cancelable, canceledOnTouchOutside);
    }

    public static Builder showDialog(Context context, String title, View view, OnClickListener onPositiveclick, String negative,
            boolean cancelable, boolean canceledOnTouchOutside) {
        return showDialog(context, title, null, view, null, negative, onPositiveclick, null, cancelable, canceledOnTouchOutside);
    }

    public static Builder showDialog(Context context, String title, View view, OnClickListener onPositiveclick, String negative,
            OnClickListener onNegativeclick, boolean cancelable, boolean canceledOnTouchOutside) {
        return showDialog(context, title, null, view, null, negative, onPositiveclick, onNegativeclick, cancelable,
                canceledOnTouchOutside);
    }

    public static Builder showDialog(Context context, String title, String message, View view, OnClickListener onPositiveclick, String negative,
            boolean cancelable, boolean canceledOnTouchOutside) {
        return showDialog(context, title, message, view, null, negative, onPositiveclick, null, cancelable, canceledOnTouchOutside);
    }

    /**
     * 单按钮dialog
     */
    public static Builder showDialog_OneB(Context context, String message, String positive, boolean cancelable,
            boolean canceledOnTouchOutside) {
        // Negative text and listener are both null, so only the positive button is added, labelled
        // "Confirm" when positive is empty.
        return showDialog(context, null, message, null, positive, null, null, null, cancelable, canceledOnTouchOutside);
    }

    /**
     * 单按钮dialog
     */
    public static Builder showDialog_OneB(Context context, String message, String positive, OnClickListener onPositiveclick,
            boolean cancelable, boolean canceledOnTouchOutside) {
        return showDialog(context, null, message, null, positive, null, onPositiveclick, null, cancelable, canceledOnTouchOutside);
    }

}
