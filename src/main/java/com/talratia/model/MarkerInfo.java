/*
 * Immutable description of one map marker: position, icon type, appointment flag, two text lines,
 * branding, time text and an icon offset direction. Value equality covers all eight fields, so two
 * markers built from the same data compare and hash equal.
 */
package com.talratia.model;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.activities.StoreMapFragment;

import kotlin.jvm.internal.Intrinsics;

public final class MarkerInfo {
    private final LatLng location;
    private final StoreMapFragment.MapIconType mapIconType;
    private final boolean appointmentBased;
    private final String topText;
    private final String bottomText;
    private final BrandingConfig branding;
    private final String timeText;

    /**
     * Stored and compared as given; no range is checked.
     */
    private final int mapIconOffsetDirection;

    /**
     * location and mapIconType must be non-null; the texts and branding may be null.
     */
    public MarkerInfo(LatLng location, StoreMapFragment.MapIconType mapIconType, boolean appointmentBased, String topText, String bottomText, BrandingConfig branding, String timeText, int mapIconOffsetDirection) {
        Intrinsics.checkNotNullParameter(location, "location");
        Intrinsics.checkNotNullParameter(mapIconType, "mapIconType");
        this.location = location;
        this.mapIconType = mapIconType;
        this.appointmentBased = appointmentBased;
        this.topText = topText;
        this.bottomText = bottomText;
        this.branding = branding;
        this.timeText = timeText;
        this.mapIconOffsetDirection = mapIconOffsetDirection;
    }

    public final boolean isAppointmentBased() {
        return this.appointmentBased;
    }

    public final String getBottomText() {
        return this.bottomText;
    }

    public final BrandingConfig getBranding() {
        return this.branding;
    }

    public final LatLng getLocation() {
        return this.location;
    }

    public final int getMapIconOffsetDirection() {
        return mapIconOffsetDirection;
    }

    @Override
    public boolean equals(Object other) {
        // Fields are compared in declaration order and the first difference returns false;
        // nullable fields use null-safe equality.
        if (this == other) {
            return true;
        } else if (!(other instanceof MarkerInfo)) {
            return false;
        } else {
            MarkerInfo otherInfo = (MarkerInfo)other;
            if (!Intrinsics.areEqual(this.location, otherInfo.location)) {
                return false;
            } else if (this.mapIconType != otherInfo.mapIconType) {
                return false;
            } else if (this.appointmentBased != otherInfo.appointmentBased) {
                return false;
            } else if (!Intrinsics.areEqual(this.topText, otherInfo.topText)) {
                return false;
            } else if (!Intrinsics.areEqual(this.bottomText, otherInfo.bottomText)) {
                // Uses BrandingConfig's own equals, which may be identity.
                return false;
            } else if (!Intrinsics.areEqual(this.branding, otherInfo.branding)) {
                return false;
            } else if (!Intrinsics.areEqual(this.timeText, otherInfo.timeText)) {
                return false;
            } else {
                return this.mapIconOffsetDirection == otherInfo.mapIconOffsetDirection;
            }
        }
    }

    public final StoreMapFragment.MapIconType getMapIconType() {
        return this.mapIconType;
    }

    public final String getTimeText() {
        return this.timeText;
    }

    public final String getTopText() {
        return this.topText;
    }

    @Override
    public int hashCode() {
        // Folds each field into result as result * 31 + hash, in the same order as equals. Null
        // fields add 0, and the boolean adds 1 or 0.
        int result = this.location.hashCode();
        result = result * 31 + this.mapIconType.hashCode();
        boolean appointment = this.appointmentBased;
        int appointmentHash;
        if (appointment) {
            appointmentHash = 1;
        } else {
            appointmentHash = 0;
        }

        result = result * 31 + appointmentHash;
        String top = this.topText;
        int fieldHash;
        if (top == null) {
            fieldHash = 0;
        } else {
            fieldHash = top.hashCode();
        }

        result = result * 31 + fieldHash;
        String bottom = this.bottomText;
        if (bottom == null) {
            fieldHash = 0;
        } else {
            fieldHash = bottom.hashCode();
        }

        result = result * 31 + fieldHash;
        BrandingConfig brandingConfig = this.branding;
        if (brandingConfig == null) {
            fieldHash = 0;
        } else {
            fieldHash = brandingConfig.hashCode();
        }

        result = result * 31 + fieldHash;
        String time = this.timeText;
        // Multiplies first, so the time text's hash is added with no extra factor of 31, in line
        // with the other fields.
        fieldHash = result * 31;
        int timeHash;
        if (time == null) {
            timeHash = 0;
        } else {
            timeHash = time.hashCode();
        }

        result = fieldHash + timeHash;
        // Integer.hashCode returns the int itself, so direction 2 adds 2.
        return result * 31 + Integer.hashCode(this.mapIconOffsetDirection);
    }

    @Override
    public String toString() {
        // Lists every field by name, with nulls printed as "null".
        return "MarkerInfo(location=" + this.location + ", mapIconType=" + this.mapIconType + ", appointmentBased=" + this.appointmentBased + ", topText=" + this.topText + ", bottomText=" + this.bottomText + ", branding=" + this.branding + ", timeText=" + this.timeText + ", mapIconOffsetDirection=" + this.mapIconOffsetDirection + ")";
    }
}
