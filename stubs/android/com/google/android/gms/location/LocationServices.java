// Stand-in for Google Play services' LocationServices (play-services-location). The fused
// location API and the settings check hand on to android.location.LocationManager (see
// DeviceLocation); geofencing is done by GeofencingClient on the same LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
  public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");
  public static final FusedLocationProviderApi FusedLocationApi = new Fused();
  public static final SettingsApi SettingsApi = new Settings();

  private LocationServices() {}

  public static GeofencingClient getGeofencingClient(Context context) {
    return new GeofencingClient(context);
  }

  private static Context connectedContext(GoogleApiClient client) {
    if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
    return client.getContext();
  }

  private static final class Fused implements FusedLocationProviderApi {
    /** Each gms listener's android.location.LocationListener, for removal. */
    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    @Override
    public Location getLastLocation(GoogleApiClient client) {
      Context context = connectedContext(client);
      DeviceLocation.requirePermission(context);
      return DeviceLocation.lastLocation(context);
    }

    @Override
    public synchronized PendingResult<Status> requestLocationUpdates(
        GoogleApiClient client, LocationRequest request, LocationListener listener) {
      Context context = connectedContext(client);
      DeviceLocation.requirePermission(context);
      LocationManager lm = DeviceLocation.manager(context);
      // A second request with the same listener replaces the first, as in the real API.
      android.location.LocationListener old = registered.remove(listener);
      if (old != null) lm.removeUpdates(old);
      android.location.LocationListener forward = listener::onLocationChanged;
      registered.put(listener, forward);
      // The request is not used: updates come from all non-passive providers at once, while the
      // real API paces them by the request's intervals and priority.
      DeviceLocation.listen(lm, forward);
      return DeviceLocation.result(client, () -> new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    @Override
    public synchronized PendingResult<Status> removeLocationUpdates(
        GoogleApiClient client, LocationListener listener) {
      Context context = connectedContext(client);
      android.location.LocationListener forward = registered.remove(listener);
      if (forward != null) DeviceLocation.manager(context).removeUpdates(forward);
      return DeviceLocation.result(client, () -> new Status(LocationSettingsStatusCodes.SUCCESS));
    }
  }

  private static final class Settings implements SettingsApi {
    @Override
    public PendingResult<LocationSettingsResult> checkLocationSettings(
        GoogleApiClient client, LocationSettingsRequest request) {
      // Like the real call, this may be made before the client has connected: it is then checked
      // and answered after onConnected.
      return DeviceLocation.result(client, () -> settingsResult(client.getContext(), request));
    }

    private static LocationSettingsResult settingsResult(Context context, LocationSettingsRequest request) {
      LocationManager lm = DeviceLocation.manager(context);
      boolean ok = DeviceLocation.locationEnabled(lm);
      for (LocationRequest r : request.requests()) {
        // High accuracy needs the GPS provider; the other priorities make do with any provider.
        if (r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
            && !DeviceLocation.isEnabled(lm, LocationManager.GPS_PROVIDER)) {
          ok = false;
        }
      }
      // A failed check always gives SETTINGS_CHANGE_UNAVAILABLE, never RESOLUTION_REQUIRED, so no
      // resolution can be started; the real API reports RESOLUTION_REQUIRED when the user can fix
      // the settings.
      int code = ok ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
      return new LocationSettingsResult(new Status(code));
    }
  }
}
