// Stand-in for Google Maps' Marker (play-services-maps): a marker on a GoogleMap with its id,
// position, icon and snippet. remove() takes it off the map's live marker list.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
  private final String id;
  private final LatLng position;
  private final BitmapDescriptor icon;
  private final Collection<Marker> owner;
  private String snippet;
  private boolean removed;

  /** Made by GoogleMap.addMarker; owner is the map's live marker list. */
  public Marker(String id, MarkerOptions options, Collection<Marker> owner) {
    this.id = id;
    this.position = options.getPosition();
    this.icon = options.getIcon();
    this.owner = owner;
  }

  public String getId() {
    return id;
  }

  public LatLng getPosition() {
    return position;
  }

  public String getSnippet() {
    return snippet;
  }

  public void setSnippet(String snippet) {
    this.snippet = snippet;
  }

  public void remove() {
    if (removed) return;
    removed = true;
    owner.remove(this);
  }

  @Override
  public String toString() {
    return "Marker{" + id + " at " + position + (removed ? ", removed" : "") + "}";
  }
}
