package com.belvitec.innotechgamesdk.listeners;

/**
 * Result of a call that returns data.
 */
public interface IInnotechSDKObjectListener<T> {

    void onResult(int code, String msg, T data);
}
