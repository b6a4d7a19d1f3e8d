// Stand-in for the AppsFlyer SDK's AppsFlyerLib: no attribution server here, so startTracking reports the conversion
// data as unavailable; every event given to trackEvent is logged and kept in TRACKED_EVENTS for tests to read.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";

    public static final class TrackedEvent {
        public final String name;
        public final Map<String, Object> values;

        TrackedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = Collections.unmodifiableMap(new HashMap<>(values == null ? Collections.<String, Object>emptyMap() : values));
        }

        @Override
        public String toString() {
            return name + " " + values;
        }
    }

    public static final List<TrackedEvent> TRACKED_EVENTS = Collections.synchronizedList(new ArrayList<TrackedEvent>());

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        return this;
    }

    public synchronized void startTracking(Application application) {
        if (devKey == null || devKey.isEmpty()) {
            Log.e(TAG, "startTracking: no dev key, call init first");
            return;
        }
        Log.d(TAG, "startTracking " + application.getPackageName());
        if (conversionListener != null) {
            // The failure is reported synchronously, on the thread calling startTracking, whereas
            // the AppsFlyer SDK answers later, once its server replies.
            conversionListener.onConversionDataFail("no attribution server in the AppsFlyer stand-in");
        }
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        TrackedEvent event = new TrackedEvent(eventName, eventValues);
        Log.d(TAG, "trackEvent " + event);
        TRACKED_EVENTS.add(event);
    }
}
