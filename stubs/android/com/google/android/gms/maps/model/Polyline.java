// Stand-in for Google Maps' Polyline (play-services-maps): a line on a GoogleMap; remove() takes
// it off the map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polyline {
  private final Collection<Polyline> owner;

  /** Made by GoogleMap.addPolyline; owner is the map's list of lines. */
  public Polyline(Collection<Polyline> owner) {
    this.owner = owner;
  }

  public void remove() {
    owner.remove(this);
  }
}
