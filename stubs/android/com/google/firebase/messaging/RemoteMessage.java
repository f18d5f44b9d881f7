// Stand-in for Firebase's RemoteMessage (firebase-messaging): a push message's data payload.
// RemoteMessage.Builder(to).addData(k, v).build() makes one, as in the real API (the stand-in
// keeps only the data; "to" is the push service's address, unused here).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Map<String, String> data;

  private RemoteMessage(Map<String, String> data) {
    this.data = Collections.unmodifiableMap(data);
  }

  public Map<String, String> getData() {
    return data;
  }

  public static class Builder {
    private final Map<String, String> data = new LinkedHashMap<>();

    public Builder(String to) {
      if (to == null || to.isEmpty()) throw new IllegalArgumentException("Invalid to: " + to);
    }

    public Builder addData(String key, String value) {
      data.put(key, value);
      return this;
    }

    public RemoteMessage build() {
      return new RemoteMessage(new LinkedHashMap<>(data));
    }
  }
}
