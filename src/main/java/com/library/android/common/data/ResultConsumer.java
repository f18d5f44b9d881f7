package com.library.android.common.data;

/** Receives the result of an asynchronous request, on the thread that completed it. */
public interface ResultConsumer<T, V> {
    void accept(AsyncResult<T, V> result);
}
