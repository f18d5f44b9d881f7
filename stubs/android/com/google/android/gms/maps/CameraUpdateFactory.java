// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
  private CameraUpdateFactory() {}

  public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
    if (latLng == null) throw new NullPointerException("latLng must not be null");
    return new CameraUpdate(latLng, zoom, null, 0);
  }

  /** Centre of the bounds, at the largest zoom that shows them inside the map less padding (px). */
  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
    if (bounds == null) throw new NullPointerException("bounds must not be null");
    return new CameraUpdate(null, 0f, bounds, padding);
  }
}
