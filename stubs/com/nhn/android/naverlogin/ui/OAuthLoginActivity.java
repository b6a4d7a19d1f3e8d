// Stand-in for the Naver login SDK's OAuthLoginActivity (not in the manifest): sends the login out as an intent
// for result (action "com.nhn.android.naverlogin.stub.LOGIN") and gives the host's result to OAuthLogin, then finishes.
package com.nhn.android.naverlogin.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nhn.android.naverlogin.OAuthLogin;

public class OAuthLoginActivity extends Activity {
    public static final String ACTION_LOGIN = "com.nhn.android.naverlogin.stub.LOGIN";
    private static final int LOGIN_REQUEST_CODE = 0x4e56;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent login = new Intent(ACTION_LOGIN);
            login.putExtra("client_id", getIntent().getStringExtra("client_id"));
            login.putExtra("client_name", getIntent().getStringExtra("client_name"));
            startActivityForResult(login, LOGIN_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_REQUEST_CODE) {
            finish();
            OAuthLogin.getInstance().onLoginResult(resultCode, data);
        }
    }
}
