package com.belvitec.innotechgamesdk.model;

/**
 * An order created on the server; pay_url is the web payment page.
 */
public class ITOrderModel {

    private String orderid;

    private String pay_url;

    public String getOrderid() {
        return orderid;
    }

    public String getPay_url() {
        return pay_url;
    }
}
