/*
 * Turns "HH:mm:ss.SSS" strings into opening and closing times that are placed on the next date,
 * from today on, whose weekday matches an ISO day number. It also formats those times for display.
 * The constructor sets dayOfWeek before calling the two setters, because each setter steps forward
 * day by day until DayMapper.toIsoDay of the calendar weekday equals dayOfWeek. The nested
 * DayMapper converts between Calendar weekdays (Sunday = 1) and ISO weekdays (Monday = 1).
 */
package com.talratia.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OpenHours {
    /**
     * Shared stateless converter that both time setters use to compare calendar weekdays against
     * dayOfWeek.
     */
    public static final DayMapper dayMapper = new DayMapper(null);
    /**
     * Holds the instant built by setOpenTime: the parsed time of day on a date 0 to 6 days from
     * today.
     */
    private Date openTime;
    private Date closeTime;
    /**
     * ISO weekday (Monday = 1 … Sunday = 7); changing it later does not move times already stored.
     */
    public int dayOfWeek;

    public OpenHours() {}

    public OpenHours(String open, String close, int dayOfWeek) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        this.dayOfWeek = dayOfWeek;
        // A null argument becomes "", which SimpleDateFormat.parse rejects with ParseException, so
        // a missing time fails construction.
        setOpenTime(format.parse(open == null ? "" : open));
        setCloseTime(format.parse(close == null ? "" : close));
    }

    // Formats like formatTime, dropping ":00" for whole hours.
    public final String formatShortTime(Date date) {
        // For example, 21:00 formats as "9:00" and comes back as "9", while 9:30 stays "9:30".
        String text = formatTime(date);
        if (text.endsWith(":00")) {
            text = text.substring(0, text.length() - 3);
        }
        return text;
    }

    public final String formatTime(Date date) {
        // The "h:mm" pattern is a 12-hour clock with no AM/PM marker, so 13:05 and 01:05 both give
        // "1:05"; a new formatter is made on each call.
        return new SimpleDateFormat("h:mm", Locale.US).format(date);
    }

    public final Date getCloseTime() {
        return closeTime;
    }

    public final Date getOpenTime() {
        return openTime;
    }

    public final boolean hasSameOpenAndCloseTime() {
        // Compares full Date instants, including the shifted day, and also returns true when both
        // are still null.
        return Intrinsics.areEqual(openTime, closeTime);
    }

    // Moves the time of day onto today's date, then forward to the next matching ISO day of week.
    public final void setCloseTime(Date date) {
        Locale locale;
        Calendar cal = new GregorianCalendar(locale = Locale.US);
        Calendar time = new GregorianCalendar(locale);
        time.setTime(date);
        // Only year, month and day are overwritten, so the parsed hour, minute, second and
        // millisecond survive.
        time.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        time.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        time.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
        // Example: if today is Wednesday (ISO 3) and dayOfWeek is 5, two steps land on Friday; if
        // today already matches, no step is taken. The loop ends only when dayOfWeek is 1 to 7.
        while (dayMapper.toIsoDay(time.get(Calendar.DAY_OF_WEEK)) != dayOfWeek) {
            time.add(Calendar.DATE, 1);
        }

        closeTime = time.getTime();
    }

    public final void setOpenTime(Date date) {
        Locale locale;
        Calendar cal = new GregorianCalendar(locale = Locale.US);
        Calendar time = new GregorianCalendar(locale);
        time.setTime(date);
        // Same date shift as setCloseTime, applied to the opening time.
        time.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        time.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        time.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
        while (dayMapper.toIsoDay(time.get(Calendar.DAY_OF_WEEK)) != dayOfWeek) {
            time.add(Calendar.DATE, 1);
        }

        openTime = time.getTime();
    }

    public static final class DayMapper {
        private DayMapper() {}

        public DayMapper(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        // Calendar day of week (Sunday = 1) to ISO day (Monday = 1); other values pass through.
        public final int toIsoDay(int calDay) {
            switch (calDay) {
                case 1:
                    calDay = 7;
                    break;
                case 2:
                    calDay = 1;
                    break;
                case 3:
                    calDay = 2;
                    break;
                case 4:
                    calDay = 3;
                    break;
                case 5:
                    calDay = 4;
                    break;
                case 6:
                    calDay = 5;
                    break;
                case 7:
                    calDay = 6;
                    break;
                default:
                    break;
            }
            // For example, 4 (Wednesday) becomes 3; a value such as 0 or 9 comes back as 0 or 9.
            return calDay;
        }

        // ISO day (Monday = 1) to Calendar day of week (Sunday = 1); other values pass through.
        public final int toCalendarDay(int isoDay) {
            switch (isoDay) {
                case 1:
                    isoDay = 2;
                    break;
                case 2:
                    isoDay = 3;
                    break;
                case 3:
                    isoDay = 4;
                    break;
                case 4:
                    isoDay = 5;
                    break;
                case 5:
                    isoDay = 6;
                    break;
                case 6:
                    isoDay = 7;
                    break;
                case 7:
                    isoDay = 1;
                    break;
                default:
                    break;
            }
            // For example, ISO 7 (Sunday) becomes Calendar 1; toIsoDay(toCalendarDay(d)) returns d
            // for every d.
            return isoDay;
        }
    }
}
