package com.belvitec.innotechgamesdk.listeners;

import com.belvitec.innotechgamesdk.model.LoginResultModel;

/**
 * Login result; data is null unless code is 200.
 */
public interface IInnotechSDKLoginListener {

    void onLogin(int code, String msg, LoginResultModel data);
}
