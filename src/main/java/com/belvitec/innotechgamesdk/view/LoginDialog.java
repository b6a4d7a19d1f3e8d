/*
 * Collects a username and password, checks them locally, and posts them to the login service with
 * usertype 1 and the shared common parameters. A 200 reply stores the user in
 * ConstantsValues.userModel and saves the account on the device; the board request then decides
 * what comes next: either a notice dialog chosen by board type, or a direct onLogin callback to
 * the game through noBoardLogin. Each step that opens another dialog stores that dialog in
 * ConstantsValues.loginDialog and then dismisses this one. The text watcher keeps the confirm
 * button disabled until both fields hold text.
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
import android.widget.TextView;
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
 * Logs in with a username and password (usertype 1), saves the account and runs the board check.
 */
public class LoginDialog implements View.OnClickListener, TextWatcher {
    private Context context;
    /**
     * Handed on to every dialog this one opens and to the error handling, so the game's callback
     * follows the user through the whole login flow.
     */
    private IInnotechSDKLoginListener loginListener;
    private View loginView;
    private Dialog dialog;
    /**
     * Icons beside the two fields; afterTextChanged switches each between orange and gray.
     */
    private ImageView usernameView;
    private ImageView userpassView;
    private EditText usernameText;
    private EditText userpassText;
    private ImageView backView;
    /**
     * afterTextChanged enables it only while both fields hold text.
     */
    private Button confirmButton;
    private TextView changePasswordView;

    public LoginDialog(Context context, IInnotechSDKLoginListener loginListener) {
        this.context = context;
        this.loginListener = loginListener;
        init();
    }

    private void init() {
        loginView = LayoutInflater.from(context).inflate(R.layout.uh_dialog_login, null);
        usernameView = (ImageView) loginView.findViewById(R.id.iv_username);
        userpassView = (ImageView) loginView.findViewById(R.id.iv_userpass);
        usernameText = (EditText) loginView.findViewById(R.id.et_username);
        userpassText = (EditText) loginView.findViewById(R.id.et_userpass);
        backView = (ImageView) loginView.findViewById(R.id.iv_back);
        confirmButton = (Button) loginView.findViewById(R.id.btn_confirm);
        changePasswordView = (TextView) loginView.findViewById(R.id.tv_change_password);

        backView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        changePasswordView.setOnClickListener(this);
        // One watcher serves both fields, which is why afterTextChanged rereads both instead of
        // using its argument.
        usernameText.addTextChangedListener(this);
        userpassText.addTextChangedListener(this);

        dialog = new Dialog(context, R.style.uh_dialog);
        dialog.setContentView(loginView);
        // Transparent window background, so only the inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Neither the back key nor an outside tap closes the dialog; the back icon leads to the
        // login choice instead.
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
        if (view.getId() == R.id.iv_back) {
            // The next dialog is shown and stored before this one is dismissed, so a dialog stays
            // on screen during the switch.
            ConstantsValues.loginDialog = new ChooseLoginDialog(context, loginListener).show();
            dialog.dismiss();
        } else if (view.getId() == R.id.tv_change_password) {
            ConstantsValues.loginDialog = new ChangePasswordDialog(context, loginListener).show();
            dialog.dismiss();
        } else if (view.getId() == R.id.btn_confirm) {
            // Final so the success callback can save the same username and password after the
            // reply arrives.
            final String username = usernameText.getText().toString();
            final String userpass = userpassText.getText().toString();
            // Checks run in this order and stop at the first failure, so only one toast appears:
            // empty name, bad name format, empty password, then bad password format.
            if (TextUtils.isEmpty(username)) {
                Toast.makeText(context, context.getString(R.string.uh_empty_username), Toast.LENGTH_SHORT).show();
            } else if (!Utils.isRightToUsername(username)) {
                Toast.makeText(context, context.getString(R.string.uh_error_username), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(userpass)) {
                Toast.makeText(context, context.getString(R.string.uh_empty_userpass), Toast.LENGTH_SHORT).show();
            } else if (!Utils.isRightToPassword(userpass)) {
                Toast.makeText(context, context.getString(R.string.uh_error_userpass), Toast.LENGTH_SHORT).show();
            } else {
                Map<String, String> map = new HashMap<String, String>();
                // common carries the shared base parameters as a JSON string built from the
                // CommonBaseModel singleton.
                map.put("common", new Gson().toJson(CommonBaseModel.getInstance()));
                map.put("username", username);
                map.put("userpass", userpass);
                map.put("usertype", "1");
                UserLoginServiceImpl.getInstance().login(new ProgressSubscriber1<HttpResultModel<UserModel>>(new SubscriberNextErrorListener1<HttpResultModel<UserModel>>() {
                    @Override
                    public void onNext(HttpResultModel<UserModel> model) {
                        // Only code 200 counts as success; any other code goes to
                        // InnotechMethod.dealError together with the listener.
                        if (model.code == 200) {
                            // Must be set before board(), which reads the uid, token and username
                            // from it.
                            ConstantsValues.userModel = model.data;
                            // The account is stored with the typed name and password and the
                            // current time in milliseconds.
                            Utils.saveOrUpdateUser(context, new AccountModel(username, username, userpass, 1, null, 0, System.currentTimeMillis()));
                            board();
                        } else {
                            InnotechMethod.dealError(context, model.code, loginListener);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures of the request itself end here, reported with the generic login
                        // error message.
                        InnotechMethod.dealError(context, e, loginListener, context.getString(R.string.uh_error_login));
                    }
                }, context), map);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String username = usernameText.getText().toString();
        String password = userpassText.getText().toString();
        // Example: name "abc" with an empty password gives an orange user icon, a gray password
        // icon and a gray, disabled button.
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
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            confirmButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.uh_btn_green));
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.uh_btn_gray));
            confirmButton.setEnabled(false);
        }
    }

    /**
     * Asks the server whether a board applies to this user. A 200 reply with has_board true opens
     * the notice dialog for board_type (1 intercept, 2 forced update, 3 download update, 99
     * pre-start) and dismisses this dialog, leaving the listener to that notice dialog. No board,
     * a non-200 code or an error all finish the login through noBoardLogin.
     */
    private void board() {
        // The request sends the board common parameters as JSON plus the uid as text, the token
        // and the username of the user stored by the login reply.
        UserLoginServiceImpl.getInstance().board(new ProgressSubscriber<>(new SubscriberNextErrorListener<HttpResultModel<BoardModel>>() {
            @Override
            public void onNext(HttpResultModel<BoardModel> model) {
                if (model.code == 200) {
                    BoardModel boardModel = model.data;
                    if (boardModel != null && boardModel.isHas_board()) {
                        // When board_data is null, or board_type matches none of the cases, this
                        // dialog is still dismissed, with no notice shown and no onLogin call
                        // made.
                        if (boardModel.getBoard_data() != null) {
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
     * Finishes the flow for the game: onLogin receives code 200, the enter-game message and a
     * LoginResultModel built from ConstantsValues.userModel. The dialog is dismissed even when no
     * listener was given.
     */
    private void noBoardLogin() {
        if (loginListener != null) {
            LoginResultModel loginResultModel = new LoginResultModel(ConstantsValues.userModel);
            loginListener.onLogin(200, context.getString(R.string.uh_enter_game), loginResultModel);
        }
        dialog.dismiss();
    }
}
