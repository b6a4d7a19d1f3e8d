/*
 * Signs the player in with Naver, or binds a Naver account. login opens Naver's OAuth screen. On
 * success, a background thread fetches the profile with the access token and posts it back to the
 * main thread. There onProfile checks the profile and sends the token to the server, either as a
 * usertype 4 login or as a bind, depending on isBind. Failures from sign-in, from the profile
 * request, or from a profile without resultcode "00" all reach signInFailed. It reports to the
 * bind listener during a bind, and to the login listener otherwise.
 */
package com.belvitec.innotechgamesdk.plugin;

import android.app.Activity;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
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

import java.util.HashMap;
import java.util.Map;

/**
 * Naver sign-in and binding (usertype 4); the profile is read from Naver's profile API after sign-in.
 */
public class NaverUser implements IUser {
    private Activity context;
    private IInnotechSDKLoginListener loginListener;
    private IInnotechSDKListener bindListener;
    /**
     * Set by bindNaver and cleared when a result is handled, so it decides whether the next
     * sign-in is treated as a bind or a login.
     */
    private boolean isBind;

    public NaverUser(Activity context) {
        this.context = context;
        // The OAuth client is set up with the client id, secret and app name from resources before
        // any login can start.
        OAuthLogin.getInstance().init(context, context.getString(R.string.naver_client_id), context.getString(R.string.naver_client_secret), context.getString(R.string.app_name));
    }

    @Override
    public void login() {
        OAuthLogin.getInstance().startOauthLoginActivity(context, new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
                if (!success) {
                    // getLastErrorDesc supplies the reason for the failed OAuth attempt.
                    signInFailed(OAuthLogin.getInstance().getLastErrorDesc(context));
                    return;
                }
                // The token is read once here and captured for the thread and for onProfile.
                final String token = OAuthLogin.getInstance().getAccessToken(context);
                // requestApi blocks on the network, so it runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String profile = OAuthLogin.getInstance().requestApi(context, token, "https://openapi.naver.com/v1/nid/me");
                        // Posting to the main looper makes onProfile and the listener calls run on
                        // the main thread.
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onProfile(token, profile);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private void onProfile(final String token, String profile) {
        JsonObject json = profile == null ? null : JsonParser.parseString(profile).getAsJsonObject();
        // Accepted only when resultcode is present and equals "00" and a response object is
        // present. Otherwise the raw profile text becomes the failure reason, and a null profile
        // also fails here.
        if (json == null || !json.has("resultcode") || !"00".equals(json.get("resultcode").getAsString()) || !json.has("response")) {
            signInFailed(profile);
            return;
        }
        JsonObject response = json.getAsJsonObject("response");
        // A missing id leaves a null id in the saved account, while a missing nickname or image
        // becomes an empty string.
        final String id = response.has("id") ? response.get("id").getAsString() : null;
        final String name = response.has("nickname") ? response.get("nickname").getAsString() : "";
        final String headUrl = response.has("profile_image") ? response.get("profile_image").getAsString() : "";
        Map<String, String> map = new HashMap<>();
        map.put("common", new Gson().toJson(CommonBaseModel.getInstance()));
        // The server receives only the Naver access token. The profile fields are used only
        // locally.
        map.put("loginresult", token);
        if (isBind) {
            // Cleared at once, so a later sign-in counts as a login unless bindNaver runs again.
            isBind = false;
            // Bind requests also carry the current user's parameters from ParamsUtils.
            ParamsUtils.setUserParams(map);
            UserLoginServiceImpl.getInstance().bindNaver(new ProgressSubscriber1<>(new SubscriberNextErrorListener1<HttpResultModel>() {
                @Override
                public void onNext(HttpResultModel res) {
                    // Code 200 saves the account and reports success. Codes 10400, 104047, 104048
                    // and 104049 pass through with their own messages. Any other code becomes
                    // 400000 with the generic Naver bind-failure message.
                    if (200 == res.code) {
                        // Saved with usertype 4, the Naver id and token, and the current time.
                        Utils.saveOrUpdateUser(context, new AccountModel(id, name, null, 4, token, 0, System.currentTimeMillis()));
                        bindResult(200, context.getString(R.string.uh_success_bind_naver));
                    } else if (10400 == res.code) {
                        bindResult(10400, context.getString(R.string.uh_invalidate_refresh_token));
                    } else if (104047 == res.code) {
                        bindResult(104047, context.getString(R.string.uh_error_4047));
                    } else if (104048 == res.code) {
                        bindResult(104048, context.getString(R.string.uh_error_4048));
                    } else if (104049 == res.code) {
                        bindResult(104049, context.getString(R.string.uh_error_4049));
                    } else {
                        bindResult(400000, context.getString(R.string.uh_error_bind_naver));
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A request failure goes to bindListener without a toast.
                    InnotechMethod.dealErrorNoToast(context, e, bindListener, context.getString(R.string.uh_error_bind_naver));
                }
            }, context), map);
        } else {
            // usertype 4 marks the token as a Naver token for the login request.
            map.put("usertype", "4");
            UserLoginServiceImpl.getInstance().login(new ProgressSubscriber1<>(new SubscriberNextErrorListener1<HttpResultModel<UserModel>>() {
                @Override
                public void onNext(HttpResultModel<UserModel> res) {
                    if (200 == res.code) {
                        // Stored before the listener call, because the LoginResultModel built
                        // below copies from it.
                        ConstantsValues.userModel = res.data;
                        Utils.saveOrUpdateUser(context, new AccountModel(id, name, null, 4, token, 0, System.currentTimeMillis()));
                        // Read by ChooseLoginDialog when it reports the login.
                        SPUtils.put(context, "platform_name", name);
                        // Neither name nor headUrl is null here, since missing values were
                        // replaced by empty strings above.
                        SPUtils.put(context, "platform_head_url", headUrl);
                        if (loginListener != null) {
                            loginListener.onLogin(200, context.getString(R.string.uh_success_login), new LoginResultModel(ConstantsValues.userModel));
                        }
                    } else {
                        // Any other code is handed to InnotechMethod.dealError together with the
                        // login listener.
                        InnotechMethod.dealError(context, res.code, loginListener);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    InnotechMethod.dealErrorNoToast(context, e, loginListener, context.getString(R.string.uh_error_naver_signin));
                }
            }, context), map);
        }
    }

    /**
     * A failed sign-in goes to the listener waiting for it: the bind listener during a bind.
     */
    private void signInFailed(String reason) {
        L.e(context.getString(R.string.uh_error_naver_signin) + " " + reason);
        InnotechMethod.sdklog(context, "naver_user", "Naver login error:" + reason);
        if (isBind) {
            // Clearing isBind on failure keeps the next login from being taken as a bind.
            isBind = false;
            bindResult(400000, context.getString(R.string.uh_error_bind_naver));
        } else if (loginListener != null) {
            // A failed login passes a null result model.
            loginListener.onLogin(400000, context.getString(R.string.uh_error_naver_signin), null);
        }
    }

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
     * Sets the bind listener and flag, then starts the same OAuth flow. loginListener is not
     * called for this attempt.
     */
    public void bindNaver(IInnotechSDKListener listener) {
        bindListener = listener;
        isBind = true;
        login();
    }
}
