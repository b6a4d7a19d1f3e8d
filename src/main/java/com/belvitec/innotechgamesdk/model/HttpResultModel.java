package com.belvitec.innotechgamesdk.model;

/**
 * Envelope of every server answer: {"code":…, "message":…, "data":…}.
 */
public class HttpResultModel<T> {

    public int code;

    public String message;

    public T data;

    @Override
    public String toString() {
        return "HttpResultModel{code=" + code + ", message='" + message + "', data=" + data + "}";
    }
}
