/*
 * Reports game milestones and purchases to Adjust. Each AdjustAnalyseType value carries the event
 * token that becomes the AdjustEvent, and a revenue event also carries an amount and a currency.
 * Every send is logged through L.e before it is tracked.
 */
package com.belvitec.innotechgamesdk.util;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

/**
 * Sends the SDK's analytics events to Adjust.
 */
public class AdjustUtil {

    /**
     * Each event with its Adjust event token (per game, from the Adjust dashboard; placeholders
     * here).
     */
    public enum AdjustAnalyseType {
        LOGIN("lgn001"),
        REGISTER("reg001"),
        CREATE_ROLE("crr001"),
        LOGIN_ROLE("lgr001"),
        LV10("lvt001"),
        REVENUE("rev001"),
        FIRST_REVENUE("frv001");

        /**
         * The token handed to AdjustEvent; it is fixed per enum value and never changes at
         * runtime.
         */
        private final String token;

        AdjustAnalyseType(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Logs the event, then tracks an AdjustEvent built from the token alone, with no revenue or
     * extra parameters.
     */
    public static void AdjustSendNormalEvent(Context context, AdjustAnalyseType type) {
        L.e("Adjust event " + type + " (" + type.getToken() + ")");
        Adjust.trackEvent(new AdjustEvent(type.getToken()));
    }

    /**
     * Like a normal event, except the revenue is set before tracking; for example 4.99 and "USD"
     * are passed on as given, with no rounding or currency check.
     */
    public static void AdjustSendRevenueEvent(Context context, AdjustAnalyseType type, double amount, String currency) {
        L.e("Adjust revenue event " + type + " (" + type.getToken() + "): " + amount + " " + currency);
        AdjustEvent event = new AdjustEvent(type.getToken());
        event.setRevenue(amount, currency);
        Adjust.trackEvent(event);
    }
}
