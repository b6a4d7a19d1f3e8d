/*
 * Static entry points that connect a game to the SDK's backend, login and pay dialogs and
 * analytics helpers. Most network methods build a string map from singleton "common" models
 * serialized with Gson plus the token, uid and username of ConstantsValues.userModel, send it
 * through UserLoginServiceImpl or UserPaymentServiceImpl with a NoProgressSubscriber, and
 * translate the reply into listener callbacks. Shared state lives in ConstantsValues: the
 * signed-in user, the server info from the last role call and the open login and pay dialogs. A
 * user must be set before the role and token calls do anything, and a role call must succeed
 * before heart() can send, because setServerInfo fills the server id it checks.
 */
package com.belvitec.innotechgamesdk.apiservice;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.gson.Gson;
import com.belvitec.innotechgamesdk.InnotechSDK;
import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKBannerListener;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKListener;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKLoginListener;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKObjectListener;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKPayListener;
import com.belvitec.innotechgamesdk.model.AccountModel;
import com.belvitec.innotechgamesdk.model.AppStartModel;
import com.belvitec.innotechgamesdk.model.BannerModel;
import com.belvitec.innotechgamesdk.model.BindModel;
import com.belvitec.innotechgamesdk.model.CommonBaseModel;
import com.belvitec.innotechgamesdk.model.CommonBoardModel;
import com.belvitec.innotechgamesdk.model.CommonExtraModel;
import com.belvitec.innotechgamesdk.model.CommonModel;
import com.belvitec.innotechgamesdk.model.CommonOrderModel;
import com.belvitec.innotechgamesdk.model.CommonStartModel;
import com.belvitec.innotechgamesdk.model.FillOrdersModel;
import com.belvitec.innotechgamesdk.model.HttpResultModel;
import com.belvitec.innotechgamesdk.model.LoginResultModel;
import com.belvitec.innotechgamesdk.model.PayParamsModel;
import com.belvitec.innotechgamesdk.model.PayResultModel;
import com.belvitec.innotechgamesdk.model.ServerInfoModel;
import com.belvitec.innotechgamesdk.model.UserModel;
import com.belvitec.innotechgamesdk.service.AlarmService;
import com.belvitec.innotechgamesdk.subscribers.NoProgressSubscriber;
import com.belvitec.innotechgamesdk.subscribers.ProgressSubscriber;
import com.belvitec.innotechgamesdk.subscribers.SubscriberNextErrorListener;
import com.belvitec.innotechgamesdk.util.ActivityUtils;
import com.belvitec.innotechgamesdk.util.AdjustUtil;
import com.belvitec.innotechgamesdk.util.AppsFlyerUtil;
import com.belvitec.innotechgamesdk.util.L;
import com.belvitec.innotechgamesdk.util.ParamsUtils;
import com.belvitec.innotechgamesdk.util.PreferencesUtils;
import com.belvitec.innotechgamesdk.util.Utils;
import com.belvitec.innotechgamesdk.view.ChooseLoginDialog;
import com.belvitec.innotechgamesdk.view.CustomServicesWeb;
import com.belvitec.innotechgamesdk.view.OceanPaymentDialog;
import com.belvitec.innotechgamesdk.view.PayDialog;
import com.belvitec.innotechgamesdk.view.QuickLoginDialog;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

/**
 * Holds no state of its own; every method is static and reads or writes the ConstantsValues fields
 * and the singleton models, so calls from different threads share the same user and server data.
 */
public class InnotechMethod {


    /**
     * 获取最新的一次登录用户的uid
     */
    public static String getUid(){
        // Returns null until a login or token refresh has stored a user model, so callers must
        // handle null before the first login.
        if(ConstantsValues.userModel != null){
            return ConstantsValues.userModel.getUid();
        }
        return null;
    }

    /**
     * Refreshes the stored user from the server and, on success, restarts the heartbeat service.
     * With no stored user the method returns at once and the listener is never called.
     */
    public static void init(Context context,IInnotechSDKListener listener) {
        if (null != ConstantsValues.userModel) {
            Map<String, String> params = new HashMap<>(16);
            // The common block is serialized at call time, so it carries whatever server id and
            // role id setServerInfo last wrote into CommonExtraModel.
            params.put("common", new Gson().toJson(CommonExtraModel.getInstance()));
            params.put("token", ConstantsValues.userModel.getToken());
            params.put("uid", "" + ConstantsValues.userModel.getUid());
            params.put("username", ConstantsValues.userModel.getUsername());
            SubscriberNextErrorListener subscriber = new SubscriberNextErrorListener<HttpResultModel<UserModel>>() {
                @Override
                public void onNext(HttpResultModel<UserModel> result) {
                    // Reply mapping: 200 replaces the user and reports the refresh-success string,
                    // 10400 reports the invalid-token string with code 10400, and any other code
                    // reports the refresh-error string with 400000.
                    if (result.code == 200) {
                        // The whole user object is replaced, unlike heart(), which copies four
                        // fields into the existing one.
                        ConstantsValues.userModel = result.data;
                        // The service is restarted only after the new user is stored, so the
                        // restarted service starts with the refreshed token in
                        // ConstantsValues.userModel.
                        openRefreshService(context);
                        // The floating entry opens only when the refreshed user carries the
                        // Android invite switch; a false switch leaves any existing float
                        // untouched here.
                        if (result.data.isInvite_user_switch_android()) {
                            ActivityUtils.openFloat(context);
                        }
                        L.e("opened heart service");
                        if (listener != null) {
                            listener.onResult(200,context.getString(R.string.uh_success_refresh_token));
                        }
                        L.e("The method init is called successfully.");

                    } else if (result.code == 10400) {
                        if (listener != null) {
                            String msg = context.getString(R.string.uh_invalidate_refresh_token);
                            listener.onResult(result.code,msg);
                        }
                    } else {
                        if (listener != null) {
                            String msg = context.getString(R.string.uh_error_refresh_token);
                            listener.onResult(400000,msg);
                        }
                    }


                }

                @Override
                public void onError() {
                    if (listener != null) {
                        String msg = context.getString(R.string.uh_error_refresh_token);
                        listener.onResult(400000,msg);
                    }
                }
            };
            //没有进度条的请求
            UserLoginServiceImpl.getInstance().init(new NoProgressSubscriber<HttpResultModel<UserModel>>(subscriber, context), params);
        }
    }

