/*
 * Re-logs in with the newest saved account and then routes on the server's board reply. init reads
 * that account, shows its nickname, and shows bind and register only for a visitor account.
 * Confirm and bind both call login. On code 200 it stores ConstantsValues.userModel and re-saves
 * the account with the current time. Bind then opens BindDialog, while confirm runs board, which
 * either opens a notice dialog by board type or reports the login directly. Every dialog opened
 * from here is stored in ConstantsValues.loginDialog, and this one is dismissed.
 */
package com.belvitec.innotechgamesdk.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.apiservice.UserLoginServiceImpl;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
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
import com.belvitec.innotechgamesdk.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Logs in again with the newest saved account of this app; a guest account may also bind or register.
 */
public class QuickLoginDialog implements View.OnClickListener {
    private Context context;
    private IInnotechSDKLoginListener loginListener;
    private View rootView;
    private Dialog dialog;
    private TextView usernameView;
    private Button confirmButton;
    private TextView switchView;
    private TextView bindView;
    private TextView registerView;
    private AccountModel accountModel;

    public QuickLoginDialog(Context context, IInnotechSDKLoginListener loginListener) {
        this.context = context;
        this.loginListener = loginListener;
        init();
    }

    private void init() {
        // The same accounts showLoginWindow counts, newest first.
        List<AccountModel> accounts = AccountModel.find(AccountModel.class, "(APP_NAME is null and usertype=?) or APP_NAME=?",
                new String[]{"1", context.getPackageName()}, null, "TIME desc", "1");
        // At least one matching account must exist; an empty result makes get(0) throw
        // IndexOutOfBoundsException.
        accountModel = accounts.get(0);

        rootView = LayoutInflater.from(context).inflate(R.layout.uh_dialog_quick_login, null);
        usernameView = (TextView) rootView.findViewById(R.id.tv_username);
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
        switchView = (TextView) rootView.findViewById(R.id.tv_switch_account);
        bindView = (TextView) rootView.findViewById(R.id.tv_bind);
        registerView = (TextView) rootView.findViewById(R.id.tv_register);

        usernameView.setText(accountModel.getNickname());
        confirmButton.setOnClickListener(this);
        switchView.setOnClickListener(this);
        bindView.setOnClickListener(this);
        registerView.setOnClickListener(this);
        // Only a visitor value of 1 offers binding or registering; every other value hides both
        // links.
        if (accountModel.getVisitor() == 1) {
            bindView.setVisibility(View.VISIBLE);
            registerView.setVisibility(View.VISIBLE);
        } else {
            bindView.setVisibility(View.GONE);
            registerView.setVisibility(View.GONE);
        }

        dialog = new Dialog(context, R.style.uh_dialog);
        dialog.setContentView(rootView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The attributes are written back unchanged, so the window keeps the size given by the
        // uh_dialog style and layout.
        dialogWindow.setAttributes(lp);
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_confirm) {
            login(false);
        } else if (view.getId() == R.id.tv_switch_account) {
            // setShowBack(true) gives the chooser a way back; the new dialog replaces this one as
            // the global login dialog.
            ConstantsValues.loginDialog = new ChooseLoginDialog(context, loginListener).setShowBack(true).show();
            dialog.dismiss();
        } else if (view.getId() == R.id.tv_bind) {
            login(true);
        } else if (view.getId() == R.id.tv_register) {
            ConstantsValues.loginDialog = new BindAccountDialog(context, loginListener).show();
            dialog.dismiss();
        }
    }

