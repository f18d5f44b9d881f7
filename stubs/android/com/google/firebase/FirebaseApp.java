// Stand-in for Firebase's FirebaseApp (firebase-common): only what FirebaseInstanceId needs, the
// application context of the default app. On a device Firebase's own content provider
// (FirebaseInitProvider, merged into the manifest) initialises it at process start; there is no
// such provider here and the app never calls initializeApp, so the stand-ins that are handed a
// Context stand in for that provider: FirebaseMessagingService.onCreate, GoogleApiClient.Builder
// and GeofencingClient (LocatorActivity builds its GoogleApiClient in onCreate, before it asks
// for the push token). A different Application (Robolectric makes one per test) replaces it.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
  private static FirebaseApp defaultApp;

  private final Context applicationContext;

  private FirebaseApp(Context applicationContext) {
    this.applicationContext = applicationContext;
  }

  public static synchronized FirebaseApp initializeApp(Context context) {
    Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    if (defaultApp == null || defaultApp.applicationContext != app) defaultApp = new FirebaseApp(app);
    return defaultApp;
  }

  public static synchronized FirebaseApp getInstance() {
    if (defaultApp == null) {
      throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
    }
    return defaultApp;
  }

  public Context getApplicationContext() {
    return applicationContext;
  }
}
