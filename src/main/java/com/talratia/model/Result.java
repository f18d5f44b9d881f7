/*
 * Holds either a value or the exception that stopped it; each constructor sets one field and
 * leaves the other null.
 */
package com.talratia.model;

public final class Result<T> {
    private Exception error;
    private T value;

    public Result(Exception error) {
        this.error = error;
    }

    public Result(T value) {
        this.value = value;
    }

    public final Exception getError() {
        return this.error;
    }

    public final T getValue() {
        return this.value;
    }
}
