package com.belvitec.innotechgamesdk.listeners;

import com.belvitec.innotechgamesdk.model.BannerModel;

/**
 * Banner result; data is null unless code is 200.
 */
public interface IInnotechSDKBannerListener {

    void onResult(int code, BannerModel data);
}
