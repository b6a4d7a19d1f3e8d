// Stand-in for the Facebook Android SDK's LoginManager: the login goes out as an intent for result (action
// "com.facebook.stub.LOGIN", request code 64206); the host's result intent, handed to CallbackManager.onActivityResult,
// decides the outcome: RESULT_OK with extras "access_token" and "user_id" is a success (optional "name", "picture_url"
// fill the Profile), RESULT_CANCELED without "error" is a cancel, anything else an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                onLoginResult(resultCode, data, callback);
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra("error");
        String token = data == null ? null : data.getStringExtra("access_token");
        String userId = data == null ? null : data.getStringExtra("user_id");
        if (resultCode == Activity.RESULT_OK && error == null && token != null && userId != null) {
            String name = data.getStringExtra("name");
            Profile.setCurrentProfile(name == null ? null : new Profile(name, data.getStringExtra("picture_url")));
            callback.onSuccess(new LoginResult(new AccessToken(token, userId)));
        } else if (resultCode == Activity.RESULT_CANCELED && error == null) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException(error != null ? error : "Login result carries no access token (resultCode " + resultCode + ")"));
        }
    }
}
