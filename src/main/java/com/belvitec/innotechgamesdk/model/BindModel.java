package com.belvitec.innotechgamesdk.model;

/**
 * Which platforms the account is bound to (1 = bound).
 */
public class BindModel {

    private int google;

    private int facebook;

    private int naver;

    public int getGoogle() {
        return google;
    }

    public int getFacebook() {
        return facebook;
    }

    public int getNaver() {
        return naver;
    }
}
