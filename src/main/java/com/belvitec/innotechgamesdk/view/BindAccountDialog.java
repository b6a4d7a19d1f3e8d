/*
 * Collects a username and password, checks them locally and sends them to the user service's reg
 * call, so a player can switch from the quick-login screen to a named account. On a 200 reply, the
 * returned user is stored in ConstantsValues.userModel and the account is saved on the device.
 * board() then uses that shared user to fetch a notice from the board call. Depending on the
 * reply, a notice dialog takes over or the login listener receives a successful login. The back
 * button returns to QuickLoginDialog. Each path that leaves this screen dismisses the dialog.
 */
package com.belvitec.innotechgamesdk.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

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
import java.util.Map;

/**
 * Listens to its own back and confirm clicks and to edits in both text fields. The work is split
 * so that onClick handles submission and afterTextChanged only updates the look of the icons and
 * button.
 */
public class BindAccountDialog implements View.OnClickListener, TextWatcher {
    private Context context;
    private Dialog dialog;
    private View registerView;
    private EditText usernameText;
    private EditText userpassText;
    private ImageView usernameView;
    private ImageView userpassView;
    private ImageView backView;
    private Button confirmButton;
    private IInnotechSDKLoginListener loginListener;

    public BindAccountDialog(Context context, IInnotechSDKLoginListener loginListener) {
        this.context = context;
        this.loginListener = loginListener;
        init();
    }

    /**
     * Builds the whole view once, in the constructor, so show() can be called right away. The
     * dialog cannot be cancelled with the back key or an outside touch, so the player can leave
     * only through the back icon or a finished request.
     */
    private void init() {
        registerView = LayoutInflater.from(context).inflate(R.layout.uh_dialog_bind_account, null);
        usernameView = (ImageView) registerView.findViewById(R.id.iv_username);
        userpassView = (ImageView) registerView.findViewById(R.id.iv_userpass);
        usernameText = (EditText) registerView.findViewById(R.id.et_username);
        userpassText = (EditText) registerView.findViewById(R.id.et_userpass);
        backView = (ImageView) registerView.findViewById(R.id.iv_back);
        confirmButton = (Button) registerView.findViewById(R.id.btn_confirm);
        backView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        usernameText.addTextChangedListener(this);
        userpassText.addTextChangedListener(this);
        dialog = new Dialog(context, R.style.uh_dialog);
        dialog.setContentView(registerView);
        Window mWindow = dialog.getWindow();
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout is drawn and not
        // the theme's window background.
        mWindow.setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        context.getResources().getDisplayMetrics();
        mWindow.setAttributes(lp);
    }