    /**
     * Sends one heartbeat and, on success, updates the token in place and resubmits stored fill
     * orders. The listener is called without a null check, so callers must pass one.
     */
    public static void heart(Context context,IInnotechSDKListener listener) {
        // Two preconditions: a signed-in user and a non-empty server id in CommonExtraModel.
        // Within this class setServerInfo is what fills that id, so heartbeats go out only after a
        // role call has succeeded.
        if (null != ConstantsValues.userModel && !TextUtils.isEmpty(CommonExtraModel.getInstance().getServerid())) {
            Map<String, String> params = new HashMap<>(16);
            params.put("common", new Gson().toJson(CommonExtraModel.getInstance()));
            params.put("token", ConstantsValues.userModel.getToken());
            params.put("uid", "" + ConstantsValues.userModel.getUid());
            params.put("username", ConstantsValues.userModel.getUsername());
            SubscriberNextErrorListener subscriber = new SubscriberNextErrorListener<HttpResultModel<UserModel>>() {
                @Override
                public void onNext(HttpResultModel<UserModel> result) {
                    if (result.code == 200) {
                        // The user may have been cleared while the request was in flight; in that
                        // case the reply becomes the whole user instead of being merged.
                        if (null == ConstantsValues.userModel) {
                            ConstantsValues.userModel = result.data;
                        } else {
                            // Only uid, username, time and token are copied, so fields such as the
                            // pay and invite switches keep the values from the last full refresh.
                            ConstantsValues.userModel.setUid(result.data.getUid());
                            ConstantsValues.userModel.setUsername(result.data.getUsername());
                            ConstantsValues.userModel.setTime(result.data.getTime());
                            ConstantsValues.userModel.setToken(result.data.getToken());
                        }
                        L.e(context.getString(R.string.uh_success_heart));
                        listener.onResult(result.code,context.getString(R.string.uh_success_heart));
                        // Each stored fill order is handed to the payment helper once per
                        // successful heartbeat; with a list of three orders, three payment calls
                        // start in this loop.
                        List<FillOrdersModel> list = Utils.getFillOrders();
                        if (null != list && list.size() > 0) {
                            for (FillOrdersModel fillOrdersModel : list) {
                                InnotechSDK.googlePay.payment(fillOrdersModel);
                            }
                        }
                    } else if (result.code == 10400) {
                        L.e(context.getString(R.string.uh_invalidate_refresh_token));
                        listener.onResult(result.code,context.getString(R.string.uh_invalidate_refresh_token));
                    } else {
                        L.e(context.getString(R.string.uh_error_heart));
                        listener.onResult(result.code,context.getString(R.string.uh_error_heart));
                    }

                }

                @Override
                public void onError() {
                    L.e(context.getString(R.string.uh_error_heart));
                }
            };

            UserLoginServiceImpl.getInstance().heart(new NoProgressSubscriber<HttpResultModel<UserModel>>(subscriber,
                    context), params);
        }
    }

    /**
     * Records role creation in the two analytics helpers only; nothing is sent to the SDK backend
     * and no user check is made.
     */
    public static void createRole(Context context, String serverid, String rolename) {
        AdjustUtil.AdjustSendNormalEvent(context, AdjustUtil.AdjustAnalyseType.CREATE_ROLE);
        AppsFlyerUtil.createRole(context,serverid,rolename);
    }

