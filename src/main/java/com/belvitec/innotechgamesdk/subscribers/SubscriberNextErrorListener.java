package com.belvitec.innotechgamesdk.subscribers;

/**
 * Receives each item of a request, or is told that it failed.
 */
public interface SubscriberNextErrorListener<T> {

    void onNext(T t);

    void onError();
}