    /**
     * Logs in with the saved account, then runs the board check, or opens BindDialog when bind is set.
     */
    private void login(final boolean bind) {
        // Usertype 1 sends the stored username, password and visitor flag; any other usertype
        // sends only the stored loginresult string. The common JSON is sent in both cases.
        Map<String, String> map = new HashMap<String, String>();
        map.put("common", new Gson().toJson(CommonBaseModel.getInstance()));
        map.put("usertype", accountModel.getUsertype() + "");
        if (accountModel.getUsertype() == 1) {
            map.put("username", accountModel.getUsername());
            map.put("userpass", accountModel.getUserpass());
            map.put("visitor", accountModel.getVisitor() + "");
        } else {
            map.put("loginresult", accountModel.getLoginresult());
        }
        UserLoginServiceImpl.getInstance().login(new ProgressSubscriber1<HttpResultModel<UserModel>>(new SubscriberNextErrorListener1<HttpResultModel<UserModel>>() {
            @Override
            public void onNext(HttpResultModel<UserModel> model) {
                if (model.code == 200) {
                    ConstantsValues.userModel = model.data;
                    // Re-saving the same fields with the current time keeps this account first in
                    // the "TIME desc" query on the next open.
                    Utils.saveOrUpdateUser(context, new AccountModel(accountModel.getUsername(), accountModel.getNickname(), accountModel.getUserpass(),
                            accountModel.getUsertype(), accountModel.getLoginresult(), accountModel.getVisitor(), System.currentTimeMillis()));
                    if (bind) {
                        // The bind path skips the board check, and BindDialog receives the saved
                        // account.
                        ConstantsValues.loginDialog = new BindDialog(context, loginListener).setCurrentModel(accountModel).show();
                        dialog.dismiss();
                    } else {
                        board();
                    }
                } else {
                    // A non-200 code is passed to dealError, while a transport failure below gets
                    // the quick-login message as its fallback text.
                    InnotechMethod.dealError(context, model.code, loginListener);
                }
            }

            @Override
            public void onError(Throwable e) {
                InnotechMethod.dealError(context, e, loginListener, context.getString(R.string.uh_error_quick_login));
            }
        }, context), map);
    }

    private void board() {
        // The uid, token and username come from ConstantsValues.userModel, which login sets just
        // before calling board, so board only runs after a successful login.
        UserLoginServiceImpl.getInstance().board(new ProgressSubscriber<>(new SubscriberNextErrorListener<HttpResultModel<BoardModel>>() {
            @Override
            public void onNext(HttpResultModel<BoardModel> model) {
                if (model.code == 200) {
                    BoardModel boardModel = model.data;
                    if (boardModel != null && boardModel.isHas_board()) {
                        if (boardModel.getBoard_data() != null) {
                            // Type 1 opens InterceptNoticeDialog, 2 ForcedUpdateNoticeDialog, 3
                            // DownLoadUpdateNoticeDialog and 99 PreStartUpNoticeDialog. Any other
                            // value, or null board data, opens no notice, but this dialog is still
                            // dismissed.
                            switch (boardModel.getBoard_data().getBoard_type()) {
                                case 1:
                                    ConstantsValues.loginDialog = new InterceptNoticeDialog(context, loginListener).setInfoModel(boardModel.getBoard_data()).show();
                                    break;
                                case 3:
                                    ConstantsValues.loginDialog = new DownLoadUpdateNoticeDialog(context, loginListener).setInfoModel(boardModel.getBoard_data()).show();
                                    break;
                                case 2:
                                    ConstantsValues.loginDialog = new ForcedUpdateNoticeDialog(context, loginListener).setInfoModel(boardModel.getBoard_data()).show();
                                    break;
                                case 99:
                                    ConstantsValues.loginDialog = new PreStartUpNoticeDialog(context, loginListener).setInfoModel(boardModel.getBoard_data()).show();
                                    break;
                            }
                        }
                        dialog.dismiss();
                    } else {
                        // A missing board, a non-200 reply and a request error all end in
                        // noBoardLogin, so the board check never keeps the player from entering.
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
     * This reports the same 200 result as the notice confirm in PreStartUpNoticeDialog, minus the
     * platform name and head URL.
     */
    private void noBoardLogin() {
        if (loginListener != null) {
            LoginResultModel loginResultModel = new LoginResultModel(ConstantsValues.userModel);
            loginListener.onLogin(200, context.getString(R.string.uh_enter_game), loginResultModel);
        }
        dialog.dismiss();
    }
}
