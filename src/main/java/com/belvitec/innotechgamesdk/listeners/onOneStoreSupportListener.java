package com.belvitec.innotechgamesdk.listeners;

import com.belvitec.innotechgamesdk.model.NewIapResult;

/**
 * ONE store connection and purchase state.
 */
public interface onOneStoreSupportListener {

    void onOneStoreSupportListener(NewIapResult result);
}