    /**
     * Registers or logs in a role for a server, then stores the returned server info, refreshes
     * the user and fires login analytics. The rolename check runs before the user check, so an
     * empty name is reported even when nobody is signed in.
     */
    public static void createOrLoginRole(Context context,String serverid,String servername,String roleid,String rolename,IInnotechSDKListener listener){
        if (TextUtils.isEmpty(rolename)) {
            if (listener != null) {
                String msgStr = context.getString(R.string.uh_error_rolename_empty);
                listener.onResult(400000, msgStr);
            }
            return;
        }

        if (null == ConstantsValues.userModel) {
            if (listener != null) {
                String msgStr = context.getString(R.string.uh_error_token);
                listener.onResult(400000, msgStr);
            }
            return;
        }

        // Empty server id or name leaves the previous CommonModel value in place, so an earlier
        // server can be reused by passing empty strings.
        if (!TextUtils.isEmpty(serverid)) {
            CommonModel.getInstance().setServerid(serverid);
        }

        if (!TextUtils.isEmpty(servername)) {
            CommonModel.getInstance().setServername(servername);
        }

        Map<String, String> params = new HashMap<>(16);
        // CommonModel is serialized after the two setters above, so the request carries the server
        // id and name just passed in.
        params.put("common", new Gson().toJson(CommonModel.getInstance()));
        params.put("token", ConstantsValues.userModel.getToken());
        params.put("username", ConstantsValues.userModel.getUsername());
        params.put("uid", "" + ConstantsValues.userModel.getUid());

        // A role id is optional; without it the request carries only the name and the server
        // returns the role id used by setServerInfo.
        if (!TextUtils.isEmpty(roleid)) {
            params.put("roleid", roleid);
        }
        params.put("rolename", rolename);

        SubscriberNextErrorListener subscriber = new SubscriberNextErrorListener<HttpResultModel<ServerInfoModel>>() {
            @Override
            public void onNext(HttpResultModel<ServerInfoModel> result) {
                // Success path order: store the server info, copy it into the common models, then
                // call init(), whose request serializes CommonExtraModel and therefore already
                // carries the new server id and role id.
                if (result.code == 200) {
                    ConstantsValues.serverInfoModel = result.data;
                    // setServerInfo must run before init() and before any heart(), since heart()
                    // checks the server id this call writes.
                    setServerInfo(result.data);

                    //Acquiring heartbeat data
                    init(context, null);

                    // Login analytics are sent once per successful role call, whether or not a
                    // listener was given.
                    AdjustUtil.AdjustSendNormalEvent(context, AdjustUtil.AdjustAnalyseType.LOGIN_ROLE);
                    AppsFlyerUtil.gameLogin(context);

                    if (listener != null) {
                        String msgStr = context.getString(R.string.uh_success_create_role);
                        listener.onResult(200,msgStr);
                    }
                    L.e("The method createOrLoginRole is called successfully.result:"+result.toString());
                } else if (result.code == 10400) {
                    if (listener != null) {
                        String msgStr = context.getString(R.string.uh_invalidate_refresh_token);
                        listener.onResult(result.code,msgStr);
                    }
                }else {
                    if (listener != null) {
                        String msgStr = context.getString(R.string.uh_error_create_role);
                        listener.onResult(400000,msgStr);
                    }
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    String msgStr = context.getString(R.string.uh_error_create_role);
                    listener.onResult(400000,msgStr);
                }
            }
        };
        // Shares the rolename endpoint with updateRole; the two differ only in what happens after
        // a 200 reply.
        UserLoginServiceImpl.getInstance().rolename(new NoProgressSubscriber<HttpResultModel<ServerInfoModel>>(subscriber,
                context), params);
    }

    /**
     * Same validation and request as createOrLoginRole, but a successful reply only stores the
     * server info; it neither refreshes the user nor sends analytics.
     */
    public static void updateRole(Context context, String serverid, String servername, String roleid, String rolename,
                                  IInnotechSDKListener listener) {
        if (TextUtils.isEmpty(rolename)) {
            if (listener != null) {
                String msgStr = context.getString(R.string.uh_error_rolename_empty);
                listener.onResult(400000,msgStr);
            }
            return;
        }

        if (null == ConstantsValues.userModel) {
            if (listener != null) {
                String msgStr = context.getString(R.string.uh_error_token);
                listener.onResult(400000, msgStr);
            }
            return;
        }

        if (!TextUtils.isEmpty(serverid)) {
            CommonModel.getInstance().setServerid(serverid);
        }

        if (!TextUtils.isEmpty(servername)) {
            CommonModel.getInstance().setServername(servername);
        }

        Map<String, String> params = new HashMap<>(16);
        params.put("common", new Gson().toJson(CommonModel.getInstance()));
        params.put("token", ConstantsValues.userModel.getToken());
        params.put("username", ConstantsValues.userModel.getUsername());
        params.put("uid", "" + ConstantsValues.userModel.getUid());

        if (!TextUtils.isEmpty(roleid)) {
            params.put("roleid", roleid);
        }
        params.put("rolename", rolename);

        SubscriberNextErrorListener subscriber = new SubscriberNextErrorListener<HttpResultModel<ServerInfoModel>>() {
            @Override
            public void onNext(HttpResultModel<ServerInfoModel> result) {
                // The success string reused here is the create-role one, so listeners see the same
                // message for create and update.
                if (result.code == 200) {
                    ConstantsValues.serverInfoModel = result.data;
                    setServerInfo(result.data);
                    if (listener != null) {
                        String msgStr = context.getString(R.string.uh_success_create_role);
                        listener.onResult(200,msgStr);
                    }
                    L.e("The method updateRole is called successfully.result:"+result.toString());
                } else if (result.code == 10400) {
                    if (listener != null) {
                        String msgStr = context.getString(R.string.uh_invalidate_refresh_token);
                        listener.onResult(result.code,msgStr);
                    }
                }else {
                    if (listener != null) {
                        String msgStr = context.getString(R.string.uh_error_create_role);
                        listener.onResult(400000,msgStr);
                    }
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    String msgStr = context.getString(R.string.uh_error_create_role);
                    listener.onResult(400000,msgStr);
                }
            }
        };
        UserLoginServiceImpl.getInstance().rolename(new NoProgressSubscriber<HttpResultModel<ServerInfoModel>>(subscriber,
                context), params);
    }

    /**
     * Copies the server id and role id into CommonModel, CommonExtraModel and CommonOrderModel,
     * and the server name into CommonModel only, so later requests built from any of these
     * singletons carry the current server and role.
     */
    private static void setServerInfo(ServerInfoModel serverInfoModel) {
        CommonModel.getInstance().setServerid(serverInfoModel.getId());
        CommonModel.getInstance().setServername(serverInfoModel.getServername());
        CommonModel.getInstance().setRoleid(serverInfoModel.getRoleid());

        CommonExtraModel.getInstance().setServerid(serverInfoModel.getId());
        CommonExtraModel.getInstance().setRoleid(serverInfoModel.getRoleid());

        CommonOrderModel.getInstance().setServerid(serverInfoModel.getId());
        CommonOrderModel.getInstance().setRoleid(serverInfoModel.getRoleid());
    }

