package com.prilano.bubblelevel;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start of the app with Robolectric as its host, run by the README's start command and left
 * out of the test run. It does the host's part: an accelerometer in the sensor manager, the
 * manifest's application, then the activity (-Dactivity, by default the launcher) through create,
 * start and resume; the reading -Dtilt=x,y[,z] goes to the activity's listeners, and the window is
 * drawn frame by frame, the last frame written to target/ACTIVITY.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test
  public void start() throws Exception {
    // -Dactivity must name an Activity subclass, or asSubclass throws ClassCastException.
    Class<? extends Activity> activityClass = Class.forName(
        System.getProperty("activity", BubbleActivity.class.getName())).asSubclass(Activity.class);

    // The accelerometer comes before the activity, so the activity finds it when it registers.
    Accelerometer accelerometer = new Accelerometer();

    Activity activity = Robolectric.buildActivity(activityClass).setup().get();

    // For example "1.5,-0.8" gives {1.5, -0.8}, and tilt supplies gravity as z. An empty part
    // throws NumberFormatException.
    String[] tilt = System.getProperty("tilt", "0,0").split(",");
    float[] values = new float[tilt.length];
    for (int i = 0; i < tilt.length; i++) {
      values[i] = Float.parseFloat(tilt[i].trim());
    }
    accelerometer.tilt(values);

    // Sixty frames are drawn of the whole window, not only the level view.
    Bitmap frame = Accelerometer.draw(activity.getWindow().getDecorView(), 60);

    File png = new File("target", activityClass.getName() + ".png");
    // The target folder must exist, or FileOutputStream throws.
    try (OutputStream out = new FileOutputStream(png)) {
      frame.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Prints the events that the analytics stub wrote to the log.
    for (ShadowLog.LogItem event : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
      System.out.println("FirebaseAnalytics: " + event.msg);
    }
    System.out.println("Wrote " + png.getAbsolutePath());
  }
}
