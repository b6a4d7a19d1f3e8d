/*
 * Signs a user in with Google and passes the resulting ID token to the SDK server, either to log
 * in or to bind Google to the current account. The constructor builds a GoogleApiClient; login()
 * launches the sign-in screen, and the host activity must forward its onActivityResult to this
 * class. When the host is not a FragmentActivity, it must also forward onStart and onStop. On a
 * successful sign-in, the isBind flag set by bindGoogle() picks the server call, and the outcome
 * goes to bindListener or loginListener. A server code of 200 also saves the Google account
 * locally through Utils.saveOrUpdateUser.
 */
package com.belvitec.innotechgamesdk.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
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
import com.belvitec.innotechgamesdk.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the client's connection callbacks so connection failures and suspensions
 * come back to this instance.
 */
public class GoogleUser implements IUser, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks{
    /**
     * Built once in initSDK and reused by login(), onStart(), onStop() and
     * onConnectionSuspended().
     */
    private GoogleApiClient mGoogleApiClient;

    private Activity context;
    private IInnotechSDKLoginListener loginListener;
    private IInnotechSDKListener bindListener;
    /**
     * True only from bindGoogle() until the next sign-in result is handled, and it selects the
     * bind request over the login request.
     */
    private boolean isBind;
    /**
     * True when the client is auto-managed by a FragmentActivity, in which case onStart and onStop
     * leave connecting to the library.
     */
    private boolean isAuto;

    public GoogleUser(Activity context) {
        this.context = context;
        initSDK();
    }

