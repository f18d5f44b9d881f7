/*
 * Binds a map marker to the MarkerInfo it was drawn from, so either can be reached from the other.
 */
package com.talratia.model;

import com.google.android.gms.maps.model.Marker;

import kotlin.jvm.internal.Intrinsics;

public final class MarkerInfoPair {
    private final Marker marker;
    private final MarkerInfo info;

    /**
     * Both arguments must be non-null.
     */
    public MarkerInfoPair(Marker marker, MarkerInfo info) {
        Intrinsics.checkNotNullParameter(marker, "marker");
        Intrinsics.checkNotNullParameter(info, "info");
        this.marker = marker;
        this.info = info;
    }

    public final MarkerInfo getInfo() {
        return this.info;
    }

    public final Marker getMarker() {
        return this.marker;
    }
}
