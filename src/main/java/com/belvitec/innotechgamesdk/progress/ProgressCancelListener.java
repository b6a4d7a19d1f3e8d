package com.belvitec.innotechgamesdk.progress;

/**
 * Told when the user cancels the progress dialog.
 */
public interface ProgressCancelListener {

    void onCancelProgress();
}
