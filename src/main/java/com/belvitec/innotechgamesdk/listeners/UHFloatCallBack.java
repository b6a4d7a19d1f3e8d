package com.belvitec.innotechgamesdk.listeners;

/**
 * Implemented by the view that holds the floating button.
 */
public interface UHFloatCallBack {

    void show();

    void hide();
}
