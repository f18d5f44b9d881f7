package com.library.android.common.data;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set that holds at most maxSize items: adding one more drops the oldest, so a set of one keeps
 * only the latest pick.
 */
public class LimitedSet<E> extends LinkedHashSet<E> {
    private final int maxSize;

    public LimitedSet(int maxSize) {
        super(maxSize);
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E item) {
        boolean added = super.add(item);
        if (added && size() > maxSize) {
            Iterator<E> oldest = iterator();
            oldest.next();
            oldest.remove();
        }
        return added;
    }
}
