package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which no package registry reachable here serves. Analytics is
 * a remote service and is not rebuilt: this writes each event to the log (tag "FirebaseAnalytics")
 * so that a run can see what the app reports.
 */
public final class FirebaseAnalytics {

  private static FirebaseAnalytics instance;

  private FirebaseAnalytics() {
  }

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  public void logEvent(String name, Bundle params) {
    // Only writes the log; Firebase Analytics uploads the event.
    Log.i("FirebaseAnalytics", name + " " + params);
  }
}
