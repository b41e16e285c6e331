package common;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * App-wide analytics: BubbleActivity sets it up once (firebaseAnalytics, preferences) and marks it
 * initialized; events logged before that are dropped.
 */
public class AnalyticsHelper {

  /**
   * This is the only instance, and its state lasts for the whole process.
   */
  public static final AnalyticsHelper instance = new AnalyticsHelper();

  public boolean initialized;
  public FirebaseAnalytics firebaseAnalytics;
  /** The helper's own preferences, holding "first_open_time". */
  public SharedPreferences preferences;

  /**
   * Logs an event with its parameters given as key, value, key, value...
   */
  public void logEvent(String name, String... keysAndValues) {
    if (!initialized) {
      return;
    }

    Bundle params = new Bundle();
    // An odd count drops the last key: "a","1","b" gives only a=1.
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      params.putString(keysAndValues[i], keysAndValues[i + 1]);
    }
    firebaseAnalytics.logEvent(name, params);
  }
}
