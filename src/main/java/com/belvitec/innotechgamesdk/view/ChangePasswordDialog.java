/*
 * Shows a non-cancelable dialog where a user enters a username, an old password and a new password
 * and submits a password change. An edit in any of the three fields recolors each field's icon and
 * enables the confirm button only when all three are non-empty. Confirm validates the inputs
 * locally before sending them to the user service. Both the back icon and a 200 result replace
 * this dialog with a new LoginDialog, stored in ConstantsValues.loginDialog, before dismissing
 * this one. Failures are reported through toasts and the caller's login listener.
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
import com.belvitec.innotechgamesdk.model.CommonBaseModel;
import com.belvitec.innotechgamesdk.model.HttpResultModel;
import com.belvitec.innotechgamesdk.model.UserModel;
import com.belvitec.innotechgamesdk.subscribers.ProgressSubscriber1;
import com.belvitec.innotechgamesdk.subscribers.SubscriberNextErrorListener1;
import com.belvitec.innotechgamesdk.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own click listener for back and confirm and its own text watcher for all three
 * fields, so one afterTextChanged call serves every field.
 */
public class ChangePasswordDialog implements View.OnClickListener, TextWatcher {
    private Context context;
    private IInnotechSDKLoginListener loginListener;
    private View cpView;
    private Dialog dialog;
    private ImageView usernameView;
    private ImageView oldpassView;
    private ImageView newpassView;
    private EditText usernameText;
    private EditText oldpassText;
    private EditText newpassText;
    private ImageView backView;
    private Button confirmButton;

    /**
     * Builds the whole view and dialog at once, but nothing appears until show is called;
     * loginListener may be null, and the result path checks for that before calling it.
     */
    public ChangePasswordDialog(Context context, IInnotechSDKLoginListener loginListener) {
        this.context = context;
        this.loginListener = loginListener;
        init();
    }

    /**
     * Listeners are attached while the fields are still empty, so the confirm button keeps
     * whatever state the layout gives it until the first edit runs afterTextChanged.
     */
    private void init() {
        cpView = LayoutInflater.from(context).inflate(R.layout.uh_dialog_change_password, null);
        usernameView = (ImageView) cpView.findViewById(R.id.iv_username);
        oldpassView = (ImageView) cpView.findViewById(R.id.iv_oldpass);
        newpassView = (ImageView) cpView.findViewById(R.id.iv_newpass);
        usernameText = (EditText) cpView.findViewById(R.id.et_username);
        oldpassText = (EditText) cpView.findViewById(R.id.et_oldpass);
        newpassText = (EditText) cpView.findViewById(R.id.et_newpass);
        backView = (ImageView) cpView.findViewById(R.id.iv_back);
        confirmButton = (Button) cpView.findViewById(R.id.btn_confirm);

        backView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        usernameText.addTextChangedListener(this);
        oldpassText.addTextChangedListener(this);
        newpassText.addTextChangedListener(this);

        dialog = new Dialog(context, R.style.uh_dialog);
        dialog.setContentView(cpView);
        // The transparent window background lets the inflated layout's own background show as the
        // dialog's visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Neither the back key nor a touch outside closes it, so within this class the only ways
        // out are the back icon and a successful change.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        context.getResources().getDisplayMetrics();
        dialogWindow.setAttributes(lp);
    }

