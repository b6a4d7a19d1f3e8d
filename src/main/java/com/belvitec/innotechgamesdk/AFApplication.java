/*
 * Application subclass that, when the process starts, sets SDKConfig.OpenAppsFlayer, builds an
 * AppsFlyer conversion listener, reads the developer key from manifest meta-data and then
 * initializes and starts AppsFlyer tracking. Each of the four listener callbacks passes the
 * received key/value pairs or error message to L.d under the tag "AF_LOG". The listener is handed
 * to init, and init runs before startTracking.
 */
package com.belvitec.innotechgamesdk;

import android.app.Application;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.util.L;
import com.belvitec.innotechgamesdk.util.Utils;

import java.util.Map;

public class AFApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before AppsFlyer is initialized, so code reading SDKConfig.OpenAppsFlayer sees it as
        // true from process start, whatever init later does.
        SDKConfig.OpenAppsFlayer=true;

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Each value is fetched by key, and a null value prints as "null" through string
                // concatenation.
                for (String attrName : conversionData.keySet()) {
                    L.d("AF_LOG", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                L.d("AF_LOG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    L.d("AF_LOG", "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                L.d("AF_LOG", "error onAttributionFailure : " + errorMessage);
            }
        };

        // The key lives in manifest meta-data named "AF_DEV_KEY", not in code.
        String AFKey = Utils.getMetaDataString(this, "AF_DEV_KEY");
        AppsFlyerLib.getInstance().init(AFKey, conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);
    }
}
