/*
 * Drives a Google Play in-app purchase from start to finish: it creates a server order, launches
 * the Play purchase flow, consumes the purchase and reports the receipt to the payment service.
 * Constructing the object starts billing setup. A successful setup queries owned items and
 * consumes the first accepted leftover purchase, and pay() repeats that query before each order.
 * The asynchronous callbacks pass state through instance fields: pay() stores the params, the
 * order callback stores orderModel, and the consume callback reads both to build the payment
 * request. The host must call setPayListener before pay, forward onActivityResult so the purchase
 * flow can finish, and call onDestroy to release the helper. A failed consume saves the receipt as
 * a FillOrdersModel, which payment(FillOrdersModel) can resend later.
 */
package com.belvitec.innotechgamesdk.plugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.apiservice.UserPaymentServiceImpl;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKPayListener;
import com.belvitec.innotechgamesdk.model.CommonExtraModel;
import com.belvitec.innotechgamesdk.model.CommonOrderModel;
import com.belvitec.innotechgamesdk.model.FillOrdersModel;
import com.belvitec.innotechgamesdk.model.HttpResultModel;
import com.belvitec.innotechgamesdk.model.ITOrderModel;
import com.belvitec.innotechgamesdk.model.PayParamsModel;
import com.belvitec.innotechgamesdk.model.PayResultModel;
import com.belvitec.innotechgamesdk.progress.ProgressCancelListener;
import com.belvitec.innotechgamesdk.progress.ProgressDialogHandler;
import com.belvitec.innotechgamesdk.remoteservice.IPay;
import com.belvitec.innotechgamesdk.subscribers.ProgressSubscriber;
import com.belvitec.innotechgamesdk.subscribers.SubscriberNextErrorListener;
import com.belvitec.innotechgamesdk.util.IabHelper;
import com.belvitec.innotechgamesdk.util.IabResult;
import com.belvitec.innotechgamesdk.util.Inventory;
import com.belvitec.innotechgamesdk.util.L;
import com.belvitec.innotechgamesdk.util.ParamsUtils;
import com.belvitec.innotechgamesdk.util.Purchase;

import java.util.HashMap;
import java.util.Map;

public class GooglePay implements IPay {
    /**
     * Set in init and nulled by onDestroy; every billing callback checks it for null before going
     * on.
     */
    private IabHelper mHelper;
    /**
     * Many result paths skip reporting while this is null, so it must be set before pay is called.
     */
    private IInnotechSDKPayListener payListener;
    /**
     * The params of the current pay call, kept so the consume callback can add the role name to
     * the payment request.
     */
    private PayParamsModel payParamsModel;
    /**
     * The server order from the last successful order request; its order id goes into the payment
     * report.
     */
    private ITOrderModel orderModel;
    private ProgressDialogHandler mProgressDialogHandler;
    private Activity context;
    /**
     * Static retry counter for payment reports, shared by all instances; it resets to 0 once the
     * retries run out.
     */
    private static int paymentNumber = 0;

    /**
     * Billing setup starts here, so the activity passed in must be usable at construction time.
     */
    public GooglePay(Activity context) {
        this.context = context;
        init();
    }

