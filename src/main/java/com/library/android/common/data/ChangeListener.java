package com.library.android.common.data;

/** Told when the data it listens to has changed. */
public interface ChangeListener {
    void onChanged();
}
