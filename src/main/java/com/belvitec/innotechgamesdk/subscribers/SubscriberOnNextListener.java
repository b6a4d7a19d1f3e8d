package com.belvitec.innotechgamesdk.subscribers;

/**
 * Receives each item of a request.
 */
public interface SubscriberOnNextListener<T> {

    void onNext(T t);
}
