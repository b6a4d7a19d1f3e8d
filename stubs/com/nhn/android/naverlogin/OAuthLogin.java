// Stand-in for the Naver login SDK's OAuthLogin: startOauthLoginActivity starts the stand-in
// ui.OAuthLoginActivity, which sends the login out as an intent for result and hands the host's result back here;
// tokens and the profile come from that result intent, kept in memory.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonObject;
import com.nhn.android.naverlogin.ui.OAuthLoginActivity;

/**
 * init ignores clientSecret, which the Naver SDK keeps for its token requests, and requestApi
 * makes no network call: it answers only PROFILE_URL, from the profile of the last successful
 * login and only for that login's token, and returns null for any other URL, where the real method
 * sends an authorized request to whatever URL it is given.
 */
public class OAuthLogin {
    private static final String TAG = "OAuthLogin";
    public static final String PROFILE_URL = "https://openapi.naver.com/v1/nid/me";

    private static OAuthLogin instance;

    private String clientId;
    private String clientName;
    private OAuthLoginHandler pendingHandler;
    private String accessToken;
    private JsonObject profile;
    private String lastErrorDesc;

    public static synchronized OAuthLogin getInstance() {
        if (instance == null) {
            instance = new OAuthLogin();
        }
        return instance;
    }

    public synchronized void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
        this.clientName = clientName;
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        if (clientId == null) {
            lastErrorDesc = "OAuthLogin.init() was not called";
            handler.run(false);
            return;
        }
        pendingHandler = handler;
        Intent intent = new Intent(activity, OAuthLoginActivity.class);
        intent.putExtra("client_id", clientId);
        intent.putExtra("client_name", clientName);
        activity.startActivity(intent);
    }

    /** Called by the stand-in OAuthLoginActivity with the host's login result. */
    public void onLoginResult(int resultCode, Intent data) {
        String token = data == null ? null : data.getStringExtra("access_token");
        boolean success = resultCode == Activity.RESULT_OK && token != null;
        synchronized (this) {
            if (success) {
                accessToken = token;
                profile = new JsonObject();
                for (String key : new String[]{"id", "nickname", "profile_image"}) {
                    String value = data.getStringExtra(key);
                    if (value != null) {
                        profile.addProperty(key, value);
                    }
                }
                lastErrorDesc = null;
            } else if (data != null && data.getStringExtra("error_description") != null) {
                lastErrorDesc = data.getStringExtra("error_description");
            } else {
                lastErrorDesc = resultCode == Activity.RESULT_CANCELED ? "user_cancel" : "no access token in result";
            }
        }
        OAuthLoginHandler handler = pendingHandler;
        pendingHandler = null;
        if (handler != null) {
            handler.run(success);
        }
    }

    public synchronized String getAccessToken(Context context) {
        return accessToken;
    }

    public synchronized String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public synchronized String requestApi(Context context, String accessToken, String url) {
        if (!PROFILE_URL.equals(url)) {
            Log.e(TAG, "requestApi: no answer for " + url);
            return null;
        }
        JsonObject answer = new JsonObject();
        if (this.accessToken == null || !this.accessToken.equals(accessToken)) {
            answer.addProperty("resultcode", "024");
            answer.addProperty("message", "Authentication failed");
        } else {
            answer.addProperty("resultcode", "00");
            answer.addProperty("message", "success");
            answer.add("response", profile.deepCopy());
        }
        return answer.toString();
    }
}
