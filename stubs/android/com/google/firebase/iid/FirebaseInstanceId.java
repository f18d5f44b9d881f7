// Stand-in for Firebase's FirebaseInstanceId (firebase-iid). There is no push service to register
// with, so the token is made on the device: a random id and token created once and kept in the
// application's SharedPreferences, so every later call (and a restarted app) gets the same token.
// The context is the default FirebaseApp's (see com.google.firebase.FirebaseApp); before any
// stand-in has seen a context the Task fails with that IllegalStateException.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.UUID;

public class FirebaseInstanceId {
  private static final String PREFS = "com.google.firebase.iid.stand_in";
  private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

  private FirebaseInstanceId() {}

  public static FirebaseInstanceId getInstance() {
    return INSTANCE;
  }

  public Task<InstanceIdResult> getInstanceId() {
    Context context;
    try {
      context = FirebaseApp.getInstance().getApplicationContext();
    } catch (IllegalStateException e) {
      return Tasks.forException(e);
    }
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String id;
    String token;
    synchronized (this) {
      id = prefs.getString("id", null);
      token = prefs.getString("token", null);
      if (id == null || token == null) {
        id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        token = id + ":" + UUID.randomUUID();
        prefs.edit().putString("id", id).putString("token", token).commit();
      }
    }
    final String finalId = id;
    final String finalToken = token;
    return Tasks.forResult(new InstanceIdResult() {
      @Override public String getId() { return finalId; }
      @Override public String getToken() { return finalToken; }
    });
  }
}
