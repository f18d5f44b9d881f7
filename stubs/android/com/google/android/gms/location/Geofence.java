// Stand-in for Google Play services' Geofence (play-services-location): a circular region with
// an id, transition types and an expiry, built by Geofence.Builder.
package com.google.android.gms.location;

import android.os.SystemClock;

public interface Geofence {
  /**
   * Only the enter transition exists in this stub; the real interface also defines exit (2) and
   * dwell (4), and nothing here ever reports them.
   */
  int GEOFENCE_TRANSITION_ENTER = 1;
  long NEVER_EXPIRE = -1L;

  String getRequestId();

  double getLatitude();

  double getLongitude();

  float getRadius();

  int getTransitionTypes();

  /** elapsedRealtime() at which the fence expires, or NEVER_EXPIRE. */
  long getExpirationTime();

  final class Builder {
    private String requestId;
    private double latitude;
    private double longitude;
    private float radius = -1f;
    private int transitionTypes;
    private Long expirationDuration;

    public Builder() {}

    public Builder setRequestId(String requestId) {
      this.requestId = requestId;
      return this;
    }

    public Builder setCircularRegion(double latitude, double longitude, float radius) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.radius = radius;
      return this;
    }

    public Builder setExpirationDuration(long durationMillis) {
      this.expirationDuration = durationMillis;
      return this;
    }

    public Builder setTransitionTypes(int transitionTypes) {
      this.transitionTypes = transitionTypes;
      return this;
    }

    public Geofence build() {
      if (requestId == null) throw new IllegalArgumentException("Request ID not set.");
      if (transitionTypes == 0) throw new IllegalArgumentException("Transitions types not set.");
      if (radius <= 0f) throw new IllegalArgumentException("Geofence region not set.");
      if (expirationDuration == null) throw new IllegalArgumentException("Expiration not set.");
      long expires = expirationDuration < 0 ? NEVER_EXPIRE : SystemClock.elapsedRealtime() + expirationDuration;
      return new CircularGeofence(requestId, latitude, longitude, radius, transitionTypes, expires);
    }
  }
}
