/*
 * Mutable record of one check-in: store and ticket ids, queue position, status, notification and
 * lock flags, wait time, note, employee name and extra fields. Status is stored as a CheckInStatus
 * ordinal and compared by ordinal. Position -2 marks no position and is set by the constructor and
 * by reset. toMap builds an outgoing map from the extras plus the store id.
 */
package com.talratia.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class CheckInState
{
    private long storeId;
    private int position;
    private long ticketId;
    private int status;
    private boolean notified;
    private Date timestamp;
    private long waitMinutes;
    private String note;
    private String employeeName;

    private boolean locked;
    private Map<String, ? extends Object> extras;

    public CheckInState() {
        // -2 is the no-position value; reset restores it.
        position = -2;
        note = "";
        // Kotlin's read-only empty map, so writes through getExtras fail until setExtras supplies
        // a mutable map.
        extras = MapsKt.emptyMap();
    }

    // Accepts a label but intentionally does nothing with it.
    public void ignoreLabel(String label) {

    }

    public enum CheckInStatus {
        WAITING,
        NEARBY,
        CONFIRMED,
        INVITED,
        SERVING,
        FINISHED,
        CANCELLED,
        VOIDED
    }

    /**
     * Ordinal of WAITING, which is 0; public and not final.
     */
    public static int WAITING_STATUS = CheckInStatus.WAITING.ordinal();

    public final void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    /**
     * Both branches assign newPos, so any value, -2 included, is stored.
     */
    public final void setPosition(int newPos) {
        if (newPos != -2 && this.position != newPos) {
            this.position = newPos;
        } else {
            this.position = newPos;
        }
    }

    /**
     * Sets store, ticket, position and timestamp only; status, flags, wait time and note keep
     * their values.
     */
    public final void update(long storeId, long ticketId, int position, Date timestamp, String note) {
        this.storeId = storeId;
        this.ticketId = ticketId;
        this.setPosition(position);
        this.timestamp = timestamp;
    }

    /**
     * Leaves locked, extras and employeeName as they were.
     */
    public final void reset() {
        this.storeId = 0L;
        this.setPosition(-2);
        this.ticketId = 0L;
        this.status = CheckInStatus.WAITING.ordinal();
        this.notified = false;
        this.timestamp = null;
        this.note = "";
        this.waitMinutes = 0L;
    }

    public final Date getTimestamp() {
        return this.timestamp;
    }

    public final boolean isNotified() {
        return this.notified;
    }

    public final long getWaitMinutes() {
        return this.waitMinutes;
    }

    public final boolean isLocked() {
        return this.locked;
    }


    public final Map<String, Object> getExtras() {
        // Returns the stored map itself rather than a copy, under an unchecked cast.
        return (Map<String, Object>) this.extras;
    }


    public final Map<String, Object> toMap() {
        int capacity = this.extras.size() + 1;
        // Sized for the extras plus the store entry.
        Map<String, Object> obj = new HashMap<String, Object>(capacity);
        obj.putAll(this.extras);
        // Written after the extras, so it replaces any extra named "store".
        obj.put("store", this.storeId);
        return obj;
    }


    public final boolean isInvited() {
        int currentStatus = this.status;
        // Compares ordinals, so reordering CheckInStatus changes what stored statuses mean.
        return currentStatus == CheckInStatus.INVITED.ordinal();
    }

    public final long getTicketId() {
        return this.ticketId;
    }


    public final String getNote() {
        return this.note;
    }


    public final boolean isNearby() {
        int currentStatus = this.status;
        return currentStatus == CheckInStatus.NEARBY.ordinal();
    }

    public final int getStatus() {
        return this.status;
    }

    public final long getStoreId() {
        return this.storeId;
    }

    public final int getPosition() {
        return this.position;
    }

    public final boolean isIdentified() {
        boolean identified;
        // Both ids must be non-zero; zero is the unset value left by reset.
        if (this.storeId != 0L && this.ticketId != 0L) {
            identified = true;
        } else {
            identified = false;
        }

        return identified;
    }

    public final boolean matchesStoreId(long storeId) {
        return this.storeId == storeId;
    }

    public final void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public final void setNotified(boolean notified) {
        this.notified = notified;
    }

    public final void setWaitMinutes(long waitMinutes) {
        this.waitMinutes = waitMinutes;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void setExtras(Map<String, ? extends Object> extras) {
        Intrinsics.checkNotNullParameter(extras, "<set-?>");
        this.extras = extras;
    }

    public final void setTicketId(long ticketId) {
        this.ticketId = ticketId;
    }

    public final void setNote(String note) {
        Intrinsics.checkNotNullParameter(note, "<set-?>");
        this.note = note;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final String getEmployeeName() {
        return this.employeeName;
    }

    public final void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

}
