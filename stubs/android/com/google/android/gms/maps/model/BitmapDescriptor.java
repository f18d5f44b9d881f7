// Stand-in for Google Maps' BitmapDescriptor (play-services-maps): an opaque marker/overlay image
// holding either a Bitmap or a drawable resource id (see BitmapDescriptorFactory).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
  final Bitmap bitmap;
  final int resourceId;

  BitmapDescriptor(Bitmap bitmap, int resourceId) {
    this.bitmap = bitmap;
    this.resourceId = resourceId;
  }
}
