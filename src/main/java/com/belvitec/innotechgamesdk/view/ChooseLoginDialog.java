/*
 * Offers the login choices: a guest login built from device identifiers, account login, and
 * Google, Facebook and, when SDKConfig.Naver_SignIn_Open is set, Naver sign-in. A guest tap
 * derives a username and password from hashed device ids and tries to register, switching to login
 * on code 104046, then saves the account. Every successful route ends in board(), which asks the
 * server for a notice. It then either shows a notice dialog chosen by board type or reports the
 * login to the caller's listener through noBoardLogin. Two static flags decide, across instances,
 * whether the back icon and the guest option are shown.
 */
package com.belvitec.innotechgamesdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.belvitec.innotechgamesdk.InnotechSDK;
import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.apiservice.UserLoginServiceImpl;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKLoginListener;
import com.belvitec.innotechgamesdk.model.AccountModel;
import com.belvitec.innotechgamesdk.model.BoardModel;
import com.belvitec.innotechgamesdk.model.CommonBaseModel;
import com.belvitec.innotechgamesdk.model.CommonBoardModel;
import com.belvitec.innotechgamesdk.model.HttpResultModel;
import com.belvitec.innotechgamesdk.model.LoginResultModel;
import com.belvitec.innotechgamesdk.model.UserModel;
import com.belvitec.innotechgamesdk.subscribers.ProgressSubscriber;
import com.belvitec.innotechgamesdk.subscribers.ProgressSubscriber1;
import com.belvitec.innotechgamesdk.subscribers.SubscriberNextErrorListener;
import com.belvitec.innotechgamesdk.subscribers.SubscriberNextErrorListener1;
import com.belvitec.innotechgamesdk.util.SPUtils;
import com.belvitec.innotechgamesdk.util.Utils;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ChooseLoginDialog implements View.OnClickListener {
    private Context context;
    private IInnotechSDKLoginListener loginListener;
    private View chooseLoginView;
    private Dialog dialog;
    private TextView touristsView;
    private TextView accountView;
    private TextView googleView;
    private TextView facebookView;
    private TextView naverView;
    private ImageView backView;
    /**
     * Static, so a value set through one instance is applied by init of every later instance until
     * it is set again.
     */
    private static boolean showBack;
    /**
     * True hides the guest option; it carries over between instances the same way showBack does.
     */
    private static boolean hasTourists;

    public ChooseLoginDialog(Context context, IInnotechSDKLoginListener loginListener) {
        this.context = context;
        this.loginListener = loginListener;
        init();
    }

    private void init() {
        chooseLoginView = LayoutInflater.from(context).inflate(R.layout.uh_dialog_choose_login, null);
        touristsView = (TextView) chooseLoginView.findViewById(R.id.tv_tourists);
        accountView = (TextView) chooseLoginView.findViewById(R.id.tv_account);
        googleView = (TextView) chooseLoginView.findViewById(R.id.tv_google);
        facebookView = (TextView) chooseLoginView.findViewById(R.id.tv_facebook);
        naverView = (TextView) chooseLoginView.findViewById(R.id.tv_naver);
        // With the Naver switch off, the option is set to GONE, so it takes no space in the
        // layout.
        if (!SDKConfig.Naver_SignIn_Open) {
            naverView.setVisibility(View.GONE);
        }
        backView = (ImageView) chooseLoginView.findViewById(R.id.iv_back);

        touristsView.setOnClickListener(this);
        accountView.setOnClickListener(this);
        googleView.setOnClickListener(this);
        facebookView.setOnClickListener(this);
        naverView.setOnClickListener(this);
        backView.setOnClickListener(this);

        // Applies the static flags left by earlier setShowBack and setHasTourists calls; the
        // setters below repeat this for the current instance.
        if (showBack) {
            backView.setVisibility(View.VISIBLE);
        } else {
            backView.setVisibility(View.GONE);
        }
        if (hasTourists) {
            touristsView.setVisibility(View.GONE);
        } else {
            touristsView.setVisibility(View.VISIBLE);
        }

        dialog = new Dialog(context, R.style.uh_dialog);
        dialog.setContentView(chooseLoginView);
        // Not cancelable by the back key or an outside touch, so it closes only through the
        // handlers below.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setAttributes(lp);
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_tourists) {
            // As long as hashing succeeds, both the username and the password depend only on
            // device ids, so each tap on the same device produces the same pair, and the login
            // request below resends exactly what was sent to reg.
            final String username = generateUsername();
            // the password comes from this device's ids, apart from the name, so the name alone does not give it
            String secret = bytesToHex(getHashByString("userpass|" + getAndroidId(context) + "|" + getSERIAL() + "|" + getDeviceUUID()));
            String s = "";
            // Keeps the first 10 characters of the 40-character uppercase hex SHA-1 string as the
            // password; an input shorter than 10 characters is used whole.
            if (secret.length() < 10) {
                s = secret;
            } else {
                s = secret.substring(0, 10);
            }
            final String userpass = s;
            Map<String, String> map = new HashMap<String, String>();
            map.put("common", new Gson().toJson(CommonBaseModel.getInstance()));
            map.put("username", username);
            map.put("userpass", userpass);
            // Registration and the login request carry identical fields, with usertype and visitor
            // both set to 1.
            map.put("usertype", "1");
            map.put("visitor", "1");
            UserLoginServiceImpl.getInstance().reg(new ProgressSubscriber1<HttpResultModel<UserModel>>(new SubscriberNextErrorListener1<HttpResultModel<UserModel>>() {
                @Override
                public void onNext(HttpResultModel<UserModel> model) {
                    // On 200 the returned user becomes the shared current user and is flagged
                    // isVisitor = 1. The pair is saved through Utils.saveOrUpdateUser with the
                    // current time, and then board runs.
                    if (model.code == 200) {
                        ConstantsValues.userModel = model.data;
                        ConstantsValues.userModel.isVisitor = 1;
                        Utils.saveOrUpdateUser(context, new AccountModel(username, userpass, userpass, 1, null, 1, System.currentTimeMillis()));
                        board();
                    } else if (model.code == 104046) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("common", new Gson().toJson(CommonBaseModel.getInstance()));
                        map.put("username", username);
                        map.put("userpass", userpass);
                        map.put("usertype", "1");
                        map.put("visitor", "1");
                        UserLoginServiceImpl.getInstance().login(new ProgressSubscriber1<HttpResultModel<UserModel>>(new SubscriberNextErrorListener1<HttpResultModel<UserModel>>() {
                            @Override
                            public void onNext(HttpResultModel<UserModel> model) {
                                if (model.code == 200) {
                                    ConstantsValues.userModel = model.data;
                                    Utils.saveOrUpdateUser(context, new AccountModel(username, userpass, userpass, 1, null, 1, System.currentTimeMillis()));
                                    board();
                                } else {
                                    InnotechMethod.dealError(context, model.code, loginListener);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                InnotechMethod.dealError(context, e, loginListener, context.getString(R.string.uh_error_quick_login));
                            }
                        }, context), map);
                    } else {
                        // Any other code from reg goes to dealError with the numeric code; network
                        // failures in each step pass a step-specific message instead.
                        InnotechMethod.dealError(context, model.code, loginListener);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    InnotechMethod.dealError(context, e, loginListener, context.getString(R.string.uh_error_register));
                }
            }, context), map);
        } else if (view.getId() == R.id.tv_account) {
            // Account login swaps in LoginDialog, recorded as the current login dialog, before
            // this one is dismissed.
            Dialog loginDialog = new LoginDialog(context, loginListener).show();
            ConstantsValues.loginDialog = loginDialog;
            dialog.dismiss();
        } else if (view.getId() == R.id.tv_google) {
            // Each third-party option sets a new listener on the shared provider object before
            // starting its login. Success continues to board. Failure shows the message and
            // forwards the code, message and result model to the caller's listener.
            InnotechSDK.googleUser.setLoginListener(new IInnotechSDKLoginListener() {
                @Override
                public void onLogin(int code, String message, LoginResultModel resultModel) {
                    if (code == 200) {
                        board();
                    } else {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        if (loginListener != null) {
                            loginListener.onLogin(code, message, resultModel);
                        }
                    }
                }
            });
            InnotechSDK.googleUser.login();
        } else if (view.getId() == R.id.tv_facebook) {
            InnotechSDK.facebookUser.setLoginListener(new IInnotechSDKLoginListener() {
                @Override
                public void onLogin(int code, String message, LoginResultModel resultModel) {
                    if (code == 200) {
                        board();
                    } else {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        if (loginListener != null) {
                            loginListener.onLogin(code, message, resultModel);
                        }
                    }
                }
            });
            InnotechSDK.facebookUser.login();
        } else if (view.getId() == R.id.tv_naver) {
            // Same flow as Google and Facebook, reachable only when the Naver option is visible.
            InnotechSDK.naverUser.setLoginListener(new IInnotechSDKLoginListener() {
                @Override
                public void onLogin(int code, String message, LoginResultModel resultModel) {
                    if (code == 200) {
                        board();
                    } else {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        if (loginListener != null) {
                            loginListener.onLogin(code, message, resultModel);
                        }
                    }
                }
            });
            InnotechSDK.naverUser.login();
        } else if (view.getId() == R.id.iv_back) {
            // Back opens QuickLoginDialog and records it as the current login dialog before
            // dismissing this one.
            Dialog loginDialog = new QuickLoginDialog(context, loginListener).show();
            ConstantsValues.loginDialog = loginDialog;
            dialog.dismiss();
        }
    }

    /**
     * Reads uid, token and username from ConstantsValues.userModel while building the request, so
     * that field must already be set when this is called.
     */
    private void board() {
        UserLoginServiceImpl.getInstance().board(new ProgressSubscriber<HttpResultModel<BoardModel>>(new SubscriberNextErrorListener<HttpResultModel<BoardModel>>() {
            @Override
            public void onNext(HttpResultModel<BoardModel> model) {
                if (model.code == 200) {
                    BoardModel dataModel = model.data;
                    // A notice is shown only when the response reports a board: types 1, 2, 3 and
                    // 99 open the intercept, forced-update, download-update and pre-start-up
                    // dialogs respectively. With any other type or null board data, this dialog is
                    // still dismissed, nothing new is shown and the listener is not called.
                    if (dataModel != null && dataModel.isHas_board()) {
                        if (dataModel.getBoard_data() != null) {
                            switch (dataModel.getBoard_data().getBoard_type()) {
                                case 1:
                                    Dialog loginDialog = new InterceptNoticeDialog(context, loginListener).setInfoModel(dataModel.getBoard_data()).show();
                                    ConstantsValues.loginDialog = loginDialog;
                                    break;
                                case 3:
                                    Dialog loginDialog2 = new DownLoadUpdateNoticeDialog(context, loginListener).setInfoModel(dataModel.getBoard_data()).show();
                                    ConstantsValues.loginDialog = loginDialog2;
                                    break;
                                case 2:
                                    Dialog loginDialog3 = new ForcedUpdateNoticeDialog(context, loginListener).setInfoModel(dataModel.getBoard_data()).show();
                                    ConstantsValues.loginDialog = loginDialog3;
                                    break;
                                case 99:
                                    Dialog loginDialog4 = new PreStartUpNoticeDialog(context, loginListener).setInfoModel(dataModel.getBoard_data()).show();
                                    ConstantsValues.loginDialog = loginDialog4;
                                    break;
                            }
                        }
                        dialog.dismiss();
                    } else {
                        // No board, a non-200 answer or a failed request all finish the login
                        // directly through noBoardLogin.
                        noBoardLogin();
                    }
                } else {
                    noBoardLogin();
                }
            }

            @Override
            public void onError() {
                noBoardLogin();
            }
        }, context), new Gson().toJson(CommonBoardModel.getInstance()), ConstantsValues.userModel.getUid() + "", ConstantsValues.userModel.getToken(), ConstantsValues.userModel.getUsername());
    }

    /**
     * Builds the result from the current user plus the platform name and head image URL read from
     * SPUtils, each defaulting to an empty string. Both keys are then removed so they are not
     * attached to a later login. The listener receives code 200, and the dialog is dismissed even
     * when no listener is set.
     */
    private void noBoardLogin() {
        if (loginListener != null) {
            LoginResultModel resultModel = new LoginResultModel(ConstantsValues.userModel);
            resultModel.setPlatform_name((String) SPUtils.get(context, "platform_name", ""));
            resultModel.setPlatform_head_url((String) SPUtils.get(context, "platform_head_url", ""));
            SPUtils.remove(context, "platform_name");
            SPUtils.remove(context, "platform_head_url");
            loginListener.onLogin(200, context.getString(R.string.uh_enter_game), resultModel);
        }
        dialog.dismiss();
    }

    /**
     * Joins the Android ID, the serial and the dash-free device UUID with "|", skipping any that
     * is null, empty or "unknown", and returns the uppercase hex SHA-1 of the result (40
     * characters). If only the serial is skipped, for example, the hashed input is androidId|uuid.
     * If nothing is left to hash, or hashing yields no text, a random dash-free UUID is returned,
     * so the name then differs on each call.
     */
    private String generateUsername() {
        StringBuilder sb = new StringBuilder();

        String ANDROID_ID = getAndroidId(context);
        String SERIAL = getSERIAL();
        String deviceUUID = getDeviceUUID().replace("-", "");

        if (ANDROID_ID != null && ANDROID_ID.length() > 0 && !ANDROID_ID.equals("unknown")) {
            sb.append(ANDROID_ID).append("|");
        }
        if (SERIAL != null && SERIAL.length() > 0 && !SERIAL.equals("unknown")) {
            sb.append(SERIAL).append("|");
        }
        if (deviceUUID != null && deviceUUID.length() > 0 && !deviceUUID.equals("unknown")) {
            sb.append(deviceUUID);
        }

        if (sb.length() > 0) {
            try {
                byte[] hash = getHashByString(sb.toString());
                String sha1 = bytesToHex(hash);
                if (sha1 != null && sha1.length() > 0) {
                    return sha1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String generateUserpass() {
        // Math.random()*9+1 lies in [1,10), so multiplying by 100000 and truncating gives a
        // six-digit number from 100000 to 999999.
        int pin = (int) ((Math.random() * 9 + 1) * 100000);
        return pin + "";
    }

    /**
     * Writes the shared static flag, which later instances pick up in init, updates this
     * instance's back icon at once, and returns this for chaining.
     */
    public ChooseLoginDialog setShowBack(boolean showBack) {
        ChooseLoginDialog.showBack = showBack;
        if (showBack) {
            backView.setVisibility(View.VISIBLE);
        } else {
            backView.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Same pattern as setShowBack: true hides the guest option now and for later instances.
     */
    public ChooseLoginDialog setHasTourists(boolean hasTourists) {
        ChooseLoginDialog.hasTourists = hasTourists;
        if (hasTourists) {
            touristsView.setVisibility(View.GONE);
        } else {
            touristsView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    //获取设备唯一标识UUID
    private String getDeviceUUID() {
        try {
            // Builds a digit string from a fixed prefix plus the last digit of each of eight Build
            // field lengths; for example, a MODEL of length 12 contributes 2. The hashCode of that
            // string and the hashCode of the serial form the two halves of the UUID, so the result
            // stays the same on a given device.
            String m_szDevIDShort = "3883756" +
                    Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                    Build.DEVICE.length() % 10 +
                    Build.HARDWARE.length() % 10 +
                    Build.ID.length() % 10 + Build.MODEL.length() % 10 +
                    Build.PRODUCT.length() % 10 +
                    Build.SERIAL.length() % 10;
            return new UUID(m_szDevIDShort.hashCode(), Build.SERIAL.hashCode()).toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception yields an empty string; generateUsername skips it, while the password
            // input still includes it between its separators.
            return "";
        }
    }

    //获取Android ID
    private String getAndroidId(Context ctx) {
        try {
            return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    //获取Serial
    private String getSERIAL() {
        try {
            return Build.SERIAL;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the 20-byte SHA-1 digest of the UTF-8 bytes; on any exception it returns an empty
     * array, which bytesToHex turns into an empty string.
     */
    private static byte[] getHashByString(String info) {
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA1");
            mDigest.reset();
            mDigest.update(info.getBytes("UTF-8"));
            return mDigest.digest();
        } catch (Exception e) {
            return "".getBytes();
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255 before formatting, and a
            // single hex digit gets a leading zero, so each byte yields exactly two characters;
            // 0x0A, for example, becomes 0a.
            String str = Integer.toHexString(bytes[i] & 0xFF);
            if (str.length() == 1) {
                sb.append("0");
            }
            sb.append(str);
        }
        // Uppercasing turns 0a into 0A, and the fixed locale makes the case mapping independent of
        // the device's language.
        return sb.toString().toUpperCase(Locale.CHINA);
    }
}
