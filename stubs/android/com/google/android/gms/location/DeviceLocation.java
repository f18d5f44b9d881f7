// Part of the Google Play services location stand-ins (not a real class): the shared hand-off to
// android.location.LocationManager of the application context, so a run sets the device location
// the way Robolectric allows (ShadowLocationManager simulateLocation / setProviderEnabled /
// setLastKnownLocation).
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

final class DeviceLocation {
  private static final String[] LAST_KNOWN_PROVIDERS = {
    LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER
  };

  private DeviceLocation() {}

  static LocationManager manager(Context context) {
    return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
  }

  static boolean hasPermission(Context context) {
    return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  static void requirePermission(Context context) {
    if (!hasPermission(context)) {
      throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
    }
  }

  static boolean isEnabled(LocationManager lm, String provider) {
    try {
      return lm.isProviderEnabled(provider);
    } catch (IllegalArgumentException unknownProvider) {
      return false;
    }
  }

  /** Location is on: the device switch (API 28+) or, failing that, any enabled provider. */
  static boolean locationEnabled(LocationManager lm) {
    if (Build.VERSION.SDK_INT >= 28 && lm.isLocationEnabled()) return true;
    return isEnabled(lm, LocationManager.GPS_PROVIDER) || isEnabled(lm, LocationManager.NETWORK_PROVIDER);
  }

  /** The newest last-known location among the enabled GPS, network and fused providers. */
  static Location lastLocation(Context context) {
    LocationManager lm = manager(context);
    Location best = null;
    for (String provider : LAST_KNOWN_PROVIDERS) {
      if (!isEnabled(lm, provider)) continue;
      Location l = lm.getLastKnownLocation(provider);
      if (l != null && (best == null || isNewer(l, best))) best = l;
    }
    return best;
  }

  private static boolean isNewer(Location a, Location b) {
    if (a.getElapsedRealtimeNanos() != b.getElapsedRealtimeNanos()) {
      return a.getElapsedRealtimeNanos() > b.getElapsedRealtimeNanos();
    }
    return a.getTime() > b.getTime();
  }

  /**
   * The providers to listen to: all but the passive one, which re-delivers every other
   * provider's fixes (Robolectric's simulateLocation feeds it too), so each fix arrives once.
   */
  static List<String> activeProviders(LocationManager lm) {
    List<String> providers = new ArrayList<>(lm.getAllProviders());
    providers.remove(LocationManager.PASSIVE_PROVIDER);
    return providers;
  }

  static void listen(LocationManager lm, android.location.LocationListener listener) {
    for (String provider : activeProviders(lm)) {
      // Zero minimum time and distance pass every fix on as it comes; the real fused provider
      // spaces updates by the request's settings.
      lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
    }
  }

  /**
   * A call's PendingResult: the result is made and handed to the callback on the main looper when
   * the client delivers it, which for a client not yet connected is after its onConnected.
   */
  static <R extends Result> PendingResult<R> result(GoogleApiClient client, Supplier<R> result) {
    return new PendingResult<R>() {
      @Override
      public void setResultCallback(ResultCallback<? super R> callback) {
        client.enqueue(() -> callback.onResult(result.get()));
      }
    };
  }
}
