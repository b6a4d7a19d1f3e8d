package com.belvitec.innotechgamesdk.view;

import android.content.Context;

import com.belvitec.innotechgamesdk.listeners.IInnotechSDKPayListener;
import com.belvitec.innotechgamesdk.model.PayParamsModel;

/**
 * Ocean payment: PayDialog's web payment with pay_type 5, started at once without the choice.
 */
public class OceanPaymentDialog extends PayDialog {

    public OceanPaymentDialog(Context context, PayParamsModel payParamsModel, IInnotechSDKPayListener payListener) {
        super(context, payParamsModel, payListener);
        order("5");
    }
}
