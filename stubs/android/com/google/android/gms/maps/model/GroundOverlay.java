// Stand-in for Google Maps' GroundOverlay (play-services-maps): an image laid on a GoogleMap;
// remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
  private final Collection<GroundOverlay> owner;

  /** Made by GoogleMap.addGroundOverlay; owner is the map's list of overlays. */
  public GroundOverlay(Collection<GroundOverlay> owner) {
    this.owner = owner;
  }

  public void remove() {
    owner.remove(this);
  }
}
