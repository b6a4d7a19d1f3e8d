/*
 * Minimal host activity for the example: onCreate initialises the SDK with this activity, and
 * onActivityResult, onStart, onStop and onDestroy each call the base class first and then pass on
 * to the matching static InnotechSDK method.
 */
package com.belvitec.innotechgamesdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belvitec.innotechgamesdk.InnotechSDK;

/**
 * The game's part: initialises the SDK and forwards the activity callbacks to it.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the other forwarded callbacks, since they call the plugin objects that
        // init creates; onStart follows onCreate in the activity lifecycle.
        InnotechSDK.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        InnotechSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        InnotechSDK.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        InnotechSDK.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InnotechSDK.onDestroy();
    }
}
