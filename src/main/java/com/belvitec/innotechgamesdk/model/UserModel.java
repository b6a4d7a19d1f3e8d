/*
 * Holds the signed-in user as the server returns it. It has identity and token fields with
 * setters, the first-login flag, a public guest flag, and three feature switches that have only
 * getters.
 */
package com.belvitec.innotechgamesdk.model;

/**
 * The signed-in user as the server returns it.
 */
public class UserModel {

    private String uid;

    private String username;

    private String token;

    private String time;

    private int firstlogin;// 1 on the first login

    /**
     * Public and without accessors, unlike the other fields, so callers read and write it
     * directly.
     */
    public int isVisitor;// 1 for a guest account

    /**
     * The three switches default to false and have no setters in this class.
     */
    private boolean invite_user_switch_android;

    private boolean ocean_pay_switch;

    private boolean mol_pay_switch;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getFirstlogin() {
        return firstlogin;
    }

    public boolean isInvite_user_switch_android() {
        return invite_user_switch_android;
    }

    public boolean isOcean_pay_switch() {
        return ocean_pay_switch;
    }

    public boolean isMol_pay_switch() {
        return mol_pay_switch;
    }
}