    public void initSDK() {
        // 配置登录请求参数
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.server_client_id))
                .requestEmail()
                .build();
        // 创建一个登录控制的对象。
        GoogleApiClient.Builder mBuilder = new GoogleApiClient.Builder(context);
        // With enableAutoManage the client connects and disconnects with the activity lifecycle
        // and reports failures to this object; otherwise only a failure listener is added, and the
        // host must call onStart and onStop.
        if (context instanceof FragmentActivity) {
            isAuto = true;
            mBuilder.enableAutoManage((FragmentActivity) context, this);
        } else {
            isAuto = false;
            mBuilder.addOnConnectionFailedListener(this);
        }

        mGoogleApiClient = mBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * 登录
     */
    @Override
    public void login() {
        // The result does not come back to this class directly; it comes back through the
        // activity's onActivityResult, which must call this class's onActivityResult with the same
        // request code.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // 9001 为登录请求码
        context.startActivityForResult(signInIntent, 9001);
    }

    /**
     * 将onStart和onStop生命周期回调交给谷歌api去管理
     */
    public void onStart() {
        // Connects manually only when the client is not auto-managed, since an auto-managed client
        // is connected by the library.
        if (!isAuto) {
            mGoogleApiClient.connect();
        }
    }

    public void onStop() {
        if (!isAuto) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }

    }

    /**
     * 退出sdk码
     */
    public static void GoogleSingOut(Context context, String clientID){
        // Static and independent of mGoogleApiClient: it builds a fresh sign-in client from the
        // given client id, so it can sign out without a GoogleUser instance.
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(clientID)
                        .requestEmail()
                        .build());
        // The context must be an Activity, because it is cast to one to scope the completion
        // listener.
        mGoogleSignInClient.signOut().addOnCompleteListener((Activity) context, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

            }
        });
    }

    /**
     * 登录完成会回调到这个方法
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        L.e("GoogleUser：onActivityResult("+requestCode+","+resultCode+","+intent);
        // 登录成功之后会返回一个请求码
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            if (result.isSuccess()) {
                // 获取当前用户信息
                final GoogleSignInAccount acct = result.getSignInAccount();
                // 获取用户身份标识
                acct.getId();
                // 获取当前用户凭证
                final JsonObject loginResult = new JsonObject();
                // The JSON holds only id_token, and its string form is sent as the loginresult
                // parameter and also stored in the saved AccountModel.
                loginResult.addProperty("id_token",acct.getIdToken());
                // isBind is cleared before the request is sent, and on a failed sign-in below, so a
                // later login() on this instance takes the login path whether or not the binding succeeds.
                if (isBind) {
                    isBind = false;
                    Map<String, String> map = new HashMap<>();
                    // Both requests send the CommonBaseModel singleton as JSON under common, but
                    // only the bind request adds user parameters through
                    // ParamsUtils.setUserParams.
                    map.put("common", new Gson().toJson(CommonBaseModel.getInstance()));
                    ParamsUtils.setUserParams(map);
                    map.put("loginresult", loginResult.toString());
                    //请求服务器
                    UserLoginServiceImpl.getInstance().bindGoogle(new ProgressSubscriber1<>(new SubscriberNextErrorListener1<HttpResultModel>() {
                        @Override
                        public void onNext(HttpResultModel res) {
                            L.e("bindGoogle onNext");
                            // A code of 200 saves the account with its Google id, display name,
                            // type 2, the token JSON and the current time. Codes 10400, 104047,
                            // 104048 and 104049 are each passed on with their own message, and any
                            // other code is reported as 400000. With no bindListener, a success
                            // still saves the account but nothing is reported.
                            if (200 == res.code) {
                                Utils.saveOrUpdateUser(context, new AccountModel(acct.getId(), acct.getDisplayName(), null, 2, loginResult.toString(), 0,
                                        System.currentTimeMillis()));
                                if (bindListener != null) {
                                    L.e(context.getString(R.string.uh_success_bind_google));
                                    bindListener.onResult(200, context.getString(R.string.uh_success_bind_google));
                                }
                            } else if(10400 == res.code){
                                if (bindListener != null) {
                                    L.e(context.getString(R.string.uh_invalidate_refresh_token));
                                    bindListener.onResult(10400, context.getString(R.string.uh_invalidate_refresh_token));
                                }
                            }else if(104047 == res.code){
                                if (bindListener != null) {
                                    L.e(context.getString(R.string.uh_error_4047));
                                    bindListener.onResult(104047, context.getString(R.string.uh_error_4047));
                                }
                            }else if(104048 == res.code){
                                if (bindListener != null) {
                                    L.e(context.getString(R.string.uh_error_4048));
                                    bindListener.onResult(104048, context.getString(R.string.uh_error_4048));
                                }
                            }else if(104049 == res.code){
                                if (bindListener != null) {
                                    L.e(context.getString(R.string.uh_error_4049));
                                    bindListener.onResult(104049, context.getString(R.string.uh_error_4049));
                                }
                            }
                            else {
                                if (bindListener != null) {
                                    L.e(context.getString(R.string.uh_error_bind_google));
                                    bindListener.onResult(400000, context.getString(R.string.uh_error_bind_google));
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Transport or parsing errors go to the shared handler together with
                            // the bind failure message, and no toast is shown.
                            InnotechMethod.dealErrorNoToast(context, e, bindListener, context.getString(R.string.uh_error_bind_google));
                        }
                    }, context), map);
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("common", new Gson().toJson(CommonBaseModel.getInstance()));
                    // The usertype value 2 matches the type 2 stored in AccountModel when the
                    // login succeeds.
                    map.put("usertype", "2");
                    map.put("loginresult", loginResult.toString());

                    UserLoginServiceImpl.getInstance().login(new ProgressSubscriber1<>(new SubscriberNextErrorListener1<HttpResultModel<UserModel>>() {
                        @Override
                        public void onNext(HttpResultModel<UserModel> res) {
                            if (200 == res.code) {
                                // Stores the user in the global ConstantsValues.userModel before
                                // the listener runs, so the LoginResultModel and any other code
                                // reading it see the new user.
                                ConstantsValues.userModel = res.data;
                                // 登录成功
                                Utils.saveOrUpdateUser(context, new AccountModel(acct.getId(), acct.getDisplayName(), null, 2, loginResult.toString(), 0,
                                        System.currentTimeMillis()));
                                if (loginListener != null) {
                                    LoginResultModel lr = new LoginResultModel(ConstantsValues.userModel);
                                    loginListener.onLogin(200, context.getString(R.string.uh_success_login), lr);
                                }
                            } else {
                                // Any non-200 login code is handed to InnotechMethod.dealError,
                                // which reports it through loginListener.
                                InnotechMethod.dealError(context, res.code, loginListener);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            InnotechMethod.dealErrorNoToast(context, e, loginListener, context.getString(R.string.uh_error_google_signin));
                        }
                    }, context), map);
                }
            } else {
                // 失败回调函数
                isBind = false;
                // A failed sign-in is reported only to loginListener, even when a bind was
                // pending, so bindListener gets no callback in that case. The status text stays
                // empty when there is no status, and it is logged through sdklog.
                if (loginListener != null) {
                    L.e(context.getString(R.string.uh_error_google_signin));
                    String status = "";
                    if(result.getStatus() != null){
                        status =result.getStatus().toString();
                    }

                    InnotechMethod.sdklog(context,"google_user", "GoogleSignInResult error:"+status);
                    loginListener.onLogin(400000, context.getString(R.string.uh_error_google_signin), null);
                }
            }
        }
    }

    public void setLoginListener(IInnotechSDKLoginListener val) {
        loginListener = val;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only unsuccessful results are reported, as code 400003.
        if (!connectionResult.isSuccess()) {
            if (loginListener != null) {
                L.e(context.getString(R.string.uh_error_connection_service));
                loginListener.onLogin(400003, context.getString(R.string.uh_error_connection_service), null);
            }
        }
    }

    /**
     * 第一步 mGoogleApiClient.isConnected() 判断是否
     * 连接到了google api
     * mGoogleApiClient.connect(); 手动调用 谷歌服务去
     * 执行连接任务。
     * 最终结果 onConnectionFailed 或 onConnected
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    /**
     * Reconnects the same client as soon as the connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int i) {
        // 再次调用连接任务。
        mGoogleApiClient.connect();
    }

    /**
     * 绑定google
     */
    public void bindGoogle(IInnotechSDKListener listener) {
        // The listener and flag must be set before login(), because onActivityResult reads isBind
        // to choose the bind request.
        bindListener = listener;
        isBind = true;
        login();
    }

    public interface OnGoogleSignOutListener {
        void onSignOutSuccess();
    }
}
