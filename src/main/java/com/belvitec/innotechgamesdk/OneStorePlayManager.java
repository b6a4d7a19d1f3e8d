/*
 * Drives ONE store in-app billing for the SDK through one PurchaseClient held in static fields,
 * and reports each purchase to the game backend over HTTP. initOneStore builds the client once,
 * connects it, checks billing support and consumes each purchase the store still lists as
 * unconsumed. A purchase goes from getProduct to getLTOrderID, which asks the backend for an order
 * id and starts the purchase flow with that id as developer payload. The game must pass the
 * store's activity result to onActivityResult, which saves the purchase id and payload in
 * preferences and consumes the item. After a consume, uploadServer reports the purchase; when the
 * returned data cannot be parsed, consumePurchase first asks the backend to consume by the saved
 * purchase id.
 */
package com.belvitec.innotechgamesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.listeners.OnCreatePayListener;
import com.belvitec.innotechgamesdk.listeners.onOneStoreSupportListener;
import com.belvitec.innotechgamesdk.model.CommonOrderModel;
import com.belvitec.innotechgamesdk.model.NewIapResult;
import com.belvitec.innotechgamesdk.model.PayParamsModel;
import com.belvitec.innotechgamesdk.model.PayResultModel;
import com.belvitec.innotechgamesdk.util.AppsFlyerUtil;
import com.belvitec.innotechgamesdk.util.L;
import com.belvitec.innotechgamesdk.util.ParamsUtils;
import com.belvitec.innotechgamesdk.util.PreferencesUtils;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller in the process shares one client, one init flag, one
 * pending-purchase flag and one pay model.
 */
public class OneStorePlayManager {

        private static final String TAG = OneStorePlayManager.class.getSimpleName();
        /**
         * Built by init and cleared by release; initOneStore, launchPurchase,
         * checkBillingSupportedAndLoadPurchases and consumeItem check it for null before use.
         */
        private static PurchaseClient mPurchaseClient;
        /**
         * The same version is passed to every billing call here: support check, purchase query,
         * purchase flow and consume.
         */
        private static final int IAP_API_VERSION = 5;
        /**
         * A preferences key, not a product id: it holds the id of the purchase taken from
         * onActivityResult until that purchase is consumed and reported.
         */
        private static final String PURCHASE_ID = "test_pay_11";
        /**
         * A preferences key holding that purchase's developer payload, which is the backend order
         * id set in getLTOrderID.
         */
        private static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
        /**
         * Stops initOneStore from building a second client; release resets it.
         */
        private static boolean mIsInit = false;
        /**
         * True from a successful backend order until the purchase flow fails or consumption ends.
         * getProduct ignores new purchases while it is set, and consumeItem uploads the consumed
         * purchase's own data only while it is set.
         */
        private static boolean mISConsume = false;
        /**
         * verify and generatePublicKey use these two names to check purchase signatures against
         * the ONE store key.
         */
        private static final String SIGNATURE_ALGORITHM = "SHA512withRSA";
        private static final String KEY_FACTORY_ALGORITHM = "RSA";
        /**
         * Kept so getProduct can rebuild the client and verifyPurchase can check signatures.
         */
        private static String mPublicKey;//公钥
        // stands in for a game that gave initOneStore no listener
        private static final onOneStoreSupportListener NO_LISTENER = new onOneStoreSupportListener() {
            // Ignores every result, so callbacks can report to it without null checks.
            @Override
            public void onOneStoreSupportListener(NewIapResult result) {
            }
        };


        /**
         * Builds the client with the public key; it is not connected until initOneStore calls
         * connect.
         */
        private static void init(Context context, String publicKey) {
            mPurchaseClient = new PurchaseClient(context, publicKey);
            mPublicKey = publicKey;
        }