    /**
     * 初始化init, e.g.: start setup of in-app billing
     */
    private void init() {
        // ProgressDialog
        mProgressDialogHandler = new ProgressDialogHandler(context, new ProgressCancelListener() {
            @Override
            public void onCancelProgress() {
            }
        }, false);

        // create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(context, context.getString(R.string.public_key));
        // Setup is asynchronous, so the inventory query runs only from this callback, after setup
        // succeeds.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On failure the error is only logged and sent to sdklog; no listener is told and
                // the helper stays set.
                if (!result.isSuccess()) {
                    L.e("Problem setting up in-app billing: " + result);
                    InnotechMethod.sdklog(context, "google_pay", "Problem setting up in-app billing: " + result);
                    return;
                }
                // Consumes owned, unconsumed items, because Play will not sell an owned in-app
                // item again until it is consumed.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * pay
     *
     * @param payParamsModel
     */
    @Override
    public void pay(final PayParamsModel payParamsModel) {
        // Any exception while starting the query ends the call with code 400002 before any order
        // is created.
        try{
            dealInventoryAsync();
        } catch (Exception e){
            payListener.onPay(400002, "google pay init error", null);
            return;
        }
        // Stored before the async order request so the later callbacks can read these params.
        this.payParamsModel = payParamsModel;
        Map<String, String> map = new HashMap<>();
        CommonOrderModel commonOrderModel = CommonOrderModel.getInstance();
        // The order request sends the shared CommonOrderModel as JSON under "common", plus the
        // user params that ParamsUtils adds.
        map.put("common", new Gson().toJson(commonOrderModel));
        ParamsUtils.setUserParams(map);
        if (!TextUtils.isEmpty(payParamsModel.getRoleName())) {
            map.put("rolename", payParamsModel.getRoleName());
        }
        // Numbers become strings by concatenating "", because the map holds only strings.
        map.put("product_unit", payParamsModel.getProductUnit() + "");
        map.put("product_count", payParamsModel.getProductCount() + "");
        map.put("order_amount", payParamsModel.getAmount() + "");
        map.put("order_currency", payParamsModel.getCurrency());
        map.put("pay_type", "2");
        map.put("order_type", "1");
        map.put("order_product_id", payParamsModel.getProductId());
        // The title reuses the product id.
        map.put("order_title", this.payParamsModel.getProductId());
        map.put("order_goods", "");
        if (!TextUtils.isEmpty(this.payParamsModel.getCp_orderid())) {
            map.put("cp_orderid", this.payParamsModel.getCp_orderid());
        }
        // The ProgressSubscriber wraps the listener and receives the activity as context; onError
        // or onNext runs when the order request ends.
        UserPaymentServiceImpl.getInstance().order(
                new ProgressSubscriber<HttpResultModel<ITOrderModel>>(
                        new SubscriberNextErrorListener<HttpResultModel<ITOrderModel>>() {
                            @Override
                            public void onError() {
                                if (payListener != null) {
                                    L.e(context.getString(R.string.uh_error_create_order));
                                    payListener.onPay(400002, context.getString(R.string.uh_error_create_order), null);
                                }
                            }

                            @Override
                            public void onNext(HttpResultModel<ITOrderModel> model) {
                                // Only code 200 goes on to Google checkout. Code 10400 is reported
                                // with its own code and message, and any other code is reported as
                                // 400002.
                                if (model.code == 200) {
                                    orderModel = model.data;
                                    googlePay(payParamsModel);
                                } else if (model.code == 10400) {
                                    if (payListener != null) {
                                        L.e(context.getString(R.string.uh_invalidate_refresh_token));
                                        payListener.onPay(model.code, context.getString(R.string.uh_invalidate_refresh_token), null);
                                    }
                                } else {
                                    if (payListener != null) {
                                        L.e(context.getString(R.string.uh_error_create_order));
                                        payListener.onPay(400002, context.getString(R.string.uh_error_create_order), null);
                                    }
                                }
                            }
                        },
                        context
                ), map
        );
    }

    /**
     * The developer payload is not checked; every purchase is accepted.
     **/
    boolean verifyDeveloperPayload(Purchase p) {

        p.getDeveloperPayload();
        return true;
    }

    /**
     * 查询已拥有的商品，并消耗第一个通过校验的商品。
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                L.e("Error purchasing: mHelper is null");
                return;
            }
            // A failed query is only logged; owned items stay unconsumed until the next query.
            if (result.isFailure()) {
                L.e("Failed to query inventory: " + result);
                InnotechMethod.sdklog(context, "google_pay", "Failed to query inventory: " + result);
                return;
            }

            // Walks the owned in-app SKUs. The break after the first accepted purchase means at
            // most one item is consumed per query; any others wait for a later query, such as the
            // next pay call.
            for (String sku : inventory.getAllOwnedSkus("inapp")) {
                L.e("sku: " + sku);
                Purchase purchase = inventory.getPurchase(sku);
                // Check for developer payload, if all okay then consume it
                if (null != purchase && verifyDeveloperPayload(purchase)) {
                    try {
                        mHelper.consumeAsync(purchase, null);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    };

    /**
     * 消耗完成后上报支付结果；消耗失败时保存订单以便补单。
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(final Purchase purchase, IabResult result) {
            // After onDestroy the helper is null, so the result is reported as 400002 and nothing
            // is sent to the server.
            if (mHelper == null) {
                if (payListener != null) {
                    payListener.onPay(400002, context.getString(R.string.uh_error_purchase), null);
                }
                L.e("Error purchasing: mHelper is null");
                return;
            }

            // Holds the same four fields that FillOrdersModel stores and payment(FillOrdersModel)
            // resends: server order id, Google order id, raw purchase JSON and signature.
            Map<String, String> map = new HashMap<String, String>();
            // Unlike the order request, the payment request puts CommonExtraModel under "common".
            CommonExtraModel commonExtraModel = CommonExtraModel.getInstance();
            map.put("common", new Gson().toJson(commonExtraModel));
            ParamsUtils.setUserParams(map);
            if (payParamsModel != null && !TextUtils.isEmpty(payParamsModel.getRoleName())) {
                map.put("rolename", payParamsModel.getRoleName());
            }
            map.put("orderid", orderModel.getOrderid());
            map.put("partner_orderid", purchase.getOrderId());
            map.put("purchase_data", purchase.getOriginalJson());
            map.put("data_signature", purchase.getSignature());

            // If the consume succeeds and an order exists, the receipt goes to the server. Without
            // an order the code only logs and tells the listener it succeeded, and makes no server
            // call.
            if (result.isSuccess()) {
                if (orderModel != null) {
                    payment(purchase, map);
                } else {
                    L.e("掉单了");
                    if (payListener != null) {
                        payListener.onPay(200, context.getString(R.string.uh_success_purchase), null);
                    }
                    L.e("Purchase successful.");
                    InnotechMethod.sdklog(context, "google_pay", "掉单了，单号: " + purchase.getOrderId());
                }
            } else {
                // handle error
                if (payListener != null) {
                    payListener.onPay(400002, context.getString(R.string.uh_error_purchase), null);
                }
                L.e("Error while consuming: " + result);
                // After a failed consume the map is saved so payment(FillOrdersModel) can resend
                // it later; the listener has already received 400002.
                FillOrdersModel fillOrdersModel = new FillOrdersModel(map);
                fillOrdersModel.save();
                InnotechMethod.sdklog(context, "google_pay", "Error while consuming: " + result);
            }
        }
    };

    /**
     * 谷歌支付
     * @param payParamsModel
     */
    private void googlePay(PayParamsModel payParamsModel) {
        // Request code 10001 marks this flow when onActivityResult hands the result to
        // handleActivityResult. The last argument, "", is the developer payload.
        mHelper.launchPurchaseFlow(context, payParamsModel.getProductId(), 10001, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (mHelper == null) {
                    if (payListener != null) {
                        payListener.onPay(400002, context.getString(R.string.uh_error_purchase), null);
                    }
                    L.e("Error purchasing: mHelper is null");
                    return;
                }

                // The failure message has the IabResult appended to it.
                if (result.isFailure()) {
                    if (payListener != null) {
                        payListener.onPay(400002, context.getString(R.string.uh_error_purchase) + result, null);
                    }
                    L.e("Error purchasing: " + result);
                    InnotechMethod.sdklog(context, "google_pay", "Error purchasing: " + result);
                    return;
                }
                if (!verifyDeveloperPayload(purchase)) {
                    if (payListener != null) {
                        payListener.onPay(400002, context.getString(R.string.uh_error_purchase) + purchase, null);
                    }
                    L.e("Error purchasing. Authenticity verification failed.");
                    return;
                }

                try {
                    // Consuming triggers the payment report through mConsumeFinishedListener. If
                    // another async operation is running, the helper throws and the purchase stays
                    // owned, so the next inventory query consumes it.
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    if (payListener != null) {
                        L.e(context.getString(R.string.uh_error_purchase));
                        payListener.onPay(400002, context.getString(R.string.uh_error_purchase) + e.toString(), null);
                    }
                }
            }
        }, "");
    }

    /**
     * payment
     *
     * @param map
     */
    private void payment(final Purchase purchase, final Map<String, String> map) {
        // Sends the receipt map built in the consume callback; onError retries with the same
        // purchase and map.
        UserPaymentServiceImpl.getInstance().payment(
                new ProgressSubscriber<HttpResultModel<PayResultModel>>(
                        new SubscriberNextErrorListener<HttpResultModel<PayResultModel>>() {
                            @Override
                            public void onError() {
                                // Worked example: failures with counts 0, 1, 2 and 3 each
                                // increment the counter and retry. The fifth failure finds 4 and
                                // resets it to 0, so at most five requests are sent. The listener
                                // receives 400002 after each failed request.
                                if (paymentNumber <= 3) {
                                    paymentNumber++;
                                    payment(purchase, map);
                                } else {
                                    paymentNumber = 0;
                                }
                                if (payListener != null) {
                                    L.e(context.getString(R.string.uh_error_payment));
                                    payListener.onPay(400002, context.getString(R.string.uh_error_payment), null);
                                }
                            }

                            @Override
                            public void onNext(HttpResultModel<PayResultModel> model) {
                                if (model.code == 200) {
                                    PayResultModel payResultModel = model.data;
                                    // Google's order id is added to the server result before it
                                    // reaches the listener.
                                    payResultModel.setPartner_orderid(purchase.getOrderId());
                                    if (payListener != null) {
                                        payListener.onPay(200, context.getString(R.string.uh_success_purchase), payResultModel);
                                    }
                                    L.e("Purchase successful.");
                                } else if (model.code == 10400) {
                                    if (payListener != null) {
                                        L.e(context.getString(R.string.uh_invalidate_refresh_token));
                                        payListener.onPay(model.code, context.getString(R.string.uh_invalidate_refresh_token), null);
                                    }
                                } else {
                                    if (payListener != null) {
                                        L.e(context.getString(R.string.uh_error_payment));
                                        payListener.onPay(400002, context.getString(R.string.uh_error_payment), null);
                                    }
                                }
                            }
                        }, context), map);
    }

    /**
     * onActivityResult
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.e("GooglePay：onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Nothing to handle once onDestroy has released the helper.
        if (mHelper == null) {
            return;
        }
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd perform any handling of activity results not related to in-app billing...
            L.e("onActivityResult handled by IABUtil.");
        } else {
            L.e("onActivityResult handled by IABUtil.");
        }
    }

    /**
     * After this, pending billing callbacks take their mHelper == null branches.
     */
    public void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    public void setPayListener(IInnotechSDKPayListener listener) {
        this.payListener = listener;
    }

    /**
     * Builds the handler again if dismissProgressDialog cleared it.
     */
    private void showProgressDialog() {
        if (mProgressDialogHandler == null) {
            mProgressDialogHandler = new ProgressDialogHandler(context, new ProgressCancelListener() {
                @Override
                public void onCancelProgress() {
                }
            }, false);
        }
        if (mProgressDialogHandler != null) {
            mProgressDialogHandler.obtainMessage(ProgressDialogHandler.SHOW_PROGRESS_DIALOG).sendToTarget();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialogHandler != null) {
            mProgressDialogHandler.obtainMessage(ProgressDialogHandler.DISMISS_PROGRESS_DIALOG).sendToTarget();
            // Nulled after dismissing so the next showProgressDialog builds a new handler.
            mProgressDialogHandler = null;
        }
    }

    /**
     * Does nothing without a helper. Otherwise the inventory listener consumes at most one
     * accepted purchase, with no payment report afterwards.
     */
    public void dealInventoryAsync() {
        if (mHelper != null) {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
    }

    /**
     * Resends a receipt saved by the consume callback, using its stored order ids, purchase JSON
     * and signature together with fresh common and user params.
     */
    public void payment(final FillOrdersModel ordersModel) {
        Map<String, String> map = new HashMap<>();
        CommonExtraModel commonExtraModel = CommonExtraModel.getInstance();
        map.put("common", new Gson().toJson(commonExtraModel));
        ParamsUtils.setUserParams(map);
        if (payParamsModel != null && !TextUtils.isEmpty(payParamsModel.getRoleName())) {
            map.put("rolename", payParamsModel.getRoleName());
        }
        map.put("orderid", ordersModel.getOrderid());
        map.put("partner_orderid", ordersModel.getPartner_orderid());
        map.put("purchase_data", ordersModel.getPurchase_data());
        map.put("data_signature", ordersModel.getData_signature());

        // This path has no retry and never calls the listener; outcomes go only to the log.
        UserPaymentServiceImpl.getInstance().payment(
                new ProgressSubscriber<HttpResultModel<PayResultModel>>(
                        new SubscriberNextErrorListener<HttpResultModel<PayResultModel>>() {
                            @Override
                            public void onError() {
                                if (payListener != null) {
                                    L.e(context.getString(R.string.uh_error_payment));
                                }
                            }

                            @Override
                            public void onNext(HttpResultModel<PayResultModel> model) {
                                // Only code 200 deletes the saved record; after any other outcome
                                // it stays stored for a later resend.
                                if (model.code == 200) {
                                    ordersModel.delete();
                                    L.e("Purchase successful.");
                                } else if (model.code == 10400) {
                                    if (payListener != null) {
                                        L.e(context.getString(R.string.uh_invalidate_refresh_token));
                                    }
                                } else {
                                    if (payListener != null) {
                                        L.e(context.getString(R.string.uh_error_payment));
                                    }
                                }
                            }
                        }, context), map);
    }
}
