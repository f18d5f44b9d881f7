// Stand-in for Google Maps' MarkerOptions (play-services-maps): position and icon of a marker to
// add (a null icon means the default pin).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
  private LatLng position;
  private BitmapDescriptor icon;

  public MarkerOptions() {}

  public MarkerOptions position(LatLng latlng) {
    if (latlng == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
    this.position = latlng;
    return this;
  }

  public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
    this.icon = iconDescriptor;
    return this;
  }

  public LatLng getPosition() {
    return position;
  }

  public BitmapDescriptor getIcon() {
    return icon;
  }
}
