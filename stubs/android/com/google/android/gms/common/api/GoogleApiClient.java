// Stand-in for Google Play services' GoogleApiClient (play-services-base). There is no Play
// services process to bind to, so connect() always succeeds: onConnected(null) is posted to the
// main looper, as the real client reports on its looper. As in the real client, a call made before
// it connects is queued and answers after onConnected has run (enqueue). It also hands the application context
// to the FirebaseApp stand-in (see com.google.firebase.FirebaseApp).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.FirebaseApp;
import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {
  public interface ConnectionCallbacks {
    int CAUSE_SERVICE_DISCONNECTED = 1;
    int CAUSE_NETWORK_LOST = 2;

    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  public abstract void connect();

  public abstract void disconnect();

  public abstract boolean isConnected();

  public abstract Context getContext();

  /**
   * Delivers an API call's result on the main looper: posted at once on a connected client, else
   * run after the connection's onConnected callbacks. A disconnect drops the queued results.
   */
  public abstract void enqueue(Runnable delivery);

  public static final class Builder {
    private final Context context;
    private final List<Api<?>> apis = new ArrayList<>();
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

    public Builder(Context context) {
      this.context = context;
      FirebaseApp.initializeApp(context);
    }

    public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
      apis.add(api);
      return this;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
      callbacks.add(listener);
      return this;
    }

    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
      failedListeners.add(listener);
      return this;
    }

    public GoogleApiClient build() {
      if (apis.isEmpty()) throw new IllegalArgumentException("must call addApi() to add at least one API");
      // Failed-connection listeners are not handed to the client, so none is ever called in this
      // stub; the real client calls them when a connection fails.
      return new Client(context, new ArrayList<>(callbacks));
    }
  }

  private static final class Client extends GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;
    private final List<Runnable> queued = new ArrayList<>();

    Client(Context context, List<ConnectionCallbacks> callbacks) {
      this.context = context;
      this.callbacks = callbacks;
    }

    @Override
    public void connect() {
      if (connected || connecting) return;
      connecting = true;
      main.post(() -> {
        if (!connecting) return; // disconnect() came first
        connecting = false;
        connected = true;
        for (ConnectionCallbacks c : callbacks) c.onConnected(null);
        List<Runnable> deliveries = new ArrayList<>(queued);
        queued.clear();
        for (Runnable delivery : deliveries) delivery.run();
      });
    }

    @Override
    public void enqueue(Runnable delivery) {
      if (connected) {
        main.post(delivery);
      } else {
        queued.add(delivery);
      }
    }

    @Override
    public void disconnect() {
      connecting = false;
      connected = false;
      queued.clear();
    }

    @Override
    public boolean isConnected() {
      return connected;
    }

    @Override
    public Context getContext() {
      return context;
    }
  }
}
