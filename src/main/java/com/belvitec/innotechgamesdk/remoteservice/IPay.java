/*
 * Declares a payment channel that starts a purchase from a PayParamsModel.
 */
package com.belvitec.innotechgamesdk.remoteservice;

import com.belvitec.innotechgamesdk.model.PayParamsModel;

/**
 * A payment channel.
 */
public interface IPay {

    void pay(PayParamsModel payParamsModel);
}