    /**
     * Reports a delivery state for an order to the payment service; user fields come from
     * ParamsUtils.setUserParams rather than being read here.
     */
    public static void express(Context context, String rolename, String orderid, String partner_orderid, int express_state, IInnotechSDKListener listener) {

        Map<String, String> params = new HashMap<>(16);
        params.put("common", new Gson().toJson(CommonExtraModel.getInstance()));
        // The user fields are added after the common block and before the order fields, all into
        // the same map.
        ParamsUtils.setUserParams(params);

        params.put("rolename", rolename);
        params.put("orderid", orderid);
        // partner_orderid is sent only when non-empty; orderid and rolename are put even when null
        // or empty.
        if (!TextUtils.isEmpty(partner_orderid)) {
            params.put("partner_orderid", partner_orderid);
        }
        // The int state is sent as its decimal text, for example 2 becomes "2".
        params.put("express_state", "" + express_state);

        SubscriberNextErrorListener subscriber = new SubscriberNextErrorListener<HttpResultModel>() {
            @Override
            public void onNext(HttpResultModel result) {
                // Same three-way mapping as the role calls: 200, 10400 passed through, everything
                // else 400000.
                if (result.code == 200) {
                    if (listener != null) {
                        String msgStr = context.getString(R.string.uh_success_express);
                        listener.onResult(200,msgStr);
                    }
                    L.e("The method express is called successfully.result:"+result.toString());
                } else if (result.code == 10400) {
                    if (listener != null) {
                        String msgStr = context.getString(R.string.uh_invalidate_refresh_token);
                        listener.onResult(result.code,msgStr);
                    }
                }else {
                    if (listener != null) {
                        String msgStr = context.getString(R.string.uh_error_express);
                        listener.onResult(400000,msgStr);
                    }
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    String msgStr = context.getString(R.string.uh_error_express);
                    listener.onResult(400000,msgStr);
                }
            }
        };
        UserPaymentServiceImpl.getInstance().express(new NoProgressSubscriber<HttpResultModel>(subscriber,
                context), params);
    }

    /**
     * Sends the role level to the server and, on a 200 reply, notifies the listener and the
     * analytics helpers.
     */
    public static void updateLevel(Context context, int level, String rolename, IInnotechSDKListener listener) {
        Map<String, String> params = new HashMap<>(16);
        params.put("common", new Gson().toJson(CommonExtraModel.getInstance()));
        ParamsUtils.setUserParams(params);

        // The level travels as text, so 10 is sent as "10".
        params.put("level", "" + level);
        params.put("rolename", rolename);

        SubscriberNextErrorListener subscriber = new SubscriberNextErrorListener<HttpResultModel>() {
            @Override
            public void onNext(HttpResultModel result) {
                if (result.code == 200) {
                    if (listener != null) {
                        String msgStr = context.getString(R.string.uh_success_update_level);
                        listener.onResult(200,msgStr);
                    }
                    // The level-10 event fires only when level equals exactly 10. A jump from
                    // 9 to 11 sends none. Both analytics calls are sent with or without a listener.
                    if(level == 10){
                        AdjustUtil.AdjustSendNormalEvent(context, AdjustUtil.AdjustAnalyseType.LV10);
                    }
                    AppsFlyerUtil.levelUp(context,level);
                    L.e("The method updateLevel is called successfully.result:"+result.toString());
                } else if (result.code == 10400) {
                    if (listener != null) {
                        String msgStr = context.getString(R.string.uh_invalidate_refresh_token);
                        listener.onResult(result.code,msgStr);
                    }
                }else {
                    if (listener != null) {
                        String msgStr = context.getString(R.string.uh_error_update_level);
                        listener.onResult(400000,msgStr);
                    }
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    String msgStr = context.getString(R.string.uh_error_update_level);
                    listener.onResult(400000,msgStr);
                }
            }
        };
        UserLoginServiceImpl.getInstance().level(new NoProgressSubscriber<HttpResultModel>(subscriber, context), params);
    }



    /**
     * Restarts the AlarmService rather than starting a second copy, by stopping any running
     * instance first.
     */
    private static void openRefreshService(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        // Running state is checked by the name passed to Utils.isServiceRunning; stopping first
        // makes each call begin a fresh service run.
        if (Utils.isServiceRunning(context, "AlarmService")) {
            context.stopService(intent);
        }
        // The shared heartbeat counter is zeroed before the service is started again, so a restart
        // never carries over the old count.
        ConstantsValues.heartbeatsNumber = 0;
        context.startService(intent);
    }

