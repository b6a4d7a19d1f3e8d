/*
 * Offers the payment methods for one purchase and reports its outcome to the game's pay listener.
 * Choosing Google Pay hands the purchase to InnotechSDK.googlePay and closes; the MOL or
 * point-card choice calls order, which hides the choices, creates a server order with that
 * pay_type and opens its pay_url in the embedded WebView. The WebView client passes each URL it is
 * asked to load or starts to payResult, which turns the result page into a report. report makes
 * the listener call for back, order failure, invalid token or payment result and dismisses the
 * dialog; subclasses may call order directly to skip the choice.
 */
package com.belvitec.innotechgamesdk.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvitec.innotechgamesdk.InnotechSDK;
import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.apiservice.UserPaymentServiceImpl;
import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKPayListener;
import com.belvitec.innotechgamesdk.model.CommonOrderModel;
import com.belvitec.innotechgamesdk.model.HttpResultModel;
import com.belvitec.innotechgamesdk.model.ITOrderModel;
import com.belvitec.innotechgamesdk.model.PayParamsModel;
import com.belvitec.innotechgamesdk.model.PayResultModel;
import com.belvitec.innotechgamesdk.subscribers.ProgressSubscriber;
import com.belvitec.innotechgamesdk.subscribers.SubscriberNextErrorListener;
import com.belvitec.innotechgamesdk.util.L;
import com.belvitec.innotechgamesdk.util.ParamsUtils;
import com.belvitec.innotechgamesdk.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Payment choice: Google Pay, or a web payment (MOL, point card) whose page ends on BASE_URL + "pay-result".
 */
public class PayDialog implements View.OnClickListener {
    private Context context;
    private PayParamsModel payParamsModel;
    private IInnotechSDKPayListener payListener;
    private View rootView;
    private Dialog dialog;
    private ImageView backView;
    private LinearLayout payTypesLayout;
    private TextView googleView;
    private TextView molView;
    private TextView pointCardView;
    private WebView webView;

    public PayDialog(Context context, PayParamsModel payParamsModel, IInnotechSDKPayListener payListener) {
        this.context = context;
        this.payParamsModel = payParamsModel;
        this.payListener = payListener;
        init();
    }

    private void init() {
        rootView = LayoutInflater.from(context).inflate(R.layout.uh_dialog_pay, null);
        backView = (ImageView) rootView.findViewById(R.id.iv_back);
        payTypesLayout = (LinearLayout) rootView.findViewById(R.id.ll_pay_types);
        googleView = (TextView) rootView.findViewById(R.id.tv_google);
        molView = (TextView) rootView.findViewById(R.id.tv_mol);
        pointCardView = (TextView) rootView.findViewById(R.id.tv_point_card);
        webView = (WebView) rootView.findViewById(R.id.webView);

        backView.setOnClickListener(this);
        googleView.setOnClickListener(this);
        molView.setOnClickListener(this);
        pointCardView.setOnClickListener(this);
        // The point card stays hidden unless setPointCard(true) is called, and the WebView stays
        // hidden until an order returns a pay_url.
        pointCardView.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);

        dialog = new Dialog(context, R.style.uh_dialog);
        dialog.setContentView(rootView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = Utils.getRealScreenWidth(context);
        attributes.height = Utils.getRealScreenHeight(context);
        window.setAttributes(attributes);
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }

