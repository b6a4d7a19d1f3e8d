// Stand-in for the Adjust SDK's Adjust: every tracked event is logged and kept in TRACKED_EVENTS for tests to read.
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Adjust {
    public static final List<AdjustEvent> TRACKED_EVENTS = Collections.synchronizedList(new ArrayList<AdjustEvent>());

    private Adjust() {
    }

    public static void trackEvent(AdjustEvent event) {
        Log.d("Adjust", "trackEvent " + event);
        TRACKED_EVENTS.add(event);
    }
}
