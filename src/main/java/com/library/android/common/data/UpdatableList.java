package com.library.android.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that merges a newer list into itself: items equal to one it holds update that item in
 * place (so holders of it see the change), new items are added, missing ones are dropped, and the
 * order becomes the newer list's.
 */
public class UpdatableList<T extends Updatable<T>> extends ArrayList<T> {

    public UpdatableList(int capacity) {
        super(capacity);
    }

    /** Returns true when an item was added, dropped, moved or changed. */
    public boolean update(List<T> newItems) {
        boolean changed = newItems.size() != size();
        List<T> merged = new ArrayList<>(newItems.size());
        for (int i = 0; i < newItems.size(); i++) {
            T item = newItems.get(i);
            int index = indexOf(item);
            if (index < 0) {
                merged.add(item);
                changed = true;
            } else {
                T existing = get(index);
                if (existing.update(item) || index != i) {
                    changed = true;
                }
                merged.add(existing);
            }
        }
        clear();
        addAll(merged);
        return changed;
    }
}
