/*
 * Holds a payment outcome for the game, with the amount kept as text rather than a number.
 * firstpay has a getter but no setter, so it stays 0 unless it is filled from outside the setters.
 */
package com.belvitec.innotechgamesdk.model;

/**
 * What the game receives on payment.
 */
public class PayResultModel {

    private String orderid;

    /**
     * Kept as a String, so it reaches the game exactly as given, with no parsing or rounding.
     */
    private String amount;

    private String currency;

    private int firstpay;// 1 on the player's first payment

    private String partner_orderid;

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getFirstpay() {
        return firstpay;
    }

    public String getPartner_orderid() {
        return partner_orderid;
    }

    public void setPartner_orderid(String partner_orderid) {
        this.partner_orderid = partner_orderid;
    }
}
