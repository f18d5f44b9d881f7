// Stand-in for Google Maps' CameraPosition (play-services-maps): where the camera looks and its
// zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {
  public final LatLng target;
  public final float zoom;

  private CameraPosition(LatLng target, float zoom) {
    if (target == null) throw new NullPointerException("camera target must not be null.");
    this.target = target;
    this.zoom = zoom;
  }

  public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
    return new CameraPosition(target, zoom);
  }

  @Override
  public String toString() {
    return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
  }
}
