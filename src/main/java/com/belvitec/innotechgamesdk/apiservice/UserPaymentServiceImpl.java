package com.belvitec.innotechgamesdk.apiservice;

import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.model.HttpResultModel;
import com.belvitec.innotechgamesdk.model.ITOrderModel;
import com.belvitec.innotechgamesdk.model.PayResultModel;

import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Runs UserPaymentService requests on an io thread and delivers the answers on the main thread.
 */
public class UserPaymentServiceImpl {
    private static UserPaymentServiceImpl instance;
    private UserPaymentService service;
    private String serviceUrl;

    private UserPaymentServiceImpl() {
    }

    public static synchronized UserPaymentServiceImpl getInstance() {
        if (instance == null) {
            instance = new UserPaymentServiceImpl();
        }
        return instance;
    }

    // Rebuilt whenever SDKConfig.BASE_URL has changed since the last request.
    private synchronized UserPaymentService service() {
        if (service == null || !SDKConfig.BASE_URL.equals(serviceUrl)) {
            serviceUrl = SDKConfig.BASE_URL;
            service = new Retrofit.Builder()
                    .baseUrl(serviceUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(UserPaymentService.class);
        }
        return service;
    }

    private <T> void toSubscribe(Observable<T> observable, Subscriber<T> subscriber) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void order(Subscriber<HttpResultModel<ITOrderModel>> subscriber, Map<String, String> params) {
        toSubscribe(service().order(params), subscriber);
    }

    public void payment(Subscriber<HttpResultModel<PayResultModel>> subscriber, Map<String, String> params) {
        toSubscribe(service().payment(params), subscriber);
    }

    public void express(Subscriber<HttpResultModel> subscriber, Map<String, String> params) {
        toSubscribe(service().express(params), subscriber);
    }
}
