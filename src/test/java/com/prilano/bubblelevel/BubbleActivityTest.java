/*
 * Robolectric tests of the launcher BubbleActivity, plus the calibrate-then-reset check that the
 * other screen's tests call. Readings go in through the shared Accelerometer, and drawing the
 * bubble view updates its per-frame state. Analytics is checked through the log lines
 * FirebaseAnalytics writes under the tag "FirebaseAnalytics", each the event name, a space, then
 * the bundle. Time is simulated by rewriting stored timestamps in preferences instead of moving
 * the clock, and the main looper is idled after clicks so that fragments and dialogs settle.
 */
package com.prilano.bubblelevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.prilano.bubblelevel2.R;

import common.AnalyticsHelper;

import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** Screen A, the launcher activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubbleActivityTest {

  /**
   * Both are in seconds: THREE_DAYS is 259200, an int like the stored first_open_time, and
   * TWO_DAYS is a long like the stored last_rate_show_time.
   */
  private static final int THREE_DAYS = 3 * 24 * 3600;
  private static final long TWO_DAYS = 2 * 24 * 3600;

  private Accelerometer accelerometer;

  @Before
  public void setUp() {
    accelerometer = new Accelerometer();
    // the helper is app-wide: each test starts the app anew
    AnalyticsHelper.instance.initialized = false;
  }

  private static ActivityController<BubbleActivity> open() {
    return Robolectric.buildActivity(BubbleActivity.class).setup();
  }

  /**
   * Matching the name plus a space keeps "open" from matching a line that starts with
   * "app_open_d3" or any other longer name.
   */
  private static boolean logged(String event) {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
      if (item.msg.startsWith(event + " ")) {
        return true;
      }
    }
    return false;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void opensTheLevelAndLogsTheOpen() {
    BubbleActivity activity = open().get();

    ViewGroup container = activity.findViewById(R.id.bubble_container);
    assertSame(activity.bubbleView, container.getChildAt(0));
    assertTrue(logged("open"));
  }

  @Test
  public void logsTheOpenOnTheFourthDayOnce() {
    open();
    SharedPreferences analytics = AnalyticsHelper.instance.preferences;
    int firstOpen = analytics.getInt("first_open_time", 0);
    // The first open stores the time in seconds; a delta of 1 allows for the clock crossing a
    // second boundary.
    assertEquals(System.currentTimeMillis() / 1000, firstOpen, 1);

    // opened again a little less than three days later
    analytics.edit().putInt("first_open_time", firstOpen - THREE_DAYS + 60).apply();
    AnalyticsHelper.instance.initialized = false;
    open();
    assertFalse(logged("app_open_d3"));

    analytics.edit().putInt("first_open_time", firstOpen - THREE_DAYS - 60).apply();
    AnalyticsHelper.instance.initialized = false;
    open();
    assertTrue(logged("app_open_d3"));
    assertEquals(-1, analytics.getInt("first_open_time", 0));

    // Clearing the log keeps the earlier d3 line from satisfying the check that it is not logged a
    // second time.
    ShadowLog.clear();
    AnalyticsHelper.instance.initialized = false;
    open();
    assertFalse(logged("app_open_d3"));
  }

  @Test
  public void readingsReachTheViewOnlyWhileResumed() {
    ActivityController<BubbleActivity> controller = open();
    BubbleActivity.BubbleView view = controller.get().bubbleView;

    // At the default rotation, sensorX and sensorY take the reading's x and y unchanged.
    accelerometer.tilt(1.5f, -0.8f);
    assertEquals(1.5f, view.sensorX, 0);
    assertEquals(-0.8f, view.sensorY, 0);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    controller.pause();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    // While paused, a new reading leaves sensorX at 1.5; after resume the same reading reaches the
    // view.
    accelerometer.tilt(3f, 3f);
    assertEquals(1.5f, view.sensorX, 0);

    controller.resume();
    accelerometer.tilt(3f, 3f);
    assertEquals(3f, view.sensorX, 0);
  }

  @Test
  public void readingsFollowTheDisplayRotation() {
    BubbleActivity activity = open().get();
    // For the reading x=1, y=2: at 90 the view gets (-y, x) = (-2, 1), at 180 (-x, -y) = (-1, -2),
    // and at 270 (y, -x) = (2, -1).
    float[][] expected = {{-2f, 1f}, {-1f, -2f}, {2f, -1f}};
    int[] rotations = {Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};

    for (int i = 0; i < rotations.length; i++) {
      // The rotation changes on the same activity's display, so each reading must follow the
      // rotation current when it arrives.
      shadowOf(activity.display).setRotation(rotations[i]);
      accelerometer.tilt(1f, 2f);
      assertArrayEquals(expected[i],
          new float[] {activity.bubbleView.sensorX, activity.bubbleView.sensorY}, 0);
    }
  }

  @Test
  public void aTiltPastTheRangeMovesTheBubbleToTheRim() {
    BubbleActivity activity = open().get();

    // A 9.5 tilt on x sets only index 0 of both arrays; a 9.5 tilt the other way on y, drawn for
    // 100 frames, sets only index 3.
    accelerometer.tilt(9.5f, 0f);
    Accelerometer.draw(activity.bubbleView, 1);
    assertArrayEquals(new boolean[] {true, false, false, false}, activity.xQuadrants);
    assertArrayEquals(new boolean[] {true, false, false, false}, activity.yQuadrants);

    accelerometer.tilt(0f, -9.5f);
    Accelerometer.draw(activity.bubbleView, 100);
    assertArrayEquals(new boolean[] {false, false, false, true}, activity.xQuadrants);
    assertArrayEquals(new boolean[] {false, false, false, true}, activity.yQuadrants);
  }

  /**
   * Opens the calibrate dialog from show_calibrate and clicks its calibrate control, then its
   * reset control; shown(tag) is the dialog of the fragment with that tag, or null.
   */
  public static void calibrateThenReset(Activity activity, Accelerometer accelerometer,
      Function<String, Dialog> shown) {
    // The defaults of 9 below make a missing key fail the check instead of passing as a zero after
    // reset.
    SharedPreferences saved = activity.getSharedPreferences("BubblePrefsCalibration", 0);
    accelerometer.tilt(1.5f, -0.8f);

    for (int control : new int[] {R.id.calibrate, R.id.reset}) {
      // Each pass reopens the dialog, since the click on its control has already dismissed it.
      activity.findViewById(R.id.show_calibrate).performClick();
      idle();
      shown.apply("calibrate").findViewById(control).performClick();
      idle();
      assertNull(shown.apply("calibrate"));
      // Calibrate must store the reading (1.5, -0.8); reset must store zeros.
      float zero = control == R.id.calibrate ? 1 : 0;
      assertEquals(1.5f * zero, saved.getFloat("XTare", 9), 0);
      assertEquals(-0.8f * zero, saved.getFloat("YTare", 9), 0);
    }
  }

  @Test
  public void calibrateTakesTheReadingAsZeroAndResetClearsIt() {
    final BubbleActivity activity = open().get();
    calibrateThenReset(activity, accelerometer, new Function<String, Dialog>() {
      @Override
      public Dialog apply(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : dialog.getDialog();
      }
    });

    // a calibration is kept for the next start
    accelerometer.tilt(1.5f, -0.8f);
    activity.onOptionsItemSelected(new RoboMenuItem(1));
    BubbleActivity again = open().get();
    // The new activity's view starts with the tare that menu item 1 stored, 1.5 and -0.8.
    assertEquals(1.5f, again.bubbleView.tareX, 0);
    assertEquals(-0.8f, again.bubbleView.tareY, 0);
  }

  @Test
  public void menuIdsOfBothScreens() {
    BubbleActivity activity = open().get();
    // Both screens write to "BubblePrefsCalibration" with the same menu ids, so one loop checks
    // both.
    com.example.hbubblelevel.BubbleActivity other =
        Robolectric.buildActivity(com.example.hbubblelevel.BubbleActivity.class).setup().get();
    SharedPreferences saved = activity.getSharedPreferences("BubblePrefsCalibration", 0);

    for (Activity screen : new Activity[] {activity, other}) {
      accelerometer.tilt(1f, 2f);
      // With reading (1, 2), item 1 stores YTare 2, item 3 is handled and leaves it, item 2 clears
      // it (the default 1 catches a missing key), and item 4 is not handled.
      assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(1)));
      assertEquals(2f, saved.getFloat("YTare", 0), 0);
      assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(3)));
      assertEquals(2f, saved.getFloat("YTare", 0), 0);
      assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(2)));
      assertEquals(0f, saved.getFloat("YTare", 1), 0);
      assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(4)));
    }
  }

  private static AlertDialog rateDialog(BubbleActivity activity) {
    DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rateee_dialog");
    // Null when the dialog was never shown or has been dismissed.
    return dialog == null ? null : (AlertDialog) dialog.getDialog();
  }

  @Test
  public void backPressOffersTheRatingAndARatingLeavesForGood() {
    BubbleActivity activity = open().get();

    activity.onBackPressed();
    idle();
    // The first press shows the dialog and does not leave; its rate control finishes the activity
    // and logs "rate".
    assertFalse(activity.isFinishing());
    rateDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(activity.isFinishing());
    assertTrue(logged("rate"));

    BubbleActivity again = open().get();
    again.onBackPressed();
    idle();
    // After a rating, the next activity leaves on the first press without showing the dialog.
    assertNull(rateDialog(again));
    assertTrue(again.isFinishing());
  }

  /**
   * If the stored value is T, it becomes T - 172801 seconds, just past the two-day wait.
   */
  private static void twoDaysPass(SharedPreferences preferences) {
    long last = preferences.getLong("last_rate_show_time", 0);
    preferences.edit().putLong("last_rate_show_time", last - TWO_DAYS - 1).apply();
  }

  @Test
  public void notNowPostponesTheRatingTwoDaysAtMostFiveTimes() {
    BubbleActivity activity = open().get();
    activity.onBackPressed();
    idle();
    // a press while the dialog is shown stacks no second one and stays
    activity.onBackPressed();
    idle();
    // The rate dialog remains the only fragment.
    assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    assertFalse(activity.isFinishing());

    rateDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    // "Not now" also finishes the activity, counts one postponement and stores the time in
    // seconds.
    assertTrue(activity.isFinishing());
    assertEquals(1, activity.preferences.getInt("has_postponed_rated", 0));
    assertEquals(System.currentTimeMillis() / 1000, activity.preferences.getLong("last_rate_show_time", 0), 1);

    // within two days the press leaves
    activity = open().get();
    activity.onBackPressed();
    idle();
    assertNull(rateDialog(activity));
    assertTrue(activity.isFinishing());

    // two days later it is offered again, until the fifth "not now"
    for (int postponed = 2; postponed <= 5; postponed++) {
      twoDaysPass(activity.preferences);
      activity = open().get();
      activity.onBackPressed();
      idle();
      rateDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      idle();
      // The stored count follows each pass, from 2 up to 5.
      assertEquals(postponed, activity.preferences.getInt("has_postponed_rated", 0));
    }
    twoDaysPass(activity.preferences);
    activity = open().get();
    activity.onBackPressed();
    idle();
    // After the fifth "not now", even past the two-day wait, the press leaves without the dialog.
    assertNull(rateDialog(activity));
    assertTrue(activity.isFinishing());
  }
}
