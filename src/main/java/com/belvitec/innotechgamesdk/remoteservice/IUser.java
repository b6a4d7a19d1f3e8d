package com.belvitec.innotechgamesdk.remoteservice;

/**
 * A sign-in channel.
 */
public interface IUser {

    void login();
}
