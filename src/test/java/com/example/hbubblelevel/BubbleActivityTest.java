/*
 * Robolectric tests of the com.example.hbubblelevel level screen, reusing the Accelerometer and
 * the calibrate check of the launcher's test class. Each test builds an activity through create,
 * start and resume, sends readings to the listeners it registered, and draws the bubble view so
 * that each frame's state is updated. Dialog clicks are followed by idling the main looper so that
 * posted work runs. The "rating" preferences persist across activities within a test, so later
 * activities in the same test read the answers earlier ones stored.
 */
package com.example.hbubblelevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import com.prilano.bubblelevel.Accelerometer;
import com.prilano.bubblelevel2.R;

import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** Screen B, from another version of the app, started by its class name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubbleActivityTest {

  /**
   * Made before each test so the sensor is in the sensor manager before open() builds the activity
   * that registers for it.
   */
  private Accelerometer accelerometer;

  @Before
  public void setUp() {
    accelerometer = new Accelerometer();
  }

  /**
   * setup() runs create, start and resume, so the wake lock and the sensor listener are in place
   * when it returns.
   */
  private static ActivityController<BubbleActivity> open() {
    return Robolectric.buildActivity(BubbleActivity.class).setup();
  }

  private static View bubbleView(BubbleActivity activity) {
    return ((ViewGroup) activity.findViewById(R.id.bubble_container)).getChildAt(0);
  }

  /**
   * Runs the tasks queued on the main looper; shown dialogs and click results take effect only
   * after this.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Asserts the latest dialog is still showing before clicking, so a dialog that is already closed
   * fails the test rather than being clicked again; the dialog is returned so the caller can check
   * that the click closed it.
   */
  private static AlertDialog click(int button) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(button).performClick();
    idle();
    return dialog;
  }

  @Test
  public void opensTheLevelAndSetsUpTheRating() {
    ActivityController<BubbleActivity> controller = open();
    BubbleActivity activity = controller.get();

    assertTrue(bubbleView(activity) instanceof BubbleActivity.BubbleView);
    // True once the "postponed" key exists in the "rating" preferences, which initialize writes on
    // the first run.
    assertTrue(activity.rateHelper.isInitialized(activity));
    controller.pause().stop().destroy();
  }

  @Test
  public void readingsReachTheViewOnlyWhileResumed() {
    ActivityController<BubbleActivity> controller = open();
    BubbleActivity activity = controller.get();
    View view = bubbleView(activity);

    // With x at 9.5, y at 0 and z left at gravity, a single drawn frame is enough to set both
    // flags at index 0.
    accelerometer.tilt(9.5f, 0f);
    Accelerometer.draw(view, 1);
    assertTrue(activity.edgeActive[0]);
    assertTrue(activity.cornerActive[0]);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    controller.pause();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertFalse(accelerometer.manager.hasListener((BubbleActivity.BubbleView) view));
    // After pause the opposite tilt, drawn for 100 frames, leaves edgeActive[0] set, so the view
    // no longer takes readings.
    accelerometer.tilt(-9.5f, 0f);
    Accelerometer.draw(view, 100);
    assertTrue(activity.edgeActive[0]);
  }

  @Test
  public void calibrateTakesTheReadingAsZeroAndResetClearsIt() {
    final BubbleActivity activity = open().get();
    // The lambda finds the dialog fragment by tag and returns null once it is dismissed, which the
    // shared check asserts after each click.
    com.prilano.bubblelevel.BubbleActivityTest.calibrateThenReset(activity, accelerometer,
        new Function<String, Dialog>() {
          @Override
          public Dialog apply(String tag) {
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return dialog == null ? null : dialog.getDialog();
          }
        });

    // a calibration is kept for the next start: the same tilt then reads level
    accelerometer.tilt(9.5f, 0f);
    // Menu item 1 stores the current reading as the tare, as menuIdsOfBothScreens checks, so the
    // next activity reads this same tilt as zero.
    activity.onOptionsItemSelected(new RoboMenuItem(1));
    BubbleActivity again = open().get();
    accelerometer.tilt(9.5f, 0f);
    Accelerometer.draw(bubbleView(again), 1);
    assertFalse(again.edgeActive[0]);
  }

  @Test
  public void leavingShowsThePromptThenTheExitPromptThenTheExitDialog() {
    BubbleActivity activity = open().get();

    activity.onBackPressed();
    idle();
    // The first back press counts one showing of the prompt in the activity's static preferences.
    assertEquals(1, BubbleActivity.preferences.getInt("show_rate_counter", 0));
    AlertDialog prompt = click(DialogInterface.BUTTON_POSITIVE);
    assertFalse(prompt.isShowing());
    // the prompt's control ran the exit choice: the exit prompt asks for a rating
    assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertFalse(activity.isFinishing());

    // A second press shows the exit dialog: its negative button stays on the screen, and its
    // positive button, on the third press, finishes the activity.
    activity.onBackPressed();
    idle();
    assertEquals(activity.getString(R.string.exit_pop_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    click(DialogInterface.BUTTON_NEGATIVE);
    assertFalse(activity.isFinishing());

    activity.onBackPressed();
    idle();
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aRatingEndsThePromptsAndNotNowWaitsTwoDaysAtMostFiveTimes() {
    BubbleActivity activity = open().get();
    activity.onBackPressed();
    idle();
    // The prompt's control opens the exit prompt, whose "not now" stores postponed 1 and the
    // current time in seconds.
    click(DialogInterface.BUTTON_POSITIVE);
    click(DialogInterface.BUTTON_NEGATIVE);

    // within two days of "not now" the press leaves
    activity.onBackPressed();
    idle();
    assertTrue(activity.isFinishing());

    SharedPreferences rating = activity.getSharedPreferences("rating", 0);
    // Each pass moves the stored time back by two days and one second; if the click stored T, it
    // becomes T - 172801, and canShowExitPrompt compares now > T - 172801 + 172800 = T - 1, which
    // holds, so each new activity shows the exit prompt again and "not now" raises postponed up to
    // 5.
    for (int postponed = 2; postponed <= 5; postponed++) {
      long last = rating.getLong("last_postponed_time", 0);
      rating.edit().putLong("last_postponed_time", last - 2 * 24 * 3600 - 1).apply();
      activity = open().get();
      activity.onBackPressed();
      idle();
      click(DialogInterface.BUTTON_NEGATIVE);
    }
    // after the fifth "not now" the press leaves at once, whenever it comes
    rating.edit().putLong("last_postponed_time", 0).apply();
    activity = open().get();
    activity.onBackPressed();
    assertTrue(activity.isFinishing());

    // Clearing the count lets the exit prompt show again; its rate control sets rated, after which
    // the next activity leaves at once.
    rating.edit().putInt("postponed", 0).apply();
    activity = open().get();
    activity.onBackPressed();
    idle();
    click(DialogInterface.BUTTON_POSITIVE);
    activity = open().get();
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
