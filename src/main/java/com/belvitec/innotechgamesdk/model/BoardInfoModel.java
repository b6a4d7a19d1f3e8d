package com.belvitec.innotechgamesdk.model;

/**
 * A notice board. board_type: 1 notice, 2 forced update, 3 download update, 99 pre-start notice.
 */
public class BoardInfoModel {

    private int board_type;

    private String board_title;

    private String board_title_color;// hex without '#'

    private String board_content;// URL of the page shown

    private String board_update_url;

    private String baseUrl;// download: base URL of the package

    private String urlName;// download: file name under baseUrl

    public int getBoard_type() {
        return board_type;
    }

    public String getBoard_title() {
        return board_title;
    }

    public String getBoard_title_color() {
        return board_title_color;
    }

    public String getBoard_content() {
        return board_content;
    }

    public String getBoard_update_url() {
        return board_update_url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getUrlName() {
        return urlName;
    }
}
