// Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base): only the error
// dialog. There is no Play services APK here to repair, so the dialog just names the error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
  private GooglePlayServicesUtil() {}

  /** Null for SUCCESS (nothing to show), else a plain dialog; requestCode has no repair flow to start. */
  @Deprecated
  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
    if (errorCode == ConnectionResult.SUCCESS) return null;
    // OK only closes it; Play services' own button opens the Play Store or settings.
    return new AlertDialog.Builder(activity)
        .setTitle("Google Play services")
        .setMessage("Google Play services is not available (error " + errorCode + ").")
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
