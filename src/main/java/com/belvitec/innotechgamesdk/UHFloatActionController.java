/*
 * Lazily created singleton that relays show and hide to one UHFloatCallBack. Registering another
 * callback replaces the previous one, and with none registered both calls do nothing.
 */
package com.belvitec.innotechgamesdk;

import com.belvitec.innotechgamesdk.listeners.UHFloatCallBack;

/**
 * Shows or hides the floating button through the callback that registered last.
 */
public class UHFloatActionController {

    private static UHFloatActionController instance;

    private UHFloatCallBack floatCallBack;

    public static UHFloatActionController getInstance() {
        if (instance == null) {
            instance = new UHFloatActionController();
        }
        return instance;
    }

    public void registerFloatCallBack(UHFloatCallBack callBack) {
        // Passing null turns show and hide back into no-ops.
        this.floatCallBack = callBack;
    }

    public void show() {
        if (floatCallBack != null) {
            floatCallBack.show();
        }
    }

    public void hide() {
        if (floatCallBack != null) {
            floatCallBack.hide();
        }
    }
}