        /**
         * 初始化ONEStore并连接支付服务
         */
        public static void initOneStore(final Activity context, String publicKey, final String productType, final onOneStoreSupportListener mListener) {
            // The client is built only on the first call after start-up or release; later calls
            // reconnect the existing one.
            if (!mIsInit) {
                init(context, publicKey);
                mIsInit = true;
            }
            if (mPurchaseClient == null) {
                return;
            }

            // Setup continues only from onConnected: billing support and pending purchases are
            // checked after the connection exists.
            mPurchaseClient.connect(new PurchaseClient.ServiceConnectionListener() {
                @Override
                public void onConnected() {

                    if (mListener != null) {
                        mListener.onOneStoreSupportListener(NewIapResult.IAP_CLIENT_COLLECT_SUCCESS);
                    }
                    // NO_LISTENER stands in for a missing listener because the billing-check and
                    // consume callbacks call the listener without null checks.
                    OneStorePlayManager.checkBillingSupportedAndLoadPurchases(context, productType, mListener != null ? mListener : NO_LISTENER);
                }

                @Override
                public void onDisconnected() {
                    // The toast and the callback both happen only when a listener was given.
                    if (mListener != null) {
                        Toast.makeText(context, NewIapResult.IAP_CLIENT_COLLECT_FAILED.getDescription(), Toast.LENGTH_LONG).show();
                        mListener.onOneStoreSupportListener(NewIapResult.IAP_CLIENT_COLLECT_FAILED);
                    }
                }

                @Override
                public void onErrorNeedUpdateException() {
                    if (mListener != null) {
                        Toast.makeText(context, NewIapResult.RESULT_NEED_UPDATE.getDescription(), Toast.LENGTH_LONG).show();
                        mListener.onOneStoreSupportListener(NewIapResult.RESULT_NEED_UPDATE);
                        // Opens the store's update or install screen; like the toast, this happens
                        // only when a listener was given.
                        PurchaseClient.launchUpdateOrInstallFlow(context);
                    }
                }
            });
        }

        /**
         * context must be an Activity, since the query and update paths cast it. When billing is
         * supported this reports RESULT_OK, queries purchases of productType and passes each to
         * consumeItem with no pay listener, so a purchase left over from an earlier session is
         * consumed here.
         */
        private static void checkBillingSupportedAndLoadPurchases(final Context context, final String productType, final onOneStoreSupportListener mListener) {
            if (mPurchaseClient == null) {
                if (mListener != null) {
                    mListener.onOneStoreSupportListener(NewIapResult.IAP_CLIENT_FAILED);
                }
            } else {
                mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, new PurchaseClient.BillingSupportedListener() {
                    @Override
                    public void onSuccess() {
                        // RESULT_OK is sent before the purchase query runs, so the game can
                        // receive it and then a failure from that query.
                        mListener.onOneStoreSupportListener(NewIapResult.RESULT_OK);
                        Log.e(TAG, "isBillingSupportedAsync : RESULT_BILLING_OK");
                            /// 상품 종류(인앱, 정기과금 등)에 관계없이 API 버전은 동일합니다.
                        mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, new PurchaseClient.QueryPurchaseListener() {
                            @Override
                            public void onSuccess(List<PurchaseData> purchaseDataList, String purchaseProductType) {
                                Log.e(TAG, "queryPurchasesAsync onSuccess, " + purchaseDataList.toString());

                                /// 소비되지 않은 구매 내역을 소비 처리합니다.

                                for (PurchaseData data : purchaseDataList) {
                                    // With a null pay listener, uploadServer sends no pay
                                    // callback. consumeItem uploads only if preferences still hold
                                    // a saved purchase or a purchase is in progress.
                                    consumeItem((Activity) context, data, mListener,null);
                                }

                            }

                            @Override
                            public void onError(IapResult result) {
                                // Any query error is reported as a connection failure; the
                                // IapResult detail is not passed on.
                                mListener.onOneStoreSupportListener(NewIapResult.IAP_CLIENT_COLLECT_FAILED);
                            }

                            @Override
                            public void onErrorRemoteException() {
                                mListener.onOneStoreSupportListener(NewIapResult.RESULT_ERROR);
                            }

                            @Override
                            public void onErrorSecurityException() {
                                mListener.onOneStoreSupportListener(NewIapResult.RESULT_SECURITY_ERROR);
                            }

                            @Override
                            public void onErrorNeedUpdateException() {
                                mListener.onOneStoreSupportListener(NewIapResult.RESULT_NEED_UPDATE);
                                PurchaseClient.launchUpdateOrInstallFlow((Activity) context);
                            }
                        });
                    }

                    @Override
                    public void onError(IapResult result) {
                        // The support check itself failed; after any of these error callbacks no
                        // purchase query runs.
                        Toast.makeText(context, NewIapResult.IAP_CLIENT_COLLECT_FAILED.getDescription(), Toast.LENGTH_LONG).show();
                        mListener.onOneStoreSupportListener(NewIapResult.IAP_CLIENT_COLLECT_FAILED);
                    }

                    @Override
                    public void onErrorRemoteException() {
                        // A remote exception here is reported as a security error, while the query
                        // path reports it as RESULT_ERROR.
                        mListener.onOneStoreSupportListener(NewIapResult.RESULT_SECURITY_ERROR);
                        Toast.makeText(context, NewIapResult.RESULT_SECURITY_ERROR.getDescription(), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onErrorSecurityException() {
                        Toast.makeText(context, NewIapResult.RESULT_SECURITY_ERROR.getDescription(), Toast.LENGTH_LONG).show();
                        mListener.onOneStoreSupportListener(NewIapResult.RESULT_SECURITY_ERROR);
                    }

                    @Override
                    public void onErrorNeedUpdateException() {
                        mListener.onOneStoreSupportListener(NewIapResult.RESULT_NEED_UPDATE);
                        Toast.makeText(context, NewIapResult.RESULT_NEED_UPDATE.getDescription(), Toast.LENGTH_LONG).show();
                        PurchaseClient.launchUpdateOrInstallFlow((Activity) context);
                    }
                });
            }
        }

