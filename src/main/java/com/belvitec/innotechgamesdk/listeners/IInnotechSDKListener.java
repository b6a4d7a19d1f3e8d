package com.belvitec.innotechgamesdk.listeners;

/**
 * Result of a call: code and message.
 */
public interface IInnotechSDKListener {

    void onResult(int code, String msg);
}
