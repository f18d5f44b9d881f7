package com.library.android.common.data;

/** Data that can take the values of a newer copy of itself in place. */
public interface Updatable<T> {
    /** Copies newValue into this object and returns true when anything changed. */
    boolean update(T newValue);
}