    /**
     * Returns the Dialog itself so that callers, like this class's own back handler, can keep it
     * in ConstantsValues.loginDialog.
     */
    public Dialog show() {
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            // The new quick-login dialog is shown and stored as the current login dialog before
            // this one is dismissed.
            ConstantsValues.loginDialog = new QuickLoginDialog(context, loginListener).show();
            dialog.dismiss();
        } else if (v.getId() == R.id.btn_confirm) {
            String username = usernameText.getText().toString();
            String userpass = userpassText.getText().toString();
            // The checks run in a fixed order and stop at the first failure, each with its own
            // toast. An empty username is reported before a malformed one, and all username
            // problems are reported before any password problem.
            if (TextUtils.isEmpty(username)) {
                Toast.makeText(context, context.getString(R.string.uh_empty_username), Toast.LENGTH_SHORT).show();
            } else if (!Utils.isRightToUsername(username)) {
                Toast.makeText(context, context.getString(R.string.uh_error_username), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(userpass)) {
                Toast.makeText(context, context.getString(R.string.uh_empty_userpass), Toast.LENGTH_SHORT).show();
            } else if (!Utils.isRightToPassword(userpass)) {
                Toast.makeText(context, context.getString(R.string.uh_error_userpass), Toast.LENGTH_SHORT).show();
            } else {
                // The request form is the shared common model serialized by Gson, plus the raw
                // credentials and the fixed usertype and visitor values.
                Map<String, String> maps = new HashMap<>();
                Gson gson = new Gson();
                maps.put("common", gson.toJson(CommonBaseModel.getInstance()));
                maps.put("username", username);
                maps.put("userpass", userpass);
                maps.put("usertype", "1");
                maps.put("visitor", "0");
                UserLoginServiceImpl.getInstance().reg(new ProgressSubscriber1<>(new SubscriberNextErrorListener1<HttpResultModel<UserModel>>() {
                    @Override
                    public void onNext(HttpResultModel<UserModel> model) {
                        // Only code 200 counts as success. Any other code in a delivered reply
                        // goes to InnotechMethod.dealError together with the login listener.
                        if (model.code == 200) {
                            // This must be set before board() runs, because board() reads the uid,
                            // token and username from ConstantsValues.userModel.
                            ConstantsValues.userModel = model.data;
                            // The account is saved with the username in both of the first two
                            // slots, the plain password, type 1 and the current time in
                            // milliseconds.
                            Utils.saveOrUpdateUser(context, new AccountModel(username, username, userpass, 1, null, 0, System.currentTimeMillis()));
                            board();
                        } else {
                            InnotechMethod.dealError(context, model.code, loginListener);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures of the request itself, as opposed to non-200 replies, are
                        // passed on with the generic registration-failed message.
                        InnotechMethod.dealError(context, e, loginListener, context.getString(R.string.uh_error_register));
                    }
                }, context), maps);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Both fields share this watcher and the handler reads both of them, so an edit to either one
     * refreshes all three widgets. Typing "a" into an empty username while the password is empty
     * turns the user icon orange but leaves the button gray and disabled.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String username = usernameText.getText().toString();
        String password = userpassText.getText().toString();
        if (!TextUtils.isEmpty(username)) {
            usernameView.setImageResource(R.mipmap.uh_icon_user_orange);
        } else {
            usernameView.setImageResource(R.mipmap.uh_icon_user_gray);
        }
        if (!TextUtils.isEmpty(password)) {
            userpassView.setImageResource(R.mipmap.uh_icon_password_orange);
        } else {
            userpassView.setImageResource(R.mipmap.uh_icon_password_gray);
        }
        // Enabling only needs both fields to be non-empty. The format checks still run in onClick.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            confirmButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.uh_btn_green));
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.uh_btn_gray));
            confirmButton.setEnabled(false);
        }
    }

    /**
     * Asks for a notice for the user who just registered. Every outcome is handled here: a notice
     * dialog, a direct successful login, or a fallback to a login when the request fails.
     */
    private void board() {
        UserLoginServiceImpl.getInstance().board(new ProgressSubscriber<>(new SubscriberNextErrorListener<HttpResultModel<BoardModel>>() {
            @Override
            public void onNext(HttpResultModel<BoardModel> model) {
                if (model.code == 200) {
                    BoardModel boardModel = model.data;
                    // A notice is shown only when the reply is 200, the data is non-null and
                    // has_board is true. Every other case falls through to noBoardLogin.
                    if (boardModel != null && boardModel.isHas_board()) {
                        if (boardModel.getBoard_data() != null) {
                            // Type 1 opens InterceptNoticeDialog, 2 opens
                            // ForcedUpdateNoticeDialog, 3 opens DownLoadUpdateNoticeDialog and 99
                            // opens PreStartUpNoticeDialog. Each one receives the board data and
                            // the same login listener, and is stored as the current login dialog.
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
                        // onLogin is not called on this path. The notice dialog that was opened
                        // already holds the listener.
                        dialog.dismiss();
                    } else {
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
     * Reports a 200 login, built from the shared user, with the enter-game message. The dialog is
     * dismissed even when no listener was given.
     */
    private void noBoardLogin() {
        if (loginListener != null) {
            LoginResultModel loginResultModel = new LoginResultModel(ConstantsValues.userModel);
            loginListener.onLogin(200, context.getString(R.string.uh_enter_game), loginResultModel);
        }
        dialog.dismiss();
    }
}
