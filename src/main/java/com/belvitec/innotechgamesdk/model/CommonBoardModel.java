/*
 * Keeps one static instance holding the shared report fields: game id, platform, app version and a
 * timestamp. Callers obtain it through getInstance and fill it with init(Activity), which reads
 * the version and the game_id string resource. Every getInstance call after the first rewrites
 * time to now in "yyyy-MM-dd HH:mm:ss" (24-hour) form.
 */
package com.belvitec.innotechgamesdk.model;

import android.app.Activity;

import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.util.Utils;

/**
 * 统一上报参数
 */
public class CommonBoardModel {

    private static CommonBoardModel commonBoardModel;

    private String gameid;// 游戏编号

    private String platform;// 平台类型

    private String appversion;// 版本号 string

    private String time;// 当前时间 string

    /**
     * The creating call sets no fields, so time stays null until init or a later getInstance call
     * stamps it.
     */
    public static CommonBoardModel getInstance() {
        if (commonBoardModel == null) {
            commonBoardModel = new CommonBoardModel();
        } else {
            commonBoardModel.setTime(Utils.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
        }
        return commonBoardModel;

    }

    public void init(Activity mAty) {
        this.appversion = Utils.getAppVersionName(mAty);
        // Fixed to "google" for every device; init does not detect it.
        this.platform = "google";
        this.gameid = mAty.getString(R.string.game_id);

        this.time = Utils.getCurrentDateString("yyyy-MM-dd HH:mm:ss");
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

    public String getAppversion() {
        return appversion;
    }

    public void setAppversion(String appversion) {
        this.appversion = appversion;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
