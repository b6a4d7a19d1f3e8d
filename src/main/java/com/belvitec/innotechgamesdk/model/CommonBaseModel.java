package com.belvitec.innotechgamesdk.model;

import android.app.Activity;

import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.util.Utils;

/**
 * Common request fields (the "common" parameter): the app.
 */
public class CommonBaseModel {

    private static CommonBaseModel commonBaseModel;

    private String gameid;// 游戏编号

    private String platform;// 平台类型

    private String appversion;// 版本号 string

    private String sdkversion;// sdk版本号string

    private String packname;// 包名 string

    private String time;// 当前时间 string

    /**
     * Lazily holds one shared instance; every later call stamps time with the current moment.
     */
    public static CommonBaseModel getInstance() {
        if (commonBaseModel == null) {
            commonBaseModel = new CommonBaseModel();
        } else {
            commonBaseModel.time = Utils.getCurrentDateString("yyyy-MM-dd HH:mm:ss");
        }
        return commonBaseModel;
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
}
