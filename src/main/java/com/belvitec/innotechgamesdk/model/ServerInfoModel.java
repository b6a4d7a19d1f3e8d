package com.belvitec.innotechgamesdk.model;

/**
 * The game server and role the player is on.
 */
public class ServerInfoModel {

    private String id;

    private String servername;

    private int roleid;

    public String getId() {
        return id;
    }

    public String getServername() {
        return servername;
    }

    public int getRoleid() {
        return roleid;
    }
}
