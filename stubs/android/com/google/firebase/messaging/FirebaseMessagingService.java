// Stand-in for Firebase's FirebaseMessagingService (firebase-messaging): a plain Service with the
// two callbacks the push service invokes. A run delivers a message the way the push service
// would, by calling onMessageReceived on the created service. onCreate also hands the application
// context to the FirebaseApp stand-in (see com.google.firebase.FirebaseApp).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import com.google.firebase.FirebaseApp;

public class FirebaseMessagingService extends Service {
  public FirebaseMessagingService() {}

  @Override
  public void onCreate() {
    super.onCreate();
    FirebaseApp.initializeApp(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public void onMessageReceived(RemoteMessage message) {}

  public void onNewToken(String token) {}
}
