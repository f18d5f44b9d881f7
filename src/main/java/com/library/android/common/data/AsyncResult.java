package com.library.android.common.data;

import java.util.Collections;
import java.util.List;

/**
 * The outcome of an asynchronous request: either its result or the error that stopped it, with
 * the context the request was made with (for example a store or invoice id).
 */
public class AsyncResult<T, V> {
    private final T result;
    private final Throwable error;
    private final List<StackTraceElement> callingStack;
    private final V context;

    public AsyncResult(T result, V context) {
        this.result = result;
        this.error = null;
        this.callingStack = Collections.emptyList();
        this.context = context;
    }

    /**
     * callingStack is where the request was made, since the error itself was raised on a worker
     * thread.
     */
    public AsyncResult(Throwable error, List<StackTraceElement> callingStack, V context) {
        this.result = null;
        this.error = error;
        this.callingStack = callingStack == null ? Collections.<StackTraceElement>emptyList() : callingStack;
        this.context = context;
    }

    public T getResult() {
        return result;
    }

    public Throwable getError() {
        return error;
    }

    public boolean isFailed() {
        return error != null;
    }

    public V getContext() {
        return context;
    }

    public List<StackTraceElement> getCallingStack() {
        return callingStack;
    }
}
