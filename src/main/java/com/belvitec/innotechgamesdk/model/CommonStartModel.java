/*
 * Keeps one static CommonStartModel holding the start report parameters: game and app identity,
 * device, network, locale and time fields. It mirrors CommonModel but lacks server id, server name
 * and role id, and has no accessor for the static field besides getInstance. Callers fetch it with
 * getInstance and fill it with init(Activity). init does not set notice_switch, which needs its
 * setter.
 */
package com.belvitec.innotechgamesdk.model;

import android.app.Activity;
import android.os.Build;

import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.util.IntenetUtil;
import com.belvitec.innotechgamesdk.util.Utils;

/**
 * 统一上报参数
 */
public class CommonStartModel {

    private static CommonStartModel commonStartModel;

    private String gameid;// 游戏编号

    private String platform;// 平台类型

    private String gamename;// 游戏名称(该项参数固定) string

    private String appversion;// 版本号 string

    private String applang;// 语言 string

    private String packname;// 包名 string

    private String sdkversion;// sdk版本号string

    private String mac;// mac地址 string

    private String ip;// ip地址

    private String imei;// imei

    private String nettype; // 网络类型 string

    private String network_operator;// 网络运营商

    private String osversion;// 手机系统版本 string

    private String osbrand;// 手机品牌 string

    private String osdevice;// 手机设备型号 string

    private String screen;// 分辨率 string

    private String timezone;// 时区 string

    private String time;// 当前时间 string

    /**
     * Not assigned in init itself; it reads null until setGoogle_aaid is called.
     */
    private String google_aaid;

    /**
     * init never sets this; it stays null until setNotice_switch runs.
     */
    private String notice_switch;

    /**
     * The first call leaves time null; every later call rewrites time as "yyyy-MM-dd HH:mm:ss" on
     * the one shared object, so holders of earlier references see the new value too.
     */
    public static CommonStartModel getInstance() {
        if (commonStartModel == null) {
            commonStartModel = new CommonStartModel();
        } else {
            commonStartModel.setTime(Utils.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
        }
        return commonStartModel;

    }

    /**
     * Calling init again overwrites every field it assigns and refreshes the device and network
     * snapshot, whereas getInstance alone refreshes only time.
     */
    public void init(Activity mAty) {
        this.appversion = Utils.getAppVersionName(mAty);
        // Language and platform are fixed constants, whatever the device locale.
        this.applang = "cn";
        this.platform = "google";
        this.gameid = mAty.getString(R.string.game_id);
        // A literal kept apart from BuildConfig.VERSION_NAME and CommonModel's copy, so each must
        // be changed on its own.
        this.sdkversion = "4.5.4";
        this.gamename = mAty.getString(R.string.app_name);
        this.packname = mAty.getPackageName();

        this.mac = Utils.getMac();
        this.ip = Utils.getLocalIpAddress(mAty);
        this.imei = Utils.getImei(mAty);
        this.nettype = IntenetUtil.getNetworkState(mAty);
        this.network_operator = Utils.getNetworkOperator(mAty);
        // Read from the android.os.Build constants rather than through Utils.
        this.osversion = Build.VERSION.RELEASE;
        this.osbrand = Build.BRAND;
        this.osdevice = Build.MODEL;
        this.screen = Utils.getScreen(mAty);
        this.timezone = Utils.getTimeZone();
        this.time = Utils.getCurrentDateString("yyyy-MM-dd HH:mm:ss");
        // This calls getAdvertisingId, where CommonModel calls getAdvertisingId1. It fills
        // google_aaid later, off the main thread.
        Utils.getAdvertisingId(mAty);
    }

    public String getGameid() {
        return gameid;
    }

    public void setGameid(String gameid) {
        this.gameid = gameid;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getGamename() {
        return gamename;
    }

    public void setGamename(String gamename) {
        this.gamename = gamename;
    }

    public String getAppversion() {
        return appversion;
    }

    public void setAppversion(String appversion) {
        this.appversion = appversion;
    }

    public String getApplang() {
        return applang;
    }

    public void setApplang(String applang) {
        this.applang = applang;
    }

    public String getPackname() {
        return packname;
    }

    public void setPackname(String packname) {
        this.packname = packname;
    }

    public String getSdkversion() {
        return sdkversion;
    }

    public void setSdkversion(String sdkversion) {
        this.sdkversion = sdkversion;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getNettype() {
        return nettype;
    }

    public void setNettype(String nettype) {
        this.nettype = nettype;
    }

    public String getOsversion() {
        return osversion;
    }

    public void setOsversion(String osversion) {
        this.osversion = osversion;
    }

    public String getOsbrand() {
        return osbrand;
    }

    public void setOsbrand(String osbrand) {
        this.osbrand = osbrand;
    }

    public String getOsdevice() {
        return osdevice;
    }

    public void setOsdevice(String osdevice) {
        this.osdevice = osdevice;
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getNetwork_operator() {
        return network_operator;
    }

    public void setNetwork_operator(String network_operator) {
        this.network_operator = network_operator;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getGoogle_aaid() {
        return google_aaid;
    }

    public void setGoogle_aaid(String google_aaid) {
        this.google_aaid = google_aaid;
    }

    public String getNotice_switch() {
        return notice_switch;
    }

    public void setNotice_switch(String notice_switch) {
        this.notice_switch = notice_switch;
    }
}