    //MD5摘要，返回32位小写十六进制字符串
    public static String md5Decode32(String content) {
        // Returns the 16-byte MD5 digest of the UTF-8 bytes as hex. Java requires every platform
        // to support MD5 and UTF-8, so the checked exceptions are rethrown unchecked rather than
        // declared. A null content throws from getBytes.
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Integer.toHexString drops leading zeros, so a byte below 0x10 gets a 0 first: 0x0A
            // becomes 0a. Masking with 0xFF turns byte -1 into 255, giving ff rather than the
            // sign-extended ffffffff.
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * 商品消耗核销
     */
    private static void consumeItem(final Activity context, final PurchaseData purchaseData,onOneStoreSupportListener mListener,OnCreatePayListener payListener) {
        // Consumes one purchase and then starts the backend report. Without a client it reports
        // RESULT_NEED_UPDATE, shows a toast and stops without clearing mISConsume.
        if (mPurchaseClient == null) {
            mListener.onOneStoreSupportListener(NewIapResult.RESULT_NEED_UPDATE);
            Log.e(TAG, "PurchaseClient is not initialized");
            Toast.makeText(context, "PurchaseClient is not initialized", Toast.LENGTH_LONG).show();
            return;
        }
        /// 자동 핸들링 상품은 구매완료 후 반드시 소비(consume)처리를 해주세요.

        mPurchaseClient.consumeAsync(IAP_API_VERSION, purchaseData, new PurchaseClient.ConsumeListener() {
            @Override
            public void onSuccess(PurchaseData purchaseData) {
                Log.e(TAG, "consumeAsync===success");
                mListener.onOneStoreSupportListener(NewIapResult.RESULT_OK);
                // Saved preferences take priority over the consumed purchase's own fields, since
                // they hold the purchase from onActivityResult. Without them, the purchase data is
                // uploaded only while mISConsume is set. A purchase consumed during initOneStore
                // with no purchase in progress is therefore not reported.
                if(!TextUtils.isEmpty(PreferencesUtils.getString(context,PURCHASE_ID)) && !TextUtils.isEmpty(PreferencesUtils.getString(context,DEVELOPER_PAYLOAD))){
                    uploadServer(context,PreferencesUtils.getString(context,PURCHASE_ID),PreferencesUtils.getString(context,DEVELOPER_PAYLOAD),payListener);
                }else {
                    if(mISConsume)
                uploadServer(context,purchaseData.getPurchaseId(),purchaseData.getDeveloperPayload(),payListener);
                }

                // The pending purchase ends here, and the flag and both saved keys are cleared.
                // uploadServer already received the values as arguments, so clearing the keys does
                // not change what it sends.
                mISConsume = false;
                if(!TextUtils.isEmpty(PreferencesUtils.getString(context,PURCHASE_ID))){
                    PreferencesUtils.remove(context, PURCHASE_ID);
                }
                if(!TextUtils.isEmpty(PreferencesUtils.getString(context,DEVELOPER_PAYLOAD))){
                    PreferencesUtils.remove(context, DEVELOPER_PAYLOAD);
                }

            }

            @Override
            public void onError(IapResult result) {
                /// 소비 처리 중 오류가 발생했습니다.
                mListener.onOneStoreSupportListener(NewIapResult.RESULT_ERROR);
                Log.e(TAG, "consumeAsync onError,  消费错误" + result.toString());
                // Each of the four consume error callbacks clears the flag so a new purchase can
                // start. The saved preference keys are left in place.
                mISConsume = false;
                Toast.makeText(context, NewIapResult.RESULT_ERROR.getDescription(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onErrorRemoteException() {
                /// 서비스 연결 실패.
                mListener.onOneStoreSupportListener(NewIapResult.IAP_CLIENT_COLLECT_FAILED);
                Log.e(TAG, "consumeAsync onError,  消费连接失败");
                mISConsume = false;
                Toast.makeText(context, NewIapResult.IAP_CLIENT_COLLECT_FAILED.getDescription(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onErrorSecurityException() {
                /// 보안 오류가 발생하였습니다.
                mListener.onOneStoreSupportListener(NewIapResult.RESULT_ERROR);
                Log.e(TAG, "consumeAsync onError,  消费应用状态异常下请求支付");
                mISConsume = false;
                Toast.makeText(context, NewIapResult.RESULT_ERROR.getDescription(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onErrorNeedUpdateException() {
            	/// 클라이언트 업데이트가 필요합니다.
                mListener.onOneStoreSupportListener(NewIapResult.RESULT_NEED_UPDATE);
                Log.e(TAG, "consumeAsync onError,  消费产品需要更新");
                mISConsume = false;
                Toast.makeText(context, NewIapResult.RESULT_NEED_UPDATE.getDescription(), Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * One Store Pay응답
     * @param context
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void  onActivityResult(final Context context, int requestCode, int resultCode, Intent data, int tRequestCode, final onOneStoreSupportListener mListener, OnCreatePayListener payListener) {
        // Only a result whose request code equals tRequestCode is handled, so the game must pass
        // the selfRequestCode it gave getProduct. -1 is Activity.RESULT_OK; any other result code
        // just ends the pending purchase.
        if (requestCode == tRequestCode) {
            if (resultCode == -1) {
                // mPurchaseClient is used here without a null check, so initOneStore must have run
                // first.
                if (mPurchaseClient.handlePurchaseData(data)) {
                    //결제 데이터 파싱
                    String signature = data.getStringExtra("purchaseSignature");
                    // The purchase JSON is parsed here directly with Gson into PurchaseData; the
                    // signature read above goes only into the log.
                    String purchaseData = data.getStringExtra("purchaseData");
                    Gson gson = new Gson();
                    PurchaseData data1 = gson.fromJson(purchaseData, PurchaseData.class);

                    if (data1 != null) {
                        // Saved before consuming so the purchase id and order id remain in
                        // preferences for consumeItem or consumePurchase to report, even if this
                        // consume does not finish.
                        PreferencesUtils.putString(context, PURCHASE_ID, data1.getPurchaseId());
                        PreferencesUtils.putString(context, DEVELOPER_PAYLOAD, data1.getDeveloperPayload());
                        L.e("onActivityResult handlePurchaseData true " + PreferencesUtils.getString(context, PURCHASE_ID) + PreferencesUtils.getString(context, DEVELOPER_PAYLOAD));
                        OneStorePlayManager.consumeItem((Activity) context, data1, mListener,payListener);
                        Log.e(TAG, "onActivityResult handlePurchaseData true " + data1.toString() + "===" + signature);
                    } else {
                        // The purchase data is missing or unparsable. If a purchase was saved
                        // earlier, the backend consumes it by id through consumePurchase; with
                        // nothing saved, only an error toast is shown.
                        mISConsume = false;
                        L.e("onActivityResult handl ePurchaseData true " + PreferencesUtils.getString(context, PURCHASE_ID) + PreferencesUtils.getString(context, DEVELOPER_PAYLOAD));
                        if (!TextUtils.isEmpty(PreferencesUtils.getString(context, PURCHASE_ID)) && !TextUtils.isEmpty(PreferencesUtils.getString(context, DEVELOPER_PAYLOAD))) {
                            String message = "onActivityResult handlePurchaseData true " + PreferencesUtils.getString(context, PURCHASE_ID) + PreferencesUtils.getString(context, DEVELOPER_PAYLOAD);
                            consumePurchase(context,PreferencesUtils.getString(context, PURCHASE_ID),payListener);

                        } else {
                            Toast.makeText(context, NewIapResult.RESULT_ERROR.getDescription(), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Log.e(TAG, "onActivityResult handlePurchaseData false ");
                    mISConsume = false;
                }
            } else {
                mISConsume = false;
            }
        }
    }

    /**
     * Starts empty and is replaced on each getProduct. uploadServer reads the latest one, so a
     * purchase recovered at start-up is sent with whatever model is current.
     */
    private static PayParamsModel payModel = new PayParamsModel();
    /**
     * Entry point for a purchase, ignored while another is in progress. Before initOneStore has
     * run, this call only builds the client and starts no purchase. The model is kept in payModel
     * because uploadServer reads product id, role name and cp order id from it after the purchase.
     */
    public static void getProduct(Activity mContext, final int selfRequestCode, PayParamsModel model,  onOneStoreSupportListener mListener, OnCreatePayListener payListener){
        if(mISConsume)
            return;
        payModel = model;
        if (!mIsInit) {
            OneStorePlayManager.init(mContext, mPublicKey);
        } else {
            OneStorePlayManager.getLTOrderID(mContext, selfRequestCode,model,mListener,payListener);
        }
    }

    /**
     * Opens ONE store's purchase screen for productId with the backend order id as developer
     * payload. The id comes back in the purchase data and is later sent as orderid. Returns
     * silently when there is no client.
     */
    private static void launchPurchase(final Activity context, int selfRequestCode, String productId, String productDesc, PayParamsModel payModel, String productType, String cp_orderid, final onOneStoreSupportListener mListener) {
        if (mPurchaseClient == null) {
            return;
        }
        final String devPayLoad = cp_orderid;
        mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, context, selfRequestCode, productId, productDesc, productType, devPayLoad, "", false, new PurchaseClient.PurchaseFlowListener() {
            @Override
            public void onSuccess(PurchaseData purchaseData) {
                // Success is only logged here; the purchase is processed when the game forwards
                // the activity result to onActivityResult.
                Log.e(TAG, "launchPurchaseFlowAsy======= " + purchaseData.getDeveloperPayload() + "====" + devPayLoad);
            }

            @Override
            public void onError(IapResult result) {
                Log.e(TAG, "launchPurchaseFlowAsync onError, " + result.toString());
                // Every failure callback of the flow clears mISConsume, so getProduct accepts a
                // new purchase.
                mISConsume = false;
                mListener.onOneStoreSupportListener(NewIapResult.IAP_CLIENT_FAILED);
            }

            @Override
            public void onErrorRemoteException() {
                Log.e(TAG, "launchPurchaseFlowAsync onError=====onErrorRemoteException");
            	mListener.onOneStoreSupportListener(NewIapResult.RESULT_ERROR);
                Toast.makeText(context, "구매에 실패했습니다. (정의되지 않은 기타 오류가 발생했습니다)", Toast.LENGTH_LONG).show();
                mISConsume = false;
            }

            @Override
            public void onErrorSecurityException() {
                Log.e(TAG, "launchPurchaseFlowAsync onError=====onErrorSecurityException");
                mListener.onOneStoreSupportListener(NewIapResult.RESULT_SECURITY_ERROR);
                mISConsume = false;
            }

            @Override
            public void onErrorNeedUpdateException() {
                Log.e(TAG, "launchPurchaseFlowAsync onError=====onErrorNeedUpdateException");
                mListener.onOneStoreSupportListener(NewIapResult.RESULT_NEED_UPDATE);
                PurchaseClient.launchUpdateOrInstallFlow(context);
                mISConsume = false;
            }
        });
    }

    /**
     * Runs the backend order request on a new thread, since OkHttp's execute blocks. The form
     * holds the shared common JSON, the user params from ParamsUtils and the order fields from
     * payModel. Role name and cp order id are sent only when non-empty.
     */
    private static void getLTOrderID(final Activity context, final int selfRequestCode,  final PayParamsModel payModel,final onOneStoreSupportListener mListener, OnCreatePayListener payListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                Map<String, String> map = new HashMap<String, String>();
                map.put("common", new Gson().toJson(CommonOrderModel.getInstance()));
                ParamsUtils.setUserParams(map);
                if (!TextUtils.isEmpty(payModel.getRoleName())) {
                    map.put("rolename", payModel.getRoleName());
                }
                map.put("product_unit", payModel.getProductUnit()+"");
                map.put("product_count",payModel.getProductCount()+"");
                map.put("order_amount", payModel.getAmount()+"");
                map.put("order_currency", payModel.getCurrency());
                map.put("pay_type", "6");
                map.put("order_type", "1");
                map.put("order_product_id", payModel.getProductId());
                map.put("order_title", payModel.getProductDesc());
                map.put("order_goods", "");
                if(!TextUtils.isEmpty(payModel.getCp_orderid())){
                map.put("cp_orderid", payModel.getCp_orderid());
                }
                FormBody.Builder formbody = new FormBody.Builder();
                for (Map.Entry<String, String> s : map.entrySet()) {
                    formbody.add(s.getKey(), s.getValue());
                }
                FormBody requestBody_post = formbody.build();
                // The endpoint is BASE_URL with order appended directly, so BASE_URL is expected
                // to end with a path separator.
                String url = new StringBuffer().append(SDKConfig.BASE_URL).append("order").toString();
                Request build = new Request.Builder()
                        .url(url)
                        .post(requestBody_post)
                        .build();
                Log.e(TAG, build.toString());

                try {
                    // execute runs synchronously on this worker thread. A network failure goes to
                    // the IOException handler, which reports order creation failure to the pay
                    // listener if there is one.
                    String result = client.newCall(build).execute().body().string();
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        // Only code 200 counts as a created order, and data.orderid becomes the
                        // developer payload. mISConsume is set before the flow starts, so a second
                        // getProduct is ignored meanwhile.
                        if (jsonObject.getInt("code") == 200) {
                            // Looper.prepare gives this worker thread a message queue, which a
                            // Toast or any Handler created during the call needs off the main
                            // thread; Looper.loop then runs that queue.
                            Looper.prepare();
                            mISConsume = true;
                            launchPurchase(context, selfRequestCode,payModel.getProductId(),payModel.getProductDesc(),payModel,"Managed Product",jsonObject.getJSONObject("data").getString("orderid"),mListener);
                            Looper.loop();
                        } else {
                            Looper.prepare();
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            Looper.loop();
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON, or that lacks code or data.orderid, is
                        // reported as an order creation failure.
                        e.printStackTrace();
                        if (payListener != null) {
                            payListener.onCreateOrderFailed(context.getString(R.string.uh_error_create_order));
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    if (payListener != null) {
                        payListener.onCreateOrderFailed(context.getString(R.string.uh_error_create_order));
                    }
                }

            }
        }).start();
    }

    /**
     * Asks the backend to consume a purchase by its ONE store purchase id. This is called only
     * from onActivityResult, when the returned purchase data cannot be parsed.
     */
    private static void consumePurchase(final Context context,final String purchase_id,final OnCreatePayListener payListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                Map<String, String> map = new HashMap<String, String>();
                map.put("common", new Gson().toJson(CommonOrderModel.getInstance()));
                map.put("purchase_id",purchase_id);
                // The sign is the MD5 hex of purchase id, game id and server id joined with
                // nothing between them: purchase id 123, game id 7 and server id 2 give MD5 of
                // 12372.
                map.put("sign",md5Decode32(purchase_id + CommonOrderModel.getInstance().getGameid() + CommonOrderModel.getInstance().getServerid()));
                ParamsUtils.setUserParams(map);
                FormBody.Builder formbody = new FormBody.Builder();
                for (Map.Entry<String, String> s : map.entrySet()) {
                    formbody.add(s.getKey(), s.getValue());
                }
                FormBody requestBody_post = formbody.build();
                String url = new StringBuffer().append(SDKConfig.BASE_URL).append("one-store/consume-purchase").toString();
                Request build = new Request.Builder()
                        .url(url)
                        .post(requestBody_post)
                        .build();

                try {
                    String result = client.newCall(build).execute().body().string();
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        // Codes 0 and 200 both mean success; the saved purchase and order ids are
                        // then uploaded and cleared. uploadServer's arguments are read before its
                        // thread starts, so the removal below cannot empty them.
                        if(jsonObject.getInt("code") == 0 || jsonObject.getInt("code") == 200){
                            //回传服务器
                            uploadServer(context,PreferencesUtils.getString(context, PURCHASE_ID),PreferencesUtils.getString(context, DEVELOPER_PAYLOAD),payListener);
                            if(!TextUtils.isEmpty(PreferencesUtils.getString(context,PURCHASE_ID))){
                                PreferencesUtils.remove(context, PURCHASE_ID);
                            }
                            if(!TextUtils.isEmpty(PreferencesUtils.getString(context,DEVELOPER_PAYLOAD))){
                                PreferencesUtils.remove(context, DEVELOPER_PAYLOAD);
                            }
                        }else {
                            // Any other code shows the backend message as a toast, and the saved
                            // keys are kept.
                            Looper.prepare();
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            Looper.loop();
                            Log.e(TAG,jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    e.printStackTrace();

                }

            }
        }).start();
    }

    /**
     * Reports a consumed purchase to the backend on a new thread. It sends the purchase id, the
     * order id taken from the developer payload, and the product id, role name and cp order id
     * from payModel. On a success code it records the sale with AppsFlyer and passes the parsed
     * result to the pay listener.
     */
    private static void uploadServer(final Context context, final String purchase_id, final String devPayLoad, final OnCreatePayListener payListener){
        new Thread(new Runnable() {
            @Override
            public void run() {

                OkHttpClient client = new OkHttpClient();
                StringBuffer URL = new StringBuffer().append(SDKConfig.BASE_URL);
                Map<String, String> map = new HashMap<String, String>();
                map.put("common", new Gson().toJson(CommonOrderModel.getInstance()));
                ParamsUtils.setUserParams(map);
                if (!TextUtils.isEmpty(payModel.getRoleName())) {
                    map.put("rolename", payModel.getRoleName());
                }
                map.put("purchase_id", purchase_id);
                map.put("orderid",devPayLoad);
                if(!TextUtils.isEmpty(payModel.getCp_orderid())){
                map.put("cp_orderid", payModel.getCp_orderid());
                }
                map.put("product_id", payModel.getProductId());
                // The sign is the MD5 hex of purchase id, game id and product id joined directly:
                // purchase id 123, game id 7 and product gem give MD5 of 1237gem.
                map.put("sign",md5Decode32(purchase_id + CommonOrderModel.getInstance().getGameid() + payModel.getProductId()));
                FormBody.Builder formbody = new FormBody.Builder();
                for (Map.Entry<String, String> s : map.entrySet()) {
                    // a purchase recovered after a restart has no product id in the empty pay model
                    if (s.getValue() != null) {
                        formbody.add(s.getKey(), s.getValue());
                    }
                }
                FormBody requestBody_post = formbody.build();
                Request build = new Request.Builder()
                        .url(URL.append("one-store/purchase-product-details").toString())
                        .post(requestBody_post)
                        .build();
                try {

                    String result = client.newCall(build).execute().body().string();
                    JSONObject jsonObject = null;
                    try {
                        Gson gsonj = new Gson();
                        jsonObject = new JSONObject(result);
                        // Codes 0 and 200 count as success. The data object becomes a
                        // PayResultModel; its amount goes to AppsFlyer, and a firstpay of 1 also
                        // logs a first purchase.
                        if(jsonObject.getInt("code") == 0 || jsonObject.getInt("code") == 200){
                            PayResultModel payResultModel = gsonj.fromJson(jsonObject.getJSONObject("data").toString(), PayResultModel.class);

                            AppsFlyerUtil.pay(context, payModel.getProductId(), payResultModel.getAmount());
                            if (payResultModel.getFirstpay() == 1){
                                AppsFlyerUtil.firstPay(context);
                            }

                            // 恢复未消耗订单时没有支付回调
                            if (payListener != null) {
                                payListener.onCreatePaySuccess(jsonObject.getInt("code"), jsonObject.getString("message"),payResultModel);
                            }
                        }else {
                            // Any other code still calls onCreatePaySuccess, passing the backend
                            // code, the message and a null model, so listeners must check the
                            // code.
                            if (payListener != null) {
                                payListener.onCreatePaySuccess(jsonObject.getInt("code"), jsonObject.getString("message"),null);
                            }
                        }
                    } catch (JSONException e) {

                    }
                    L.e(result);

                } catch (IOException e) {
                    e.printStackTrace();

                }
            }
        }).start();
    }

    /**
     * 해제
     */
    public static void release() {
        // Clears both flags and ends the client, so the next initOneStore builds a new client with
        // the key it is given.
        mISConsume = false;
        mIsInit = false;
        if (mPurchaseClient != null) {
            mPurchaseClient.terminate();
            mPurchaseClient = null;
        }
    }

        /**
         * 공개키로 결제 서명 데이터 검증
         *
         * @param signedData 서명 된 결제 데이터
         * @param signature 결제 서명
         * @return 검증 성공 시 true, 데이터가 비어 있거나 검증 실패 시 false
         */
        private static boolean verifyPurchase(String signedData, String signature) {
            // Empty data or an empty signature returns false before the key is read. A stored key
            // that is not valid Base64 X.509 makes generatePublicKey throw instead of returning
            // false.
            if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
                return false;
            }
            PublicKey key = generatePublicKey(mPublicKey);
            return verify(key, signedData, signature);
        }

        /**
         * Base64 공개키 문자열에서 공개키를 생성한다.
         * {@link InvalidKeySpecException}은 {@link IllegalArgumentException}으로 전환된다.
         *
         * @param encodedPublicKey Base64 공개 키
         * @return 공개키
         */
        private static PublicKey generatePublicKey(String encodedPublicKey) {
            // The key text must be Base64 of an X.509 SubjectPublicKeyInfo encoding of an RSA key,
            // the form X509EncodedKeySpec reads.
            final byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            try {
                KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
                return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
            } catch (NoSuchAlgorithmException e) {
                throw new SecurityException(KEY_FACTORY_ALGORITHM + " not available", e);
            } catch (InvalidKeySpecException e) {
                Log.e(TAG, "Invalid key specification.");
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * 서명 검사 기능.
         *
         * @param key 공개키
         * @param signedData 서명 된 원 데이터
         * @param signature 서명
         * @return 검증 성공 시 true, 실패 시 false
         */
        private static boolean verify(PublicKey key, String signedData, String signature) {
            // Checks an SHA512withRSA signature over signedData's bytes in the platform default
            // charset, which is UTF-8 on Android, after Base64-decoding the signature. Each caught
            // exception is logged and becomes false, including IllegalArgumentException from
            // malformed Base64.
            try {
                final Signature sha512SignatureTest = Signature.getInstance(SIGNATURE_ALGORITHM);
                sha512SignatureTest.initVerify(key);
                sha512SignatureTest.update(signedData.getBytes());
                if (!sha512SignatureTest.verify(Base64.decode(signature, Base64.DEFAULT))) {
                    Log.e(TAG, "Signature verification failed.");
                    return false;
                }
                return true;
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "NoSuchAlgorithmException.");
            } catch (InvalidKeyException e) {
                Log.e(TAG, "Invalid key specification.");
            } catch (SignatureException e) {
                Log.e(TAG, "SignatureTest exception.");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Base64 decoding failed.");
            }
            return false;
        }

}
