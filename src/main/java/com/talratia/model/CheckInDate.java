/*
 * A Date subtype whose text form comes from DataUtils.formatTime, with a factory that builds
 * instances from strings through DataUtils.parseDateTime.
 */
package com.talratia.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CheckInDate extends Date {
    public static final CheckInDate.CheckInDateFactory FACTORY = new CheckInDate.CheckInDateFactory();

    public CheckInDate(long time) {
        super(time);
    }

    @Override
    public String toString() {
        String formatted = DataUtils.formatTime(this);
        // A null from the formatter becomes "", so toString never returns null.
        return formatted == null ? "" : formatted;
    }

    public static final class CheckInDateFactory {
        private CheckInDateFactory() {
        }

        public final CheckInDate parse(String value) {
            Date date = DataUtils.parseDateTime(value);
            // Returns null for text the parser cannot read; callers must check.
            return date != null ? new CheckInDate(date.getTime()) : null;
        }

        /**
         * Unreadable entries are dropped, so the result can be shorter than the input; null or
         * empty input gives an empty list instead.
         */
        public final List<CheckInDate> parseAll(List<String> values) {
            if (values != null && !values.isEmpty()) {
                // Sized for the best case, where every entry parses.
                List<CheckInDate> dates = new ArrayList<>(values.size());
                for (String value : values) {
                    CheckInDate date = this.parse(value);
                    if (date != null) {
                        dates.add(date);
                    }
                }
                return dates;
            }
            // Unlike the branch above, this list is Kotlin's shared read-only empty list.
            return CollectionsKt.emptyList();
        }
    }
}
