// Stand-in for Google Maps' GoogleMap (play-services-maps): keeps markers, lines, ground
// overlays, the camera (target + zoom), UiSettings, the my-location flag and the listeners; it
// draws nothing. Every camera change is followed by one onCameraIdle, posted to the main looper
// (as a real map reports once the camera settles). Test hooks standing for the user's gestures:
// getMarkers(), clickMarker(Marker), clickMap(LatLng), clickMyLocationButton().
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
  public interface OnCameraIdleListener {
    void onCameraIdle();
  }

  public interface OnMapClickListener {
    void onMapClick(LatLng point);
  }

  public interface OnMarkerClickListener {
    boolean onMarkerClick(Marker marker);
  }

  public interface OnMyLocationButtonClickListener {
    boolean onMyLocationButtonClick();
  }

  private static final float MIN_ZOOM = 2f;
  private static final float MAX_ZOOM = 21f;
  /** Width of the whole world, in dp, at zoom 0 (one 256 dp tile). */
  private static final double WORLD_DP = 256.0;

  private final Fragment host;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<Marker> markers = new ArrayList<>();
  private final List<Polyline> polylines = new ArrayList<>();
  private final List<GroundOverlay> groundOverlays = new ArrayList<>();
  private final UiSettings uiSettings = new UiSettings();
  private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
  private boolean myLocationEnabled;
  private boolean idlePending;
  private int nextMarkerId;
  private OnCameraIdleListener cameraIdleListener;
  private OnMapClickListener mapClickListener;
  private OnMarkerClickListener markerClickListener;
  private OnMyLocationButtonClickListener myLocationButtonClickListener;

  GoogleMap(Fragment host) {
    this.host = host;
  }

  public Marker addMarker(MarkerOptions options) {
    if (options.getPosition() == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
    Marker marker = new Marker("m" + nextMarkerId++, options, markers);
    markers.add(marker);
    return marker;
  }

  /**
   * The PolylineOptions are ignored, so the line gets no points or style; the real map builds the
   * line from them.
   */
  public Polyline addPolyline(PolylineOptions options) {
    Polyline line = new Polyline(polylines);
    polylines.add(line);
    return line;
  }

  public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
    if (options.getImage() == null) throw new IllegalArgumentException("Options doesn't specify an image");
    if (options.getLocation() == null) throw new IllegalArgumentException("Options doesn't specify a position");
    // Beyond the image and position checks the options are ignored here, while the real map places
    // and sizes the overlay from them.
    GroundOverlay overlay = new GroundOverlay(groundOverlays);
    groundOverlays.add(overlay);
    return overlay;
  }

  public void moveCamera(CameraUpdate update) {
    camera = resolve(update);
    scheduleIdle();
  }

  /** No animation here: the camera ends where the animation would. */
  public void animateCamera(CameraUpdate update) {
    moveCamera(update);
  }

  public CameraPosition getCameraPosition() {
    return camera;
  }

  /**
   * Always 21 here; the real map's maximum depends on the map type at the camera position.
   */
  public float getMaxZoomLevel() {
    return MAX_ZOOM;
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  public void setMyLocationEnabled(boolean enabled) {
    Context c = host.getContext();
    if (enabled && c != null
        && c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
    }
    myLocationEnabled = enabled;
  }

  public void setOnCameraIdleListener(OnCameraIdleListener listener) {
    cameraIdleListener = listener;
  }

  public void setOnMapClickListener(OnMapClickListener listener) {
    mapClickListener = listener;
  }

  public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    markerClickListener = listener;
  }

  public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    myLocationButtonClickListener = listener;
  }

  // ---- test hooks: the user's gestures on a real map ----

  /** The markers now on the map (a snapshot, in the order they were added). */
  public List<Marker> getMarkers() {
    return Collections.unmodifiableList(new ArrayList<>(markers));
  }

  /** Taps a marker: the click listener, and unless it consumed the tap, centre on the marker. */
  public void clickMarker(Marker marker) {
    if (!markers.contains(marker)) throw new IllegalArgumentException(marker + " is not on this map");
    boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
    if (!consumed) animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
  }

  /** Taps the map (not a marker) at point. */
  public void clickMap(LatLng point) {
    if (mapClickListener != null) mapClickListener.onMapClick(point);
  }

  /**
   * Taps the my-location button. Returns false (nothing happens) when the button is not shown:
   * the my-location layer is off or UiSettings hides the button. Unless the listener consumes the
   * tap, the camera centres on the device's last known location, if any.
   */
  public boolean clickMyLocationButton() {
    if (!myLocationEnabled || !uiSettings.isMyLocationButtonEnabled()) return false;
    boolean consumed = myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick();
    Location here = consumed ? null : lastKnownLocation();
    if (here != null) {
      animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(here.getLatitude(), here.getLongitude()), camera.zoom));
    }
    return true;
  }

  // ---- internals ----

  private void scheduleIdle() {
    if (idlePending) return;
    idlePending = true;
    main.post(() -> {
      idlePending = false;
      if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    });
  }

  private CameraPosition resolve(CameraUpdate u) {
    if (u.bounds == null) return CameraPosition.fromLatLngZoom(u.target, clampZoom(u.zoom));
    return CameraPosition.fromLatLngZoom(u.bounds.getCenter(), fitZoom(u.bounds, u.padding));
  }

  private static float clampZoom(float zoom) {
    return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
  }

  /**
   * Largest zoom at which the bounds fit the map view less padding on each side, in Web Mercator
   * (the world is 256 dp wide at zoom 0). Before layout the screen size stands for the view.
   */
  private float fitZoom(LatLngBounds b, int padding) {
    View view = host.getView();
    DisplayMetrics dm = host.getContext() != null ? host.getResources().getDisplayMetrics() : null;
    float density = dm != null ? dm.density : 1f;
    // Before layout this falls back to the screen size, or 1080 by 1920 px with no context; the
    // real map throws IllegalStateException when moved to bounds before it has a size.
    int w = view != null && view.getWidth() > 0 ? view.getWidth() : (dm != null ? dm.widthPixels : 1080);
    int h = view != null && view.getHeight() > 0 ? view.getHeight() : (dm != null ? dm.heightPixels : 1920);
    double wDp = Math.max(1, w - 2 * padding) / density;
    double hDp = Math.max(1, h - 2 * padding) / density;
    double lngFraction = (b.northeast.longitude - b.southwest.longitude) / 360.0;
    double latFraction = (mercatorY(b.northeast.latitude) - mercatorY(b.southwest.latitude)) / (2 * Math.PI);
    double zoom = MAX_ZOOM;
    if (lngFraction > 0) zoom = Math.min(zoom, log2(wDp / WORLD_DP / lngFraction));
    if (latFraction > 0) zoom = Math.min(zoom, log2(hDp / WORLD_DP / latFraction));
    return clampZoom((float) zoom);
  }

  private static double mercatorY(double latitude) {
    double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
    return Math.log(Math.tan(Math.PI / 4 + lat / 2));
  }

  private static double log2(double x) {
    return Math.log(x) / Math.log(2);
  }

  /** The newest last-known fix of the enabled GPS / network providers, as the blue dot would show. */
  private Location lastKnownLocation() {
    Context c = host.getContext();
    if (c == null) return null;
    LocationManager lm = (LocationManager) c.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    Location best = null;
    for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      Location l = lm.isProviderEnabled(p) ? lm.getLastKnownLocation(p) : null;
      if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
    }
    return best;
  }
}
