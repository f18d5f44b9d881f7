// Stand-in for Google Play services' LocationRequest (play-services-location): the deprecated
// mutable form the app builds (interval, fastest interval, priority).
package com.google.android.gms.location;

public final class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;
  public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

  /**
   * Both intervals are stored but pace nothing here; the real API spaces updates by them.
   */
  private long interval = 3_600_000L;
  private long fastestInterval = 600_000L;
  private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

  @Deprecated
  public LocationRequest() {}

  @Deprecated
  public LocationRequest setInterval(long millis) {
    if (millis < 0) throw new IllegalArgumentException("invalid interval: " + millis);
    interval = millis;
    return this;
  }

  @Deprecated
  public LocationRequest setFastestInterval(long millis) {
    if (millis < 0) throw new IllegalArgumentException("invalid interval: " + millis);
    fastestInterval = millis;
    return this;
  }

  @Deprecated
  public LocationRequest setPriority(int priority) {
    this.priority = priority;
    return this;
  }

  public int getPriority() {
    return priority;
  }
}
