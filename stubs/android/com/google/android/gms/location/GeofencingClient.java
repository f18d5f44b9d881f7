// Stand-in for Google Play services' GeofencingClient (play-services-location). Fences are kept
// in one registry per application (so a fence added through one client can be removed through
// another). While any fence exists the registry listens to the application's LocationManager
// (all providers but passive, main looper). A fix that enters a fence (distance <= radius, after
// being outside) fires the fence's PendingIntent once with pendingIntent.send(context, 0, fillIn);
// it fires again only after a fix outside. On add, INITIAL_TRIGGER_ENTER fires at once (posted to
// the main looper) when the newest last-known location is already inside. Fill-in extras:
// EXTRA_TRANSITION (as the real API's intent) = GEOFENCE_TRANSITION_ENTER, EXTRA_TRIGGERING_LOCATION
// = the fix, and EXTRA_REQUEST_IDS (stand-in only; the real intent carries parcelled fences) =
// the fence ids. Fences past their expiration time are dropped.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {
  static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
  static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";
  static final String EXTRA_REQUEST_IDS = "com.google.android.location.intent.extra.geofence_request_ids";
  /** GeofenceStatusCodes values of the real API. */
  private static final int GEOFENCE_NOT_AVAILABLE = 1000;
  private static final int GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION = 1004;

  private static final Map<Context, Registry> REGISTRIES = new WeakHashMap<>();

  private final Registry registry;

  public GeofencingClient(Context context) {
    Context app = context.getApplicationContext();
    // Initializes FirebaseApp, which the real GeofencingClient does not do.
    FirebaseApp.initializeApp(app);
    synchronized (REGISTRIES) {
      Registry r = REGISTRIES.get(app);
      if (r == null) REGISTRIES.put(app, r = new Registry(app));
      registry = r;
    }
  }

  public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
    Context app = registry.app;
    if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return Tasks.forException(new ApiException(new Status(GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION)));
    }
    if (!DeviceLocation.locationEnabled(registry.lm)) {
      return Tasks.forException(new ApiException(new Status(GEOFENCE_NOT_AVAILABLE)));
    }
    registry.add(request, pendingIntent);
    return Tasks.forResult(null);
  }

  public Task<Void> removeGeofences(List<String> geofenceRequestIds) {
    registry.remove(geofenceRequestIds);
    return Tasks.forResult(null);
  }

  private static final class Registered {
    final Geofence fence;
    final PendingIntent intent;
    boolean inside;

    Registered(Geofence fence, PendingIntent intent) {
      this.fence = fence;
      this.intent = intent;
    }

    boolean contains(Location l) {
      float[] d = new float[1];
      Location.distanceBetween(fence.getLatitude(), fence.getLongitude(), l.getLatitude(), l.getLongitude(), d);
      return d[0] <= fence.getRadius();
    }

    boolean expired() {
      long t = fence.getExpirationTime();
      return t != Geofence.NEVER_EXPIRE && SystemClock.elapsedRealtime() >= t;
    }
  }

  private static final class Registry implements android.location.LocationListener {
    final Context app;
    final LocationManager lm;
    final Handler main = new Handler(Looper.getMainLooper());
    final Map<String, Registered> fences = new LinkedHashMap<>();
    boolean listening;

    Registry(Context app) {
      this.app = app;
      this.lm = DeviceLocation.manager(app);
    }

    synchronized void add(GeofencingRequest request, PendingIntent pendingIntent) {
      Location last = DeviceLocation.lastLocation(app);
      boolean triggerEnter = (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
      for (Geofence g : request.getGeofences()) {
        Registered r = new Registered(g, pendingIntent);
        r.inside = last != null && r.contains(last);
        fences.put(g.getRequestId(), r); // same id replaces the old fence
        if (r.inside && triggerEnter && entersFire(r)) {
          main.post(() -> fire(r, last));
        }
      }
      if (!listening && !fences.isEmpty()) {
        listening = true;
        DeviceLocation.listen(lm, this);
      }
    }

    synchronized void remove(List<String> ids) {
      for (String id : ids) fences.remove(id);
      stopIfEmpty();
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
      List<Registered> entered = new ArrayList<>();
      for (Iterator<Registered> it = fences.values().iterator(); it.hasNext(); ) {
        Registered r = it.next();
        // An expired fence is dropped only when the next fix arrives, so location updates keep
        // running until then; the real service drops it at its expiration time.
        if (r.expired()) {
          it.remove();
          continue;
        }
        boolean inside = r.contains(location);
        // Leaving a fence only clears inside and sends no exit intent, whereas the real API fires
        // for fences that ask for GEOFENCE_TRANSITION_EXIT.
        if (inside && !r.inside && entersFire(r)) entered.add(r);
        r.inside = inside;
      }
      for (Registered r : entered) fire(r, location);
      stopIfEmpty();
    }

    private static boolean entersFire(Registered r) {
      return (r.fence.getTransitionTypes() & Geofence.GEOFENCE_TRANSITION_ENTER) != 0;
    }

    private void fire(Registered r, Location location) {
      synchronized (this) {
        if (fences.get(r.fence.getRequestId()) != r) return; // removed or replaced meanwhile
      }
      Intent fillIn = new Intent();
      fillIn.putExtra(EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER);
      fillIn.putExtra(EXTRA_TRIGGERING_LOCATION, location);
      ArrayList<String> ids = new ArrayList<>();
      ids.add(r.fence.getRequestId());
      fillIn.putStringArrayListExtra(EXTRA_REQUEST_IDS, ids);
      try {
        r.intent.send(app, 0, fillIn);
      } catch (PendingIntent.CanceledException e) {
        synchronized (this) { // a cancelled PendingIntent drops its fences, as on a device
          fences.values().removeIf(f -> f.intent.equals(r.intent));
          stopIfEmpty();
        }
      }
    }

    private void stopIfEmpty() {
      if (listening && fences.isEmpty()) {
        listening = false;
        lm.removeUpdates(this);
      }
    }
  }
}
