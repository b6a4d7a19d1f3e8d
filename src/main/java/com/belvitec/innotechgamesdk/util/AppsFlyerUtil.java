/*
 * Sends analytics events through the AppsFlyer SDK singleton for game milestones: role creation
 * and login, level, VIP level and rank thresholds, login type, first and regular payments. Each
 * method first reads the SDKConfig.OpenAppsFlayer flag and returns without doing anything when it
 * is false, so callers need no guard of their own. The threshold methods map only a fixed set of
 * values to event names and send nothing for any other value.
 */
package com.belvitec.innotechgamesdk.util;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.belvitec.innotechgamesdk.constants.SDKConfig;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerUtil {

    /**
     * Generic entry for any event name; a null value map is replaced with an empty HashMap before
     * it is passed on.
     */
    public static void trackEvent(Context context, String event, Map<String, Object> eventValue) {
        if (!SDKConfig.OpenAppsFlayer){
            return;
        }
        if(eventValue == null) {
            eventValue = new HashMap<String, Object>();
        }
        AppsFlyerLib.getInstance().trackEvent(context, event, eventValue);
    }

    // 角色创建
    public static void createRole(Context context, String gameUid, String serverId) {
        if (!SDKConfig.OpenAppsFlayer){
            return;
        }
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // Every role-creation event carries the same fixed af_registration_method value "1".
        eventValue.put("af_registration_method", "1");

        String event = "createRole";
        AppsFlyerLib.getInstance().trackEvent(context, event, eventValue);
    }

    // 角色登录
    public static void loginRole(Context context, String gameUid, String serverId) {
        if (!SDKConfig.OpenAppsFlayer){
            return;
        }
        HashMap<String, Object> eventValue = new HashMap<String, Object>();

        String event = "loginRole";
        AppsFlyerLib.getInstance().trackEvent(context, event, eventValue);
    }

    public static void levelUp(Context context, int level) {
        if (!SDKConfig.OpenAppsFlayer){
            return;
        }
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_level", level);
        // Only levels 1, 2, 10, 30, 50 and 70 produce an event; for example level 10 sends "LV 10"
        // with af_level 10, while level 11 matches no case and nothing is sent.
        switch (level) {
            case 1:         //LV1
                String event1 = "LV 1";
                AppsFlyerLib.getInstance().trackEvent(context, event1, eventValue);
                break;
            case 2:         //LV2
                String event2 = "LV 2";
                AppsFlyerLib.getInstance().trackEvent(context, event2, eventValue);
                break;
            case 10:        //LV 10
                String event10 = "LV 10";
                AppsFlyerLib.getInstance().trackEvent(context, event10, eventValue);
                break;
            case 30:        //LV 30
                String event30 = "LV 30";
                AppsFlyerLib.getInstance().trackEvent(context, event30, eventValue);
                break;
            case 50:        //LV 50
                String event50 = "LV 50";
                AppsFlyerLib.getInstance().trackEvent(context, event50, eventValue);
                break;
            case 70:        //LV 70
                String event70 = "LV 70";
                AppsFlyerLib.getInstance().trackEvent(context, event70, eventValue);
                break;
        }
    }

    public static void vip(Context context, int vipLevel) {
        if (!SDKConfig.OpenAppsFlayer){
            return;
        }
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_level", vipLevel);
        // Only VIP levels 1, 2 and 7 are reported, as "vip N" with af_level set to the VIP level;
        // any other value sends nothing.
        switch (vipLevel) {
            case 1:         //VIP 1
                String vip1event = "vip 1";
                AppsFlyerLib.getInstance().trackEvent(context, vip1event, eventValue);
                break;
            case 2:         //VIP 2
                String vip2event = "vip 2";
                AppsFlyerLib.getInstance().trackEvent(context, vip2event, eventValue);
                break;
            case 7:         //VIP 7
                String vip7event = "vip 7";
                AppsFlyerLib.getInstance().trackEvent(context, vip7event, eventValue);
                break;
        }
    }

    public static void warriorNum(Context context, int rank) {
        if (!SDKConfig.OpenAppsFlayer){
            return;
        }
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_score", rank);
        // Rank 5, 15, 25 or 40 sends "WarriorNum N" with af_score set to the rank; every other
        // rank is ignored.
        switch (rank) {
            case 5:        //WarriorNum  5
                String WarriorNum_5 = "WarriorNum 5";
                AppsFlyerLib.getInstance().trackEvent(context, WarriorNum_5, eventValue);
                break;
            case 15:        //WarriorNum  15
                String WarriorNum_15 = "WarriorNum 15";
                AppsFlyerLib.getInstance().trackEvent(context, WarriorNum_15, eventValue);
                break;
            case 25:        //WarriorNum  25
                String WarriorNum_25 = "WarriorNum 25";
                AppsFlyerLib.getInstance().trackEvent(context, WarriorNum_25, eventValue);
                break;
            case 40:        //WarriorNum  40
                String WarriorNum_40 = "WarriorNum 40";
                AppsFlyerLib.getInstance().trackEvent(context, WarriorNum_40, eventValue);
                break;
        }
    }

    public static void enterGame(Context context, int type) {
        if (!SDKConfig.OpenAppsFlayer){
            return;
        }
        // Any type other than 1, including 0 or negatives, is reported as "SDK Login"; both
        // branches send an empty value map.
        if (type == 1) {            //Fast login
            HashMap<String, Object> quickLogin = new HashMap<String, Object>();
            AppsFlyerLib.getInstance().trackEvent(context, "Fast Login", quickLogin);
        } else {
            HashMap<String, Object> normalLogin = new HashMap<String, Object>();
            AppsFlyerLib.getInstance().trackEvent(context, "SDK Login", normalLogin);
        }
    }

    // 首次充值
    public static void firstPay(Context context) {
        if (!SDKConfig.OpenAppsFlayer){
            return;
        }
        HashMap<String, Object> values = new HashMap<String, Object>();
        // Sent with an empty map, so the event carries no amount or product.
        AppsFlyerLib.getInstance().trackEvent(context, "First Pay", values);
    }

    // 充值
    public static void pay(Context context, String productId, String price) {
        if (!SDKConfig.OpenAppsFlayer){
            return;
        }
        String eventName = "af_purchase";
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The price string is passed unchanged as revenue and af_currency is always KRW, so the
        // caller's price must be a KRW amount for the revenue to match.
        eventValue.put("af_revenue", price);
        eventValue.put("af_content_type", "money");
        eventValue.put("af_content_id", productId);
        eventValue.put("af_currency", "KRW");
        AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValue);
    }

    // 游戏登录
    public static void gameLogin(Context context) {
        if (!SDKConfig.OpenAppsFlayer){
            return;
        }
        HashMap<String, Object> normalLogin = new HashMap<String, Object>();
        // Separate from enterGame's "SDK Login" and "Fast Login" events; it sends "GameLogin" with
        // no values.
        AppsFlyerLib.getInstance().trackEvent(context, "GameLogin", normalLogin);
    }
}