    /**
     * Returns the dialog so callers can keep a handle, the same way this class stores the
     * LoginDialog it opens in ConstantsValues.loginDialog.
     */
    public Dialog show() {
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View view) {
        // The login dialog is shown before this one is dismissed, so a dialog stays on screen
        // throughout, and the new one is recorded as the current login dialog.
        if (view.getId() == R.id.iv_back) {
            Dialog loginDialog = new LoginDialog(context, loginListener).show();
            ConstantsValues.loginDialog = loginDialog;
            dialog.dismiss();
        } else if (view.getId() == R.id.btn_confirm) {
            // Checks run in a fixed order and stop at the first failure, each with its own toast:
            // empty username, badly formed username, empty old password, empty new password, then
            // the format of either password. For example, an empty old password together with a
            // badly formed username reports only the username error.
            final String username = usernameText.getText().toString();
            String oldpass = oldpassText.getText().toString();
            String newpass = newpassText.getText().toString();
            if (TextUtils.isEmpty(username)) {
                Toast.makeText(context, context.getString(R.string.uh_empty_username), Toast.LENGTH_SHORT).show();
            } else if (!Utils.isRightToUsername(username)) {
                Toast.makeText(context, context.getString(R.string.uh_error_username), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(oldpass)) {
                Toast.makeText(context, context.getString(R.string.uh_empty_oldpass), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(newpass)) {
                Toast.makeText(context, context.getString(R.string.uh_empty_newpass), Toast.LENGTH_SHORT).show();
            } else if (!Utils.isRightToPassword(oldpass) || !Utils.isRightToPassword(newpass)) {
                Toast.makeText(context, context.getString(R.string.uh_error_userpass), Toast.LENGTH_SHORT).show();
            } else {
                // The request form carries the serialized shared common model plus the three field
                // values, with the old password sent under the key userpass.
                Map<String, String> map = new HashMap<String, String>();
                map.put("common", new Gson().toJson(CommonBaseModel.getInstance()));
                map.put("username", username);
                map.put("userpass", oldpass);
                map.put("newpass", newpass);
                UserLoginServiceImpl.getInstance().changepass(new ProgressSubscriber1<HttpResultModel<UserModel>>(new SubscriberNextErrorListener1<HttpResultModel<UserModel>>() {
                    @Override
                    public void onNext(HttpResultModel<UserModel> model) {
                        // Only code 200 counts as success: the returned user becomes the shared
                        // current user, and Utils.deleteUser is called with this username and "1"
                        // before the user is sent back to log in.
                        if (model.code == 200) {
                            ConstantsValues.userModel = model.data;
                            Utils.deleteUser(context, username, "1");
                            Dialog loginDialog = new LoginDialog(context, loginListener).show();
                            ConstantsValues.loginDialog = loginDialog;
                            dialog.dismiss();
                        } else {
                            // Any other server code shows the change-password error and forwards
                            // it to the listener as code 400000 with no result model; this dialog
                            // stays open so the user can try again.
                            Toast.makeText(context, context.getString(R.string.uh_error_change_password), Toast.LENGTH_SHORT).show();
                            if (loginListener != null) {
                                loginListener.onLogin(400000, context.getString(R.string.uh_error_change_password), null);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Request or response failures go to the shared InnotechMethod.dealError
                        // along with the change-password message.
                        InnotechMethod.dealError(context, e, loginListener, context.getString(R.string.uh_error_change_password));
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
    public void afterTextChanged(Editable editable) {
        String username = usernameText.getText().toString();
        String oldpass = oldpassText.getText().toString();
        String newpass = newpassText.getText().toString();
        if (!TextUtils.isEmpty(username)) {
            usernameView.setImageResource(R.mipmap.uh_icon_user_orange);
        } else {
            usernameView.setImageResource(R.mipmap.uh_icon_user_gray);
        }
        if (!TextUtils.isEmpty(oldpass)) {
            oldpassView.setImageResource(R.mipmap.uh_icon_password_orange);
        } else {
            oldpassView.setImageResource(R.mipmap.uh_icon_password_gray);
        }
        if (!TextUtils.isEmpty(newpass)) {
            newpassView.setImageResource(R.mipmap.uh_icon_password_orange);
        } else {
            newpassView.setImageResource(R.mipmap.uh_icon_password_gray);
        }
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(oldpass) && !TextUtils.isEmpty(newpass)) {
            confirmButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.uh_btn_green));
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.uh_btn_gray));
            confirmButton.setEnabled(false);
        }
    }
}