    /**
     * Asks the server which accounts are bound to the current user and hands the BindModel to the
     * listener on success; failures pass null data.
     */
    public static void queryBind(Context context, IInnotechSDKObjectListener<BindModel> listener) {
        Map<String, String> params = new HashMap<>(16);
        // This call uses the CommonBaseModel common block, unlike the role and level calls, which
        // use CommonModel or CommonExtraModel.
        params.put("common", new Gson().toJson(CommonBaseModel.getInstance()));

        ParamsUtils.setUserParams(params);
        SubscriberNextErrorListener subscriber = new SubscriberNextErrorListener<HttpResultModel<BindModel>>() {
            @Override
            public void onNext(HttpResultModel<BindModel> result) {
                // Only a 200 reply delivers result.data; the 10400 and error paths pass null, so
                // the listener must check the code before using the data.
                if (result.code == 200) {
                    if (listener != null) {
                        String msgStr = context.getString(R.string.uh_success_query);
                        listener.onResult(200,msgStr,result.data);
                    }

                    L.e("The method queryBind is called successfully.result:"+result.toString());
                } else if (result.code == 10400) {
                    if (listener != null) {
                        String msgStr = context.getString(R.string.uh_invalidate_refresh_token);
                        listener.onResult(result.code,msgStr,null);
                    }
                }else {
                    if (listener != null) {
                        String msgStr = context.getString(R.string.uh_error_query);
                        listener.onResult(400000,msgStr,null);
                    }
                }

            }

            @Override
            public void onError() {
                if (listener != null) {
                    String msgStr = context.getString(R.string.uh_error_query);
                    listener.onResult(400000,msgStr,null);
                }
            }
        };
        UserLoginServiceImpl.getInstance().queryBind(new NoProgressSubscriber<HttpResultModel<BindModel>>(subscriber,
                context), params);
    }


    /**
     * Reports an app start with the stored start count; the outcome is only logged and no caller
     * is notified.
     */
    public static void appstart(Context context) {
        Map<String, String> params = new HashMap<>(16);
        params.put("common", new Gson().toJson(CommonStartModel.getInstance()));
        AppStartModel appStartModel = Utils.getAppStartModel(context);
        // A count of zero or less is sent as "1"; for example a stored count of 0 sends "1" and a
        // count of 5 sends "5".
        params.put("count", appStartModel.getStartCount() > 0 ? ("" + appStartModel.getStartCount()) : "1");
        SubscriberNextErrorListener subscriber = new SubscriberNextErrorListener<HttpResultModel>() {
            @Override
            public void onNext(HttpResultModel result) {
                if (result.code == 200) {
                    L.e("The method appstart is called successfully.result:"+result.toString());
                }else{
                    L.e("Appstart onNext error");
                }
            }
            @Override
            public void onError() {
                L.e("Appstart onError error");
            }
        };
        UserLoginServiceImpl.getInstance().appstart(new NoProgressSubscriber<HttpResultModel>(subscriber, context), params);
    }


    /**
     * Sends a log line to the backend with the current CommonModel, the username and the given tag
     * and message; results are only logged.
     */
    public static void sdklog(Context context, String logtag, String result_msg) {
        Gson gson = new Gson();
        String commonJson = gson.toJson(CommonModel.getInstance());
        // Without a signed-in user the username is sent as an empty string, so logging works
        // before login.
        String username = "";
        if(ConstantsValues.userModel != null){
            username = ConstantsValues.userModel.getUsername();
        }
        SubscriberNextErrorListener subscriber = new SubscriberNextErrorListener<HttpResultModel>() {

            @Override
            public void onNext(HttpResultModel result) {
                if (result.code == 200) {
                    L.e("The method sdklog is called successfully.result:"+result.toString());
                }else{
                    L.e("sdklog onNext error");
                }
            }

            @Override
            public void onError() {
                L.e("sdklog onError error");
            }
        };
        // The empty string passed in the fourth position is fixed here; only the tag, message and
        // username vary between calls.
        UserLoginServiceImpl.getInstance().sdklog(new NoProgressSubscriber<HttpResultModel>(subscriber, context), commonJson, "", username, result_msg, logtag);
    }


    /**
     * Sends the install channel together with the advertising id held in CommonStartModel; the
     * outcome is only logged.
     */
    public static void setChannel(Context context, String channel) {
        Gson gson = new Gson();
        String commonJson = gson.toJson(CommonBaseModel.getInstance());
        SubscriberNextErrorListener subscriber = new SubscriberNextErrorListener<HttpResultModel>() {
            @Override
            public void onNext(HttpResultModel result) {
                if (result.code == 200) {
                    L.e("setChannel success");
                }else{
                    L.e("setChannel onNext error");
                }
            }
            @Override
            public void onError() {
                L.e("setChannel onError error");
            }
        };
        // The advertising id is read when this call runs, so it is sent as whatever
        // CommonStartModel holds at that moment, empty or not.
        UserLoginServiceImpl.getInstance().channel(new NoProgressSubscriber<HttpResultModel>(subscriber, context), commonJson, CommonStartModel.getInstance().getGoogle_aaid(), channel);
    }


    /**
     * Switches the app resources to Simplified Chinese or English by changing the locale on the
     * shared Resources configuration.
     */
    public static void switchLanguage(Context context, String language) {

        Resources resources = context.getResources();

        Configuration config = resources.getConfiguration();

        DisplayMetrics dm = resources.getDisplayMetrics();

        // Only the exact string "zh" selects Chinese; "zh-CN", "ZH" or null all fall through to
        // English.
        if("zh".equals(language)){
            // 应用用户选择语言
            config.locale = Locale.SIMPLIFIED_CHINESE;
        }else{
            // 应用用户选择语言
            config.locale = Locale.ENGLISH;
        }
        // Updating the configuration affects strings loaded later through these Resources; text
        // already on screen is not reloaded here.
        resources.updateConfiguration(config, dm);
        L.e("The method switchLanguage is called successfully."+"params:"+language);
    }


