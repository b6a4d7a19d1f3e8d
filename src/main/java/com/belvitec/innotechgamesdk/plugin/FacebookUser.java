/*
 * Signs the player in with Facebook, or binds a Facebook account to the current user. login starts
 * Facebook's read-permission flow, and the host must forward onActivityResult so the
 * CallbackManager can deliver onSuccess, onCancel or onError. On success the access token goes to
 * the server, either as a usertype 3 login or as a bind, depending on the isBind flag that
 * bindFacebook sets. Results go to loginListener or bindListener. A successful login also saves
 * the account locally and stores the Facebook name and picture URL through SPUtils.
 */
package com.belvitec.innotechgamesdk.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.apiservice.UserLoginServiceImpl;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKListener;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKLoginListener;
import com.belvitec.innotechgamesdk.model.AccountModel;
import com.belvitec.innotechgamesdk.model.CommonBaseModel;
import com.belvitec.innotechgamesdk.model.HttpResultModel;
import com.belvitec.innotechgamesdk.model.LoginResultModel;
import com.belvitec.innotechgamesdk.model.UserModel;
import com.belvitec.innotechgamesdk.remoteservice.IUser;
import com.belvitec.innotechgamesdk.subscribers.ProgressSubscriber1;
import com.belvitec.innotechgamesdk.subscribers.SubscriberNextErrorListener1;
import com.belvitec.innotechgamesdk.util.L;
import com.belvitec.innotechgamesdk.util.ParamsUtils;
import com.belvitec.innotechgamesdk.util.SPUtils;
import com.belvitec.innotechgamesdk.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Facebook sign-in and binding (usertype 3); the host forwards onActivityResult here.
 */
public class FacebookUser implements IUser, FacebookCallback<LoginResult> {
    private Activity context;
    private CallbackManager callbackManager;
    private IInnotechSDKLoginListener loginListener;
    private IInnotechSDKListener bindListener;
    /**
     * Set by bindFacebook and cleared before the result is handled, so it decides whether the next
     * Facebook result is treated as a bind or a login.
     */
    private boolean isBind;

