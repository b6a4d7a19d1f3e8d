package com.belvitec.innotechgamesdk.model;

import com.orm.SugarRecord;

/**
 * A locally saved account. usertype: 1 account or guest, 2 Google, 3 Facebook, 4 Naver.
 */
public class AccountModel extends SugarRecord {

    private String username;

    private String nickname;

    private String userpass;

    private int usertype;

    private String loginresult;// platform credential for usertype 2-4

    private int visitor;// 1 for a guest

    private long time;

    private String appName;// column APP_NAME: package of the app that saved it

    public AccountModel() {
    }

    public AccountModel(String username, String nickname, String userpass, int usertype, String loginresult, int visitor, long time) {
        this.username = username;
        this.nickname = nickname;
        this.userpass = userpass;
        this.usertype = usertype;
        this.loginresult = loginresult;
        this.visitor = visitor;
        this.time = time;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUserpass() {
        return userpass;
    }

    public int getUsertype() {
        return usertype;
    }

    public String getLoginresult() {
        return loginresult;
    }

    public int getVisitor() {
        return visitor;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
