/*
 * Payment counterpart of UserLoginServiceImpl: a lazily created singleton whose order, payment and
 * express methods send a map of form fields through a UserPaymentService proxy. It reuses
 * UserLoginServiceImpl.create and toSubscribe, so the same base-URL rebuilding and main-thread
 * delivery apply. It keeps its own cached proxy, so after a BASE_URL change each of the two
 * clients rebuilds separately on its next request.
 */
package com.belvitec.innotechgamesdk.apiservice;

import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.model.HttpResultModel;
import com.belvitec.innotechgamesdk.model.ITOrderModel;
import com.belvitec.innotechgamesdk.model.PayResultModel;

import java.util.Map;

import rx.Subscriber;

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
            service = UserLoginServiceImpl.create(serviceUrl, UserPaymentService.class);
        }
        return service;
    }

    /**
     * Typed with ITOrderModel, the payload Gson decodes from the order response.
     */
    public void order(Subscriber<HttpResultModel<ITOrderModel>> subscriber, Map<String, String> params) {
        UserLoginServiceImpl.toSubscribe(service().order(params), subscriber);
    }

    public void payment(Subscriber<HttpResultModel<PayResultModel>> subscriber, Map<String, String> params) {
        UserLoginServiceImpl.toSubscribe(service().payment(params), subscriber);
    }

    public void express(Subscriber<HttpResultModel> subscriber, Map<String, String> params) {
        UserLoginServiceImpl.toSubscribe(service().express(params), subscriber);
    }
}
