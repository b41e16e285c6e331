package com.prilano.bubblelevel;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The accelerometer that a device has, put into Robolectric's sensor manager before an activity
 * is created; readings go to the listeners that the activity registered.
 */
public final class Accelerometer {

  public final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
  /**
   * Robolectric's manager of the application's sensor service, the one the activity gets.
   */
  public final ShadowSensorManager manager =
      shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));

  public Accelerometer() {
    manager.addSensor(sensor);
  }

  public void tilt(float... values) {
    // A missing z reads as lying flat under gravity. tilt(1.5f) sends {1.5, 0, GRAVITY_EARTH}, and
    // values past the third are ignored.
    float[] reading = {0, 0, SensorManager.GRAVITY_EARTH};
    System.arraycopy(values, 0, reading, 0, Math.min(values.length, 3));
    manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, reading).build());
  }

  /** Draws the view as the screen would, frame after frame; returns the last frame. */
  public static Bitmap draw(View view, int frames) {
    // The view must be laid out; a zero width or height makes createBitmap throw.
    Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    for (int i = 0; i < frames; i++) {
      view.draw(new Canvas(frame));
    }
    return frame;
  }
}
