// Stand-in for Google Play services' SettingsApi (play-services-location); implemented by
// LocationServices.SettingsApi against android.location.LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface SettingsApi {
  PendingResult<LocationSettingsResult> checkLocationSettings(
      GoogleApiClient client, LocationSettingsRequest request);
}
