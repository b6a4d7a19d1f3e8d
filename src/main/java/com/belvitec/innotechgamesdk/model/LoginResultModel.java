/*
 * Carries what the game is given after sign-in. The identity fields are copied once from a
 * UserModel. The platform name and avatar URL start null and are filled through their setters.
 */
package com.belvitec.innotechgamesdk.model;

/**
 * What the game receives on login.
 */
public class LoginResultModel {

    private String uid;

    private String username;

    private String token;

    private int firstlogin;

    private String platform_name;

    private String platform_head_url;

    /**
     * Copies uid, username, token and firstlogin at construction, so setting new values on the
     * UserModel afterwards does not change this object.
     */
    public LoginResultModel(UserModel userModel) {
        this.uid = userModel.getUid();
        this.username = userModel.getUsername();
        this.token = userModel.getToken();
        this.firstlogin = userModel.getFirstlogin();
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public int getFirstlogin() {
        return firstlogin;
    }

    public String getPlatform_name() {
        return platform_name;
    }

    public void setPlatform_name(String platform_name) {
        this.platform_name = platform_name;
    }

    public String getPlatform_head_url() {
        return platform_head_url;
    }

    public void setPlatform_head_url(String platform_head_url) {
        this.platform_head_url = platform_head_url;
    }
}
