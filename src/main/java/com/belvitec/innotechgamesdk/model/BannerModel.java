package com.belvitec.innotechgamesdk.model;

/**
 * A banner for the game to show.
 */
public class BannerModel {

    private String img_url;

    private String link_url;

    public String getImg_url() {
        return img_url;
    }

    public String getLink_url() {
        return link_url;
    }
}
