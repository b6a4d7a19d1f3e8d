/*
 * Listens for the close-system-dialogs broadcast. It hides the floating button when the reason
 * extra is homekey or recentapps and ignores every other action or reason.
 */
package com.belvitec.innotechgamesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvitec.innotechgamesdk.UHFloatActionController;
import com.belvitec.innotechgamesdk.util.L;

/**
 * Hides the floating button when the player presses Home or opens the recent apps.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action returns at once, even if the receiver is registered for more actions.
        if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        // reason may be null, in which case both equals checks on the constants return false.
        String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
        if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason) || SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
            L.e("HomeWatcherReceiver: " + reason);
            UHFloatActionController.getInstance().hide();
        }
    }
}
