// Part of the Google Play services geofencing stand-ins (not a real class): the Geofence that
// Geofence.Builder builds.
package com.google.android.gms.location;

final class CircularGeofence implements Geofence {
  private final String requestId;
  private final double latitude;
  private final double longitude;
  private final float radius;
  private final int transitionTypes;
  private final long expirationTime;

  CircularGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes, long expirationTime) {
    this.requestId = requestId;
    this.latitude = latitude;
    this.longitude = longitude;
    this.radius = radius;
    this.transitionTypes = transitionTypes;
    this.expirationTime = expirationTime;
  }

  @Override public String getRequestId() { return requestId; }
  @Override public double getLatitude() { return latitude; }
  @Override public double getLongitude() { return longitude; }
  @Override public float getRadius() { return radius; }
  @Override public int getTransitionTypes() { return transitionTypes; }
  @Override public long getExpirationTime() { return expirationTime; }

  @Override
  public String toString() {
    return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius + "m]";
  }
}
