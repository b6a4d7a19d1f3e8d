/*
 * Declares Retrofit endpoints that post a form-encoded parameter map to the order, payment and
 * express paths and return an RxJava Observable of the server's code, message and data envelope.
 */
package com.belvitec.innotechgamesdk.apiservice;

import com.belvitec.innotechgamesdk.model.HttpResultModel;
import com.belvitec.innotechgamesdk.model.ITOrderModel;
import com.belvitec.innotechgamesdk.model.PayResultModel;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

/**
 * Order and payment requests to the game server, relative to SDKConfig.BASE_URL.
 */
public interface UserPaymentService {

    /**
     * The tests post uid, token, order_product_id, order_amount, order_currency and pay_type here;
     * data carries orderid and pay_url.
     */
    @FormUrlEncoded
    @POST("order")
    Observable<HttpResultModel<ITOrderModel>> order(@FieldMap Map<String, String> params);

    /**
     * Each entry of params becomes one form field.
     */
    @FormUrlEncoded
    @POST("payment")
    Observable<HttpResultModel<PayResultModel>> payment(@FieldMap Map<String, String> params);

    /**
     * The raw HttpResultModel gives data no declared type.
     */
    @FormUrlEncoded
    @POST("express")
    Observable<HttpResultModel> express(@FieldMap Map<String, String> params);
}
