package com.belvitec.innotechgamesdk.util;

import android.content.Context;
import android.content.Intent;

import com.belvitec.innotechgamesdk.UHFloatActionController;
import com.belvitec.innotechgamesdk.service.FloatWindowService;

/**
 * Opens the floating button.
 */
public class ActivityUtils {

    /**
     * Starts FloatWindowService, or shows its button again when the service already runs.
     */
    public static void openFloat(Context context) {
        if (Utils.isServiceRunning(context, "FloatWindowService")) {
            UHFloatActionController.getInstance().show();
        } else {
            context.startService(new Intent(context, FloatWindowService.class));
        }
    }
}
