// Stand-in for Google Maps' GroundOverlayOptions (play-services-maps): image, anchor, position
// (with width/height in metres) and z-index of a ground overlay to add.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
  private BitmapDescriptor image;
  private LatLng location;
  private float width;
  private float height;
  private float anchorU = 0.5f;
  private float anchorV = 0.5f;
  private float zIndex;

  public GroundOverlayOptions() {}

  public GroundOverlayOptions image(BitmapDescriptor imageDescriptor) {
    if (imageDescriptor == null) throw new NullPointerException("imageDescriptor must not be null");
    this.image = imageDescriptor;
    return this;
  }

  public GroundOverlayOptions anchor(float u, float v) {
    this.anchorU = u;
    this.anchorV = v;
    return this;
  }

  public GroundOverlayOptions position(LatLng location, float width, float height) {
    // For a null location the real class throws IllegalArgumentException, while this stub throws
    // NullPointerException.
    if (location == null) throw new NullPointerException("Location must be specified");
    if (width < 0f || height < 0f) throw new IllegalArgumentException("Width and Height must be non-negative");
    this.location = location;
    this.width = width;
    this.height = height;
    return this;
  }

  public GroundOverlayOptions zIndex(float zIndex) {
    this.zIndex = zIndex;
    return this;
  }

  public BitmapDescriptor getImage() {
    return image;
  }

  public LatLng getLocation() {
    return location;
  }
}