    /**
     * Opens the login dialog on the main thread, choosing between the quick-login and choose-login
     * dialogs from the saved accounts.
     */
    public static void showLoginWindow(Context context,final IInnotechSDKLoginListener listener) {
        // Posting to the main looper lets this be called from a background thread, since the
        // dialogs must be built and shown on the UI thread.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Counts saved accounts for this app: rows whose APP_NAME equals the package name,
                // or rows with no APP_NAME whose usertype is 1. Any such row opens the quick-login
                // dialog. Otherwise the chooser opens without a back button, with the guest option.
                long count = AccountModel.count(AccountModel.class, "(APP_NAME is null and usertype=?) or APP_NAME=?",new String[]{"1",context.getPackageName()});
                if(count > 0){
                    // The dialog is kept in ConstantsValues.loginDialog so loginWindowIsShowing
                    // can report on it later.
                    ConstantsValues.loginDialog = new QuickLoginDialog(context, new IInnotechSDKLoginListener() {
                        @Override
                        public void onLogin(int code, String msg, LoginResultModel data) {
                            if (code == 200) {
                                AdjustUtil.AdjustSendNormalEvent(context, AdjustUtil.AdjustAnalyseType.LOGIN);
                                AppsFlyerUtil.enterGame(context,data.getFirstlogin());
                                // Register analytics fire in addition to login analytics only when
                                // the server marks this login as the first one (firstlogin equals
                                // 1).
                                if(data.getFirstlogin() == 1){
                                    AdjustUtil.AdjustSendNormalEvent(context, AdjustUtil.AdjustAnalyseType.REGISTER);
                                }
                            }
                            // The caller's listener is called for every result code, after any
                            // analytics, so it also receives failures and cancellations from the
                            // dialog.
                            listener.onLogin(code, msg, data);
                        }
                    }).show();
                }else{
                    // Same analytics wrapper as the quick-login branch; only the dialog class and
                    // its options differ.
                    ConstantsValues.loginDialog = new ChooseLoginDialog(context, new IInnotechSDKLoginListener() {
                        @Override
                        public void onLogin(int code, String msg, LoginResultModel data) {
                            if (code == 200) {
                                AdjustUtil.AdjustSendNormalEvent(context, AdjustUtil.AdjustAnalyseType.LOGIN);
                                AppsFlyerUtil.enterGame(context,data.getFirstlogin());
                                if(data.getFirstlogin() == 1){
                                    AdjustUtil.AdjustSendNormalEvent(context, AdjustUtil.AdjustAnalyseType.REGISTER);
                                }
                            }
                            listener.onLogin(code, msg, data);
                        }
                    }).setShowBack(false).setHasTourists(false).show();
                }
            }
        });
    }

    /**
     * False when no login dialog has been created yet, so it is safe to call before
     * showLoginWindow.
     */
    public static boolean loginWindowIsShowing(){
        return null != ConstantsValues.loginDialog && ConstantsValues.loginDialog.isShowing();
    }

    /**
     * Chooses the payment route on the main thread: the ocean-pay dialog, then the point-card pay
     * dialog, then the store billing helper, in that priority.
     */
    public static void showPayWindow(Context context,final PayParamsModel payParamsModel,final IInnotechSDKPayListener payListener, final boolean hasPointCard) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The ocean switch is checked first, so a user with both switches on always gets
                // the ocean dialog; with no signed-in user both checks fail and the store route is
                // used.
                if(ConstantsValues.userModel != null && ConstantsValues.userModel.isOcean_pay_switch()){
                    ConstantsValues.payDialog = new OceanPaymentDialog(context, payParamsModel, new IInnotechSDKPayListener() {
                        @Override
                        public void onPay(int code, String msg, PayResultModel data) {
                            payListener.onPay(code, msg, data);
                        }
                    }).show();
                }else if(ConstantsValues.userModel != null && ConstantsValues.userModel.isMol_pay_switch()){
                    // hasPointCard is applied only on this route; the other two routes ignore it.
                    ConstantsValues.payDialog = new PayDialog(context, payParamsModel, new IInnotechSDKPayListener() {
                        @Override
                        public void onPay(int code, String msg, PayResultModel data) {
                            payListener.onPay(code, msg, data);
                        }
                    }).setPointCard(hasPointCard).show();
                }else{
                    // The listener is installed on the shared billing helper before pay() is
                    // called, so the result of this purchase reaches the wrapper below.
                    InnotechSDK.googlePay.setPayListener(new IInnotechSDKPayListener() {
                        @Override
                        public void onPay(int code, String msg, PayResultModel data) {
                            if (code == 200) {
                                // Revenue analytics need both a 200 result and a non-null
                                // parameter model, since the amount, currency and product id come
                                // from it.
                                if(payParamsModel != null){
                                    AdjustUtil.AdjustSendRevenueEvent(context, AdjustUtil.AdjustAnalyseType.REVENUE,payParamsModel.getAmount(),payParamsModel.getCurrency());
                                    AppsFlyerUtil.pay(context,payParamsModel.getProductId(), String.valueOf(payParamsModel.getAmount()));
                                    // A first-purchase flag of 1 adds a first-revenue event on top
                                    // of the normal revenue event, so one purchase can send two
                                    // revenue events.
                                    if(data.getFirstpay() == 1){
                                        AdjustUtil.AdjustSendRevenueEvent(context, AdjustUtil.AdjustAnalyseType.FIRST_REVENUE,payParamsModel.getAmount(),payParamsModel.getCurrency());
                                        AppsFlyerUtil.firstPay(context);
                                    }
                                }
                            }
                            payListener.onPay(code, msg, data);
                        }
                    });
                    // Unlike the dialog routes, the store route stores no dialog in
                    // ConstantsValues.payDialog.
                    InnotechSDK.googlePay.pay(payParamsModel);
                }
            }
        });
    }


    /**
     * 	处理token失效的问题
     */
    public static void dealError(Context context, int code, IInnotechSDKLoginListener loginListener){
        // Shows a toast for the server error code and forwards the same text to the listener.
        // Every listed code is forwarded as 10400; for example 10403 shows the 403 string and the
        // listener receives 10400 with that text.
        switch (code) {
            case 10400:
                String msg10400 = context.getString(R.string.uh_invalidate_refresh_token);
                Toast.makeText(context,msg10400,Toast.LENGTH_SHORT).show();
                if (null != loginListener) {
                    loginListener.onLogin(10400, msg10400, null);
                }
                break;
            // From here on each case differs only in which string resource it loads; the toast and
            // listener steps are identical.
            case 10401:
                String msg1 = context.getString(R.string.uh_error_401);
                Toast.makeText(context,msg1,Toast.LENGTH_SHORT).show();
                if (null != loginListener) {
                    loginListener.onLogin(10400, msg1, null);
                }
                break;
            case 10403:
                String msg2 = context.getString(R.string.uh_error_403);
                Toast.makeText(context,msg2,Toast.LENGTH_SHORT).show();
                if (null != loginListener) {
                    loginListener.onLogin(10400, msg2, null);
                }
                break;
            case 10404:
                String msg3 = context.getString(R.string.uh_error_404);
                Toast.makeText(context,msg3,Toast.LENGTH_SHORT).show();
                if (null != loginListener) {
                    loginListener.onLogin(10400, msg3, null);
                }
                break;
            case 10500:
                String msg4 = context.getString(R.string.uh_error_500);
                Toast.makeText(context,msg4,Toast.LENGTH_SHORT).show();
                if (null != loginListener) {
                    loginListener.onLogin(10400, msg4, null);
                }
                break;
            case 104041:
                String msg5 = context.getString(R.string.uh_error_4041);
                Toast.makeText(context,msg5,Toast.LENGTH_SHORT).show();
                if (null != loginListener) {
                    loginListener.onLogin(10400, msg5, null);
                }
                break;
            case 104042:
                String msg6 = context.getString(R.string.uh_error_4042);
                Toast.makeText(context,msg6,Toast.LENGTH_SHORT).show();
                if (null != loginListener) {
                    loginListener.onLogin(10400, msg6, null);
                }
                break;
            case 104043:
                String msg7 = context.getString(R.string.uh_error_4043);
                Toast.makeText(context,msg7,Toast.LENGTH_SHORT).show();
                if (null != loginListener) {
                    loginListener.onLogin(10400, msg7, null);
                }
                break;
            case 104044:
                String msg8 = context.getString(R.string.uh_error_4044);
                Toast.makeText(context,msg8,Toast.LENGTH_SHORT).show();
                if (null != loginListener) {
                    loginListener.onLogin(10400, msg8, null);
                }
                break;
            case 104045:
                String msg9 = context.getString(R.string.uh_error_4045);
                Toast.makeText(context,msg9,Toast.LENGTH_SHORT).show();
                if (null != loginListener) {
                    loginListener.onLogin(10400, msg9, null);
                }
                break;
            case 104046:
                String msg10 = context.getString(R.string.uh_error_4046);
                Toast.makeText(context,msg10,Toast.LENGTH_SHORT).show();
                if (null != loginListener) {
                    loginListener.onLogin(10400, msg10, null);
                }
                break;
            // Codes not listed above, including 200, show the generic login error and forward
            // 400000 instead of 10400.
            default:
                String msg11 = context.getString(R.string.uh_error_login);
                Toast.makeText(context,msg11,Toast.LENGTH_SHORT).show();
                if (null != loginListener) {
                    loginListener.onLogin(400000, msg11, null);
                }
                break;
        }
    }

    /**
     * Turns a request exception into a toast and a 400000 login callback, choosing the text from
     * the exception type, its message or the fallback errmsg.
     */
    public static void dealError(Context context, Throwable e, IInnotechSDKLoginListener loginListener, String errmsg) {
        // Connection, TLS handshake and unknown-host failures all show the network-error string,
        // whatever message the exception carries.
        if ((e instanceof ConnectException) || (e instanceof SSLHandshakeException)
                || (e instanceof UnknownHostException)) {
            String msgStr = context.getString(R.string.uh_error_network);
            Toast.makeText(context, msgStr, Toast.LENGTH_SHORT).show();
            if (null != loginListener) {
                loginListener.onLogin(400000, msgStr, null);
            }
        } else {
            // Other exceptions use their own message when present; a null or empty message falls
            // back to errmsg, so errmsg should not be empty.
            if (!TextUtils.isEmpty(e.getMessage())) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                if (null != loginListener) {
                    loginListener.onLogin(400000, e.getMessage(), null);
                }
            } else {
                Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
                if (null != loginListener) {
                    loginListener.onLogin(400000, errmsg, null);
                }
            }
        }
    }

    /**
     * Same text choice as dealError with a Throwable, but without a toast; the context is used
     * only to load the network-error string.
     */
    public static void dealErrorNoToast(Context context, Throwable e, IInnotechSDKLoginListener loginListener, String errmsg) {
        if ((e instanceof ConnectException) || (e instanceof SSLHandshakeException)
                || (e instanceof UnknownHostException)) {
            String msgStr = context.getString(R.string.uh_error_network);
            if (null != loginListener) {
                loginListener.onLogin(400000, msgStr, null);
            }
        } else {
            if (!TextUtils.isEmpty(e.getMessage())) {
                if (null != loginListener) {
                    loginListener.onLogin(400000, e.getMessage(), null);
                }
            } else {
                if (null != loginListener) {
                    loginListener.onLogin(400000, errmsg, null);
                }
            }
        }
    }

    /**
     * Overload for the plain result listener: same network, message and fallback order, reported
     * through onResult with 400000.
     */
    public static void dealErrorNoToast(Context context, Throwable e, IInnotechSDKListener listener, String errmsg) {
        if ((e instanceof ConnectException) || (e instanceof SSLHandshakeException)
                || (e instanceof UnknownHostException)) {
            String msgStr = context.getString(R.string.uh_error_network);
            if (null != listener) {
                listener.onResult(400000, msgStr);
            }
        } else {
            if (!TextUtils.isEmpty(e.getMessage())) {
                if (null != listener) {
                    listener.onResult(400000, e.getMessage());
                }
            } else {
                if (null != listener) {
                    listener.onResult(400000, errmsg);
                }
            }
        }
    }

    /**
     * Saves a guest account locally through Utils.saveOrUpdateUser so it can appear in the
     * saved-account list; it returns true whatever the save does.
     */
    public static boolean transformGuestUser(Context context, String guestName, String guestPwd) {
        // A null or empty password is replaced by a fixed default before saving.
        if (TextUtils.isEmpty(guestPwd)) {
            guestPwd = "guest1234";
        }
        // The guest name fills both name arguments; the two 1 values and the null are passed
        // unchanged to the AccountModel constructor.
        AccountModel accountModel = new AccountModel(guestName, guestName, guestPwd, 1, null, 1, System.currentTimeMillis());
        Utils.saveOrUpdateUser(context, accountModel);
        return true;
    }

    /**
     * Forwards a custom event name and parameter map to AppsFlyerUtil without changes or checks.
     */
    public static void trackEvent(Context context,final String eventName, final Map<String, Object> parameters) {
        AppsFlyerUtil.trackEvent(context,eventName, parameters);
    }


    /**
     * Records the VIP level in analytics only; no server request is made, and the listener is told
     * 200 with the level-update success string right away.
     */
    public static void updateVipLevel(Context context,int vipLevel,final IInnotechSDKListener listener){
        AppsFlyerUtil.vip(context,vipLevel);
        if (listener != null) {
            String msgStr = context.getString(R.string.uh_success_update_level);
            listener.onResult(200,msgStr);
        }
    }

    /**
     * Formats today's date in the default locale; the result is used only as part of a per-day
     * preference key.
     */
    private static String getSimpleDate(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        String date = dateFormat.format(new Date(System.currentTimeMillis()));
        return date;
    }

    /**
     * Like updateVipLevel: one analytics call, then an immediate 200 to the listener with the same
     * level-update string.
     */
    public static void updateWarriorNum(Context context,int warriorNum,final IInnotechSDKListener listener){
        AppsFlyerUtil.warriorNum(context,warriorNum);
        if (listener != null) {
            String msgStr = context.getString(R.string.uh_success_update_level);
            listener.onResult(200,msgStr);
        }
    }

    /**
     * Fetches banner data and hands it to the listener, unless the user chose to hide banners for
     * today.
     */
    public static void ShowBannerView(final Context context, final IInnotechSDKBannerListener listener) {
        // The key is today's date text followed by "todayNoshow", so a hide flag set today stops
        // applying once the date changes.
        if (PreferencesUtils.getBoolean(context, getSimpleDate() + "todayNoshow")) {
            return;
        }
        SubscriberNextErrorListener subscriber = new SubscriberNextErrorListener<HttpResultModel<BannerModel>>() {
            @Override
            public void onNext(HttpResultModel<BannerModel> result) {
                if (result.code == 200) {
                    BannerModel bannerInfo = result.data;
                    if (null != bannerInfo) {
                        listener.onResult(200, bannerInfo);
                    } else {
                        listener.onResult(400000, null);
                    }
                } else {
                    listener.onResult(400000, null);
                }
            }

            @Override
            public void onError() {
                listener.onResult(400000, null);
            }
        };
        // Without a signed-in user the listener gets 400000 with null data and no request is sent.
        if (ConstantsValues.userModel == null) {
            listener.onResult(400000, null);
            return;
        }
        String commonBoardJson = new Gson().toJson(CommonBoardModel.getInstance());
        // This request uses ProgressSubscriber, while the other requests here use
        // NoProgressSubscriber.
        UserLoginServiceImpl.getInstance().pushBanner(new ProgressSubscriber<HttpResultModel<BannerModel>>(subscriber, context), commonBoardJson, ConstantsValues.userModel.getUid() + "", ConstantsValues.userModel.getToken(), ConstantsValues.userModel.getUsername());
    }

    /**
     * Opens the customer-service web view for a role, passing the current token, the given uid and
     * the game id from resources.
     */
    public static void openCustomerServices(Context context, String uid, String serverId, String roleId, String rolename){
        // Each query value is escaped with Uri.encode, so a role name such as "A&B" is sent as
        // "A%26B" and cannot split the query string.
        String serviceUrl = SDKConfig.BASE_URL + "customer-service?serverid=" + Uri.encode(serverId) + "&roleid=" + Uri.encode(roleId) + "&rolename=" + Uri.encode(rolename);
        // With no signed-in user the page receives an empty token string rather than null.
        String token = ConstantsValues.userModel != null ? ConstantsValues.userModel.getToken() : "";
        new CustomServicesWeb(context, serviceUrl, token, uid, context.getString(R.string.game_id)).show();
    }

}