    /**
     * Returns this so the call can be chained between the constructor and show().
     */
    public PayDialog setPointCard(boolean pointCard) {
        pointCardView.setVisibility(pointCard ? View.VISIBLE : View.GONE);
        return this;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            // Back counts as a cancelled purchase and uses the same 400002 code as a failure,
            // differing only in the message.
            report(400002, context.getString(R.string.uh_cancel_purchase), null);
        } else if (view.getId() == R.id.tv_google) {
            // The listener is set before pay so the Google Pay outcome goes straight to the game;
            // this dialog closes without reporting anything itself.
            InnotechSDK.googlePay.setPayListener(payListener);
            InnotechSDK.googlePay.pay(payParamsModel);
            dialog.dismiss();
        } else if (view.getId() == R.id.tv_mol) {
            // 3 and 4 are the pay_type values sent for MOL and point card; OceanPaymentDialog
            // passes 5.
            order("3");
        } else if (view.getId() == R.id.tv_point_card) {
            order("4");
        }
    }

    /**
     * Creates the order as GooglePay.pay does, with the given pay_type, and opens its pay_url.
     */
    protected void order(String payType) {
        // Hidden first so the choices cannot be tapped again while the order request runs.
        payTypesLayout.setVisibility(View.GONE);
        Map<String, String> map = new HashMap<>();
        map.put("common", new Gson().toJson(CommonOrderModel.getInstance()));
        ParamsUtils.setUserParams(map);
        // rolename and cp_orderid are sent only when non-empty; order_title repeats the product id
        // and order_goods is sent empty.
        if (!TextUtils.isEmpty(payParamsModel.getRoleName())) {
            map.put("rolename", payParamsModel.getRoleName());
        }
        // Numbers are sent as strings, e.g. a product count of 2 becomes "2".
        map.put("product_unit", payParamsModel.getProductUnit() + "");
        map.put("product_count", payParamsModel.getProductCount() + "");
        map.put("order_amount", payParamsModel.getAmount() + "");
        map.put("order_currency", payParamsModel.getCurrency());
        map.put("pay_type", payType);
        map.put("order_type", "1");
        map.put("order_product_id", payParamsModel.getProductId());
        map.put("order_title", payParamsModel.getProductId());
        map.put("order_goods", "");
        if (!TextUtils.isEmpty(payParamsModel.getCp_orderid())) {
            map.put("cp_orderid", payParamsModel.getCp_orderid());
        }
        UserPaymentServiceImpl.getInstance().order(new ProgressSubscriber<HttpResultModel<ITOrderModel>>(new SubscriberNextErrorListener<HttpResultModel<ITOrderModel>>() {
            @Override
            public void onError() {
                report(400002, context.getString(R.string.uh_error_create_order), null);
            }

            @Override
            public void onNext(HttpResultModel<ITOrderModel> model) {
                // 200 opens the payment page; 10400 reaches the game under its own code with the
                // invalid-token message; every other code and any request error become 400002.
                if (model.code == 200) {
                    initWeb(model.data.getPay_url());
                } else if (model.code == 10400) {
                    report(10400, context.getString(R.string.uh_invalidate_refresh_token), null);
                } else {
                    report(400002, context.getString(R.string.uh_error_create_order), null);
                }
            }
        }, context), map);
    }

    private void initWeb(String payUrl) {
        L.e(payUrl);
        webView.setVisibility(View.VISIBLE);
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // JavaScript on and cache off, so each payment page is fetched fresh and can run its
        // scripts.
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The result page itself is never loaded; any other URL loads in this WebView, and
                // returning true keeps it out of an external browser.
                if (!payResult(url)) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Also catches a server redirect to the result page.
                payResult(url);
            }
        });
        // The client is set before loading, so the first navigation is already watched.
        webView.loadUrl(payUrl);
    }

    /**
     * Reports the payment when url is the result page, whose query carries code and orderid.
     */
    private boolean payResult(String url) {
        // Prefix test, e.g. BASE_URL + "pay-result?code=200&orderid=A1" matches and reports
        // success with orderid A1, while BASE_URL + "cash" returns false and loads normally.
        if (url == null || !url.startsWith(SDKConfig.BASE_URL + "pay-result")) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // Any code other than the string "200", including a missing code, is reported as a failed
        // purchase.
        if ("200".equals(uri.getQueryParameter("code"))) {
            PayResultModel resultModel = new PayResultModel();
            resultModel.setOrderid(uri.getQueryParameter("orderid"));
            // Amount and currency come from the purchase parameters, not from the URL.
            resultModel.setAmount(payParamsModel.getAmount() + "");
            resultModel.setCurrency(payParamsModel.getCurrency());
            report(200, context.getString(R.string.uh_success_purchase), resultModel);
        } else {
            report(400002, context.getString(R.string.uh_error_purchase), null);
        }
        return true;
    }

    /**
     * One listener call per outcome; the dialog closes with it.
     */
    private void report(int code, String msg, PayResultModel data) {
        L.e(msg);
        // The dialog is dismissed even when no listener was given.
        if (payListener != null) {
            payListener.onPay(code, msg, data);
        }
        dialog.dismiss();
    }
}
