/*
 * Process-wide singleton that turns each UserLoginService call into a running request. Every
 * public method gets the proxy from service(), which rebuilds it when SDKConfig.BASE_URL differs
 * from the URL it was built with, and passes the Observable to toSubscribe. create and toSubscribe
 * are package-private helpers shared with UserPaymentServiceImpl, so both clients use the same
 * Gson conversion and threading. The HTTP call runs on an rx io thread, and results and errors
 * reach the caller's Subscriber on the Android main thread.
 */
package com.belvitec.innotechgamesdk.apiservice;

import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.model.BannerModel;
import com.belvitec.innotechgamesdk.model.BindModel;
import com.belvitec.innotechgamesdk.model.BoardModel;
import com.belvitec.innotechgamesdk.model.HttpResultModel;
import com.belvitec.innotechgamesdk.model.ServerInfoModel;
import com.belvitec.innotechgamesdk.model.UserModel;

import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Runs UserLoginService requests on an io thread and delivers the answers on the main thread.
 */
public class UserLoginServiceImpl {
    private static UserLoginServiceImpl instance;
    /**
     * Cached proxy together with the base URL it was built for; only the synchronized service()
     * reads or writes them.
     */
    private UserLoginService service;
    private String serviceUrl;

    private UserLoginServiceImpl() {
    }

    /**
     * synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized UserLoginServiceImpl getInstance() {
        if (instance == null) {
            instance = new UserLoginServiceImpl();
        }
        return instance;
    }

    // Rebuilt whenever SDKConfig.BASE_URL has changed since the last request.
    private synchronized UserLoginService service() {
        // equals is called on BASE_URL, so a null BASE_URL throws NullPointerException. Switching
        // from URL A to B rebuilds the proxy for B on the next request, and switching back to A
        // builds a new one again rather than reusing the old.
        if (service == null || !SDKConfig.BASE_URL.equals(serviceUrl)) {
            serviceUrl = SDKConfig.BASE_URL;
            service = create(serviceUrl, UserLoginService.class);
        }
        return service;
    }

    static <S> S create(String baseUrl, Class<S> serviceClass) {
        // Builds a new Retrofit each time, with a default OkHttp client, Gson for bodies and the
        // RxJava 1 adapter that lets interface methods return Observable. Retrofit throws
        // IllegalArgumentException for an invalid base URL or one whose path does not end in a
        // slash.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(serviceClass);
    }

    static <T> void toSubscribe(Observable<T> observable, Subscriber<T> subscriber) {
        // subscribeOn(Schedulers.io()) keeps the HTTP call off the caller's thread, and
        // observeOn(mainThread()) queues onNext, onError and onCompleted on the main looper, so
        // the subscriber may touch views. Subscribing starts the request, and the returned
        // Subscription is dropped, so stopping it goes through the subscriber's own unsubscribe.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void login(Subscriber<HttpResultModel<UserModel>> subscriber, Map<String, String> params) {
        // The map becomes the body of POST login. On success subscriber.onNext gets the decoded
        // HttpResultModel<UserModel>; a network failure or non-2xx status arrives as onError.
        toSubscribe(service().login(params), subscriber);
    }

    public void reg(Subscriber<HttpResultModel<UserModel>> subscriber, Map<String, String> params) {
        toSubscribe(service().reg(params), subscriber);
    }

    public void changepass(Subscriber<HttpResultModel<UserModel>> subscriber, Map<String, String> params) {
        toSubscribe(service().changepass(params), subscriber);
    }

    public void init(Subscriber<HttpResultModel<UserModel>> subscriber, Map<String, String> params) {
        toSubscribe(service().init(params), subscriber);
    }

    public void heart(Subscriber<HttpResultModel<UserModel>> subscriber, Map<String, String> params) {
        toSubscribe(service().heart(params), subscriber);
    }

    public void rolename(Subscriber<HttpResultModel<ServerInfoModel>> subscriber, Map<String, String> params) {
        toSubscribe(service().rolename(params), subscriber);
    }

    public void level(Subscriber<HttpResultModel> subscriber, Map<String, String> params) {
        toSubscribe(service().level(params), subscriber);
    }

    public void queryBind(Subscriber<HttpResultModel<BindModel>> subscriber, Map<String, String> params) {
        toSubscribe(service().queryBind(params), subscriber);
    }

    public void appstart(Subscriber<HttpResultModel> subscriber, Map<String, String> params) {
        toSubscribe(service().appstart(params), subscriber);
    }

    public void bindGoogle(Subscriber<HttpResultModel> subscriber, Map<String, String> params) {
        toSubscribe(service().bindGoogle(params), subscriber);
    }

    public void bindFacebook(Subscriber<HttpResultModel> subscriber, Map<String, String> params) {
        toSubscribe(service().bindFacebook(params), subscriber);
    }

    public void bindNaver(Subscriber<HttpResultModel> subscriber, Map<String, String> params) {
        toSubscribe(service().bindNaver(params), subscriber);
    }

    public void board(Subscriber<HttpResultModel<BoardModel>> subscriber, String common, String uid, String token, String username) {
        toSubscribe(service().board(common, uid, token, username), subscriber);
    }

    public void pushBanner(Subscriber<HttpResultModel<BannerModel>> subscriber, String common, String uid, String token, String username) {
        toSubscribe(service().pushBanner(common, uid, token, username), subscriber);
    }

    public void sdklog(Subscriber<HttpResultModel> subscriber, String common, String uid, String username, String result_msg, String logtag) {
        toSubscribe(service().sdklog(common, uid, username, result_msg, logtag), subscriber);
    }

    public void channel(Subscriber<HttpResultModel> subscriber, String common, String google_aaid, String channel) {
        toSubscribe(service().channel(common, google_aaid, channel), subscriber);
    }
}
