/*
 * Callback that carries the code, message and PayResultModel of a payment attempt.
 */
package com.belvitec.innotechgamesdk.listeners;

import com.belvitec.innotechgamesdk.model.PayResultModel;

/**
 * Payment result.
 */
public interface IInnotechSDKPayListener {

    void onPay(int code, String msg, PayResultModel data);
}
