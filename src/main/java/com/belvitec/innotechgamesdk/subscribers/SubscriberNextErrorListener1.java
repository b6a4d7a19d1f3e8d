package com.belvitec.innotechgamesdk.subscribers;

/**
 * Receives each item of a request, or the error that ended it.
 */
public interface SubscriberNextErrorListener1<T> {

    void onNext(T t);

    void onError(Throwable e);
}
