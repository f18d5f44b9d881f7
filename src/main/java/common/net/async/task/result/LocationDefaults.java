package common.net.async.task.result;

import com.google.android.gms.maps.model.LatLng;

/** Where a map starts before any location is known. */
public final class LocationDefaults {
    private LocationDefaults() {
    }

    /** Latitude and longitude 0: no position known yet. */
    public static LatLng fallbackLatLng() {
        return new LatLng(0.0, 0.0);
    }
}
