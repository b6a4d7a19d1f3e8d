/*
 * Offers to link the current account to Google, Facebook or Naver, with the Naver choice hidden
 * when SDKConfig turns it off. A bind that reports 200 removes the locally stored record of the
 * account held in currentModel. It then fetches a notice with board(), which reads the user from
 * ConstantsValues.userModel. That leads either to a notice dialog or to a successful login sent to
 * the listener. A bind that fails shows its message and passes the code to the listener with a
 * null result. The back button returns to QuickLoginDialog.
 */
package com.belvitec.innotechgamesdk.view;

import android.app.Dialog;
import android.content.Context;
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
import com.belvitec.innotechgamesdk.apiservice.UserLoginServiceImpl;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKListener;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKLoginListener;
import com.belvitec.innotechgamesdk.model.AccountModel;
import com.belvitec.innotechgamesdk.model.BoardModel;
import com.belvitec.innotechgamesdk.model.CommonBoardModel;
import com.belvitec.innotechgamesdk.model.HttpResultModel;
import com.belvitec.innotechgamesdk.model.LoginResultModel;
import com.belvitec.innotechgamesdk.subscribers.ProgressSubscriber;
import com.belvitec.innotechgamesdk.subscribers.SubscriberNextErrorListener;
import com.belvitec.innotechgamesdk.util.Utils;

public class BindDialog implements View.OnClickListener {
    private Context context;
    private Dialog dialog;
    private View rootView;
    private TextView facebookView, googleView, naverView;
    private ImageView backView;
    private IInnotechSDKLoginListener loginListener;
    /**
     * The stored account to delete after a bind succeeds. It is supplied only through
     * setCurrentModel.
     */
    private AccountModel currentModel;

    public BindDialog(Context context, IInnotechSDKLoginListener loginListener) {
        this.context = context;
        this.loginListener = loginListener;
        init();
    }

    private void init() {
        rootView = LayoutInflater.from(context).inflate(R.layout.uh_dialog_bind, null);
        googleView = (TextView) rootView.findViewById(R.id.tv_google);
        facebookView = (TextView) rootView.findViewById(R.id.tv_facebook);
        backView = (ImageView) rootView.findViewById(R.id.iv_back);
        googleView.setOnClickListener(this);
        facebookView.setOnClickListener(this);
        naverView = (TextView) rootView.findViewById(R.id.tv_naver);
        naverView.setOnClickListener(this);
        // Hiding the Naver entry with GONE removes it from the layout entirely, so its click
        // handler cannot be reached.
        if(!SDKConfig.Naver_SignIn_Open) {
            naverView.setVisibility(View.GONE);
        }
        backView.setOnClickListener(this);
        dialog = new Dialog(context, R.style.uh_dialog);
        dialog.setContentView(rootView);
        // Back-key cancellation and outside touches are both disabled, so the dialog closes only
        // through the back icon or when a bind finishes.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        mWindow.setAttributes(lp);
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_google) {
            InnotechSDK.googleUser.bindGoogle(new IInnotechSDKListener() {
                @Override
                public void onResult(int code, String msg) {
                    // The local record is deleted using the stored username and usertype, turned
                    // into a string, before board() runs. If setCurrentModel was never called,
                    // currentModel is null at this point.
                    if (code == 200) {
                        Utils.deleteUser(context, currentModel.getUsername(), currentModel.getUsertype() + "");
                        board();
                    } else {
                        // On failure the dialog stays open, so the player can try another
                        // provider. The listener still receives the failing code and message, with
                        // no result model.
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        if (loginListener != null) {
                            loginListener.onLogin(code, msg, null);
                        }
                    }
                }
            });
        } else if (v.getId() == R.id.tv_facebook) {
            // Follows the same success and failure handling as the Google branch, through the
            // Facebook binding.
            InnotechSDK.facebookUser.bindFacebook(new IInnotechSDKListener() {
                @Override
                public void onResult(int code, String msg) {
                    if (code == 200) {
                        Utils.deleteUser(context, currentModel.getUsername(), currentModel.getUsertype() + "");
                        board();
                    } else {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        if (loginListener != null) {
                            loginListener.onLogin(code, msg, null);
                        }
                    }
                }
            });
        } else if (v.getId() == R.id.iv_back) {
            // The quick-login dialog replaces this one as the current login dialog before this one
            // is dismissed.
            ConstantsValues.loginDialog = new QuickLoginDialog(context, loginListener).show();
            dialog.dismiss();
        }  else if (v.getId() == R.id.tv_naver) {
            // Follows the same success and failure handling as the other providers, through the
            // Naver binding.
            InnotechSDK.naverUser.bindNaver(new IInnotechSDKListener() {
                @Override
                public void onResult(int code, String msg) {
                    if (code == 200) {
                        Utils.deleteUser(context, currentModel.getUsername(), currentModel.getUsertype() + "");
                        board();
                    } else {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        if (loginListener != null) {
                            loginListener.onLogin(code, msg, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns this object so it can be chained before show(). It must be called before any bind
     * succeeds.
     */
    public BindDialog setCurrentModel(AccountModel currentModel) {
        this.currentModel = currentModel;
        return this;
    }

    /**
     * Uses the uid, token and username in ConstantsValues.userModel, so that shared user must be
     * set before a bind succeeds. Board types 1, 2, 3 and 99 open the matching notice dialog and
     * then dismiss this one. A non-200 reply, a missing board or an error leads to noBoardLogin.
     */
    private void board() {
        UserLoginServiceImpl.getInstance().board(new ProgressSubscriber<>(new SubscriberNextErrorListener<HttpResultModel<BoardModel>>() {
            @Override
            public void onNext(HttpResultModel<BoardModel> model) {
                if (model.code == 200) {
                    BoardModel boardModel = model.data;
                    if (boardModel != null && boardModel.isHas_board()) {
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
     * Matches the registration screen's fallback except for the message, which here is the
     * login-success text. The dialog is dismissed whether or not a listener exists.
     */
    private void noBoardLogin() {
        if (loginListener != null) {
            LoginResultModel loginResultModel = new LoginResultModel(ConstantsValues.userModel);
            loginListener.onLogin(200, context.getString(R.string.uh_success_login), loginResultModel);
        }
        dialog.dismiss();
    }
}