    public FacebookUser(Activity context) {
        this.context = context;
        // The SDK is initialized first, then the callback manager is created and registered, so
        // login results reach this object through callbackManager.
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    @Override
    public void login() {
        // Only public_profile is requested, and the result arrives later through onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(context, Arrays.asList("public_profile"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        L.e("FacebookUser：onActivityResult(" + requestCode + "," + resultCode + "," + intent);
        // Without this forwarding, none of onSuccess, onCancel or onError is called.
        callbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onSuccess(LoginResult result) {
        final AccessToken token = result.getAccessToken();
        // The current profile can be null right after login, so name may be null and headUrl falls
        // back to an empty string.
        Profile profile = Profile.getCurrentProfile();
        final String name = profile != null ? profile.getName() : null;
        // Requests the URL of a 200 by 200 picture.
        Uri picture = profile != null ? profile.getProfilePictureUri(200, 200) : null;
        final String headUrl = picture != null ? picture.toString() : "";
        Map<String, String> map = new HashMap<>();
        // Both flows send the shared common parameters as JSON and the Facebook access token as
        // loginresult.
        map.put("common", new Gson().toJson(CommonBaseModel.getInstance()));
        map.put("loginresult", token.getToken());
        if (isBind) {
            // Cleared at once, so a later Facebook result counts as a login unless bindFacebook
            // runs again.
            isBind = false;
            // Bind requests also carry the current user's parameters from ParamsUtils, while login
            // requests do not.
            ParamsUtils.setUserParams(map);
            UserLoginServiceImpl.getInstance().bindFacebook(new ProgressSubscriber1<>(new SubscriberNextErrorListener1<HttpResultModel>() {
                @Override
                public void onNext(HttpResultModel res) {
                    // Maps server codes to results. On 200 the account is saved and success is
                    // reported. Codes 10400, 104047, 104048 and 104049 pass through with their own
                    // messages. Any other code becomes 400000 with the generic bind-failure
                    // message.
                    if (200 == res.code) {
                        // Saved with usertype 3, the Facebook user id and token, and the current
                        // time.
                        Utils.saveOrUpdateUser(context, new AccountModel(token.getUserId(), name, null, 3, token.getToken(), 0, System.currentTimeMillis()));
                        bindResult(200, context.getString(R.string.uh_success_bind_facebook));
                    } else if (10400 == res.code) {
                        bindResult(10400, context.getString(R.string.uh_invalidate_refresh_token));
                    } else if (104047 == res.code) {
                        bindResult(104047, context.getString(R.string.uh_error_4047));
                    } else if (104048 == res.code) {
                        bindResult(104048, context.getString(R.string.uh_error_4048));
                    } else if (104049 == res.code) {
                        bindResult(104049, context.getString(R.string.uh_error_4049));
                    } else {
                        bindResult(400000, context.getString(R.string.uh_error_bind_facebook));
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A request failure goes to bindListener without a toast.
                    InnotechMethod.dealErrorNoToast(context, e, bindListener, context.getString(R.string.uh_error_bind_facebook));
                }
            }, context), map);
        } else {
            // usertype 3 tells the login request that the token is a Facebook token.
            map.put("usertype", "3");
            UserLoginServiceImpl.getInstance().login(new ProgressSubscriber1<>(new SubscriberNextErrorListener1<HttpResultModel<UserModel>>() {
                @Override
                public void onNext(HttpResultModel<UserModel> res) {
                    if (200 == res.code) {
                        // The server's user becomes the shared current user before the listener is
                        // called, because the LoginResultModel built below copies from it.
                        ConstantsValues.userModel = res.data;
                        Utils.saveOrUpdateUser(context, new AccountModel(token.getUserId(), name, null, 3, token.getToken(), 0, System.currentTimeMillis()));
                        // Read by ChooseLoginDialog when it reports the login.
                        SPUtils.put(context, "platform_name", name != null ? name : "");
                        SPUtils.put(context, "platform_head_url", headUrl);
                        if (loginListener != null) {
                            loginListener.onLogin(200, context.getString(R.string.uh_success_login), new LoginResultModel(ConstantsValues.userModel));
                        }
                    } else {
                        // Any non-200 code is handed to InnotechMethod.dealError together with the
                        // login listener.
                        InnotechMethod.dealError(context, res.code, loginListener);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    InnotechMethod.dealErrorNoToast(context, e, loginListener, context.getString(R.string.uh_error_facebook_signin));
                }
            }, context), map);
        }
    }

    @Override
    public void onCancel() {
        // A cancelled sign-in is reported as a failure with the reason "cancel".
        signInFailed("cancel");
    }

    @Override
    public void onError(FacebookException error) {
        signInFailed(error.getMessage());
    }

    /**
     * A failed sign-in goes to the listener waiting for it: the bind listener during a bind.
     */
    private void signInFailed(String reason) {
        L.e(context.getString(R.string.uh_error_facebook_signin) + " " + reason);
        InnotechMethod.sdklog(context, "facebook_user", "Facebook login error:" + reason);
        // isBind is cleared on failure as well, so a failed bind does not turn the next login into
        // a bind.
        if (isBind) {
            isBind = false;
            bindResult(400000, context.getString(R.string.uh_error_bind_facebook));
        } else if (loginListener != null) {
            // A failed login passes a null result model.
            loginListener.onLogin(400000, context.getString(R.string.uh_error_facebook_signin), null);
        }
    }

    /**
     * Logs the message and passes the code on to bindListener when one is set.
     */
    private void bindResult(int code, String msg) {
        L.e(msg);
        if (bindListener != null) {
            bindListener.onResult(code, msg);
        }
    }

    public void setLoginListener(IInnotechSDKLoginListener val) {
        loginListener = val;
    }

    /**
     * Sets the bind listener and flag, then starts the same Facebook flow. loginListener is not
     * called for this attempt.
     */
    public void bindFacebook(IInnotechSDKListener listener) {
        bindListener = listener;
        isBind = true;
        login();
    }
}
