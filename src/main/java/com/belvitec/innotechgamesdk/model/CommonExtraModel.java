package com.belvitec.innotechgamesdk.model;

import android.app.Activity;

import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.util.Utils;

/**
 * Common request fields (the "common" parameter): the app, server and role.
 */
public class CommonExtraModel {

    private static CommonExtraModel commonExtraModel;

    private String gameid;// 游戏编号

    private String platform;// 平台类型

    private String appversion;// 版本号 string

    private String sdkversion;// sdk版本号string

    private String packname;// 包名 string

    private String time;// 当前时间 string

    private String serverid;// 区服id string

    private int roleid;

    /**
     * Lazily holds one shared instance; every later call stamps time with the current moment.
     */
    public static CommonExtraModel getInstance() {
        if (commonExtraModel == null) {
            commonExtraModel = new CommonExtraModel();
        } else {
            commonExtraModel.time = Utils.getCurrentDateString("yyyy-MM-dd HH:mm:ss");
        }
        return commonExtraModel;
    }

    public void init(Activity mAty) {
        this.appversion = Utils.getAppVersionName(mAty);
        this.platform = "google";
        this.gameid = mAty.getString(R.string.game_id);
        // Same version as CommonModel, CommonStartModel and BuildConfig.
        this.sdkversion = "4.5.4";
        this.packname = mAty.getPackageName();
        this.time = Utils.getCurrentDateString("yyyy-MM-dd HH:mm:ss");
    }

    public String getServerid() {
        return serverid;
    }

    public void setServerid(String serverid) {
        this.serverid = serverid;
    }

    public void setRoleid(int roleid) {
        this.roleid = roleid;
    }
}
