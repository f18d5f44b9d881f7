// Stand-in for Google Maps' UiSettings (play-services-maps): whether the my-location button is
// shown (it shows only while the my-location layer is on, see GoogleMap.clickMyLocationButton).
package com.google.android.gms.maps;

public final class UiSettings {
  private boolean myLocationButtonEnabled = true;

  UiSettings() {}

  public void setMyLocationButtonEnabled(boolean enabled) {
    myLocationButtonEnabled = enabled;
  }

  public boolean isMyLocationButtonEnabled() {
    return myLocationButtonEnabled;
  }
}
