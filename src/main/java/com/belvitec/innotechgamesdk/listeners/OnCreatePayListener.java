/*
 * Order-creation callback: success gets type, order id and PayResultModel; failure gets a message.
 */
package com.belvitec.innotechgamesdk.listeners;

import com.belvitec.innotechgamesdk.model.PayResultModel;

/**
 * 创建订单回调接口
 */
public interface OnCreatePayListener {

    void onCreatePaySuccess(int type, String orderId, PayResultModel payResultModel);

    void onCreateOrderFailed(String msg);

}
