/*
 * Runs an accelerometer bubble level with a round disk, horizontal and vertical bars, and a text
 * box showing the X and Y readings. onCreate gets the system services and preferences, then builds
 * BubbleView; onResume registers that view as the sensor listener and acquires a screen-bright
 * wake lock, and onPause undoes both. onSensorChanged only stores the reading mapped to the screen
 * rotation, while onDraw subtracts the saved tare, eases towards the reading, draws, and calls
 * invalidate to request the next frame. Calibration, from the dialog or menu items 1 and 2, writes
 * the tare to its own preferences file. A back press can first show a rate dialog, and onRate
 * updates the prompt counters and can finish the back action.
 */
package com.prilano.bubblelevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextPaint;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.prilano.bubblelevel2.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import common.AnalyticsHelper;
import common.CalibrateDialog;
import rate.RateDialog;

import java.text.NumberFormat;
import java.util.Locale;

public class BubbleActivity extends FragmentActivity
  implements RateDialog.OnRateListener
{

  /**
   * Shows the rate prompt instead of leaving, but only while show_rate_counter is below 1. The
   * prompt appears on the first back press, which also sets has_rated_1. After that it appears
   * only if it has been postponed fewer than 5 times and more than two days (172800 seconds) have
   * passed since the last "not now". Example: postponed twice, last shown three days ago, so the
   * prompt appears and this back press is consumed.
   */
  @Override
  public final void onBackPressed() {

    boolean showRate = false;

    int showRateCounter = preferences.getInt("show_rate_counter", 0);

    if (showRateCounter < 1) {

      if (!preferences.getBoolean("has_rated_1", false)) {
        preferences.edit().putBoolean("has_rated_1", true).apply();
        showRate = true;
      }
      else if (preferences.getInt("has_postponed_rated", 0) < 5) {

        if (System.currentTimeMillis() / 1000 > preferences.getLong("last_rate_show_time", 0) + 3600 * 24 * 2) {
          showRate = true;
        }
      }
    }


    if (showRate) {
      String appName = getResources().getString(R.string.app_name);

      // The tag check keeps a second dialog from stacking. The back press is still consumed here
      // because showRate stays true.
      if (getSupportFragmentManager().findFragmentByTag("rateee_dialog") == null) {
        RateDialog rateDialog = new RateDialog();
        rateDialog.setArguments(new Bundle());

        Bundle args = new Bundle();
        args.putString("app_name", appName);
        args.putInt("action", 1);
        // This Bundle replaces the empty one set above. onRate treats action 1 as a request to
        // finish the back press once the user answers.
        rateDialog.setArguments(args);

        rateDialog.setCancelable(true);
        rateDialog.show(getSupportFragmentManager(), "rateee_dialog");
      }
    }

    if (!showRate)
      super.onBackPressed();
  }

  /**
   * xScale and yScale are pixels per reading unit for the disk bubble, and xRange and yRange are
   * the same for the bar bubbles. The BubbleView constructor multiplies all four by the disk
   * bitmap size divided by 330.
   */
  public float xScale  = 17;
  public float yScale  = 17;
  public float xRange  = 20;
  public float yRange  = 20;
  /**
   * Multiplies the eased reading before it is shown as text and tested against the ±46 and 58
   * thresholds. Bubble positions use the unscaled values.
   */
  public float sensitivity = 6.164f;

  public SharedPreferences preferences;
  public SensorManager sensorManager;
  public Display display = null;
  public PowerManager powerManager = null;
  public WindowManager windowManager = null;
  public PowerManager.WakeLock wakeLock = null;
  public boolean ready;
  public boolean xDisabled;
  public boolean wasTilted;
  /**
   * Rebuilt each frame in the off-disk drawing branch. Index 0 is the right side, 1 the top, 2 the
   * left side and 3 the bottom, and at most one entry per bar is true.
   */
  public boolean xQuadrants[] = new boolean[] {false, false, false, false};
  public boolean yQuadrants[] = new boolean[] {false, false, false, false};

  public BubbleView bubbleView;

  public CalibrateDialog calibrateDialog;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

    // Activity-private store for the rate prompt counters. Calibration tares are kept in a
    // separate file.
    preferences = getPreferences(Context.MODE_PRIVATE);

    // one-time analytics setup; logs "app_open_d3" once more than three days after the first open
    AnalyticsHelper analyticsHelper = AnalyticsHelper.instance;
    Context applicationContext = getApplicationContext();
    if (!analyticsHelper.initialized) {
      try {
        analyticsHelper.firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext);
        analyticsHelper.initialized = true;
        analyticsHelper.preferences = applicationContext.getSharedPreferences(
            applicationContext.getPackageName() + ".analytics", Context.MODE_PRIVATE);

        int now = (int) (System.currentTimeMillis() / 1000L);

        // first_open_time is 0 when unset, the first open in epoch seconds once recorded, and -1
        // after the event is logged, so later launches skip this block.
        if (analyticsHelper.preferences.getInt("first_open_time", 0) != -1) {
          if (analyticsHelper.preferences.getInt("first_open_time", 0) == 0) {
            analyticsHelper.preferences.edit().putInt("first_open_time", now).apply();
          }
          else if (now - analyticsHelper.preferences.getInt("first_open_time", now) > 259200) {
            analyticsHelper.logEvent("app_open_d3");
            analyticsHelper.preferences.edit().putInt("first_open_time", -1).apply();
          }
        }
      }
      catch (Throwable e) {
        // A failure leaves initialized false, so the next onCreate tries again.
        analyticsHelper.initialized = false;
      }
    }

    AnalyticsHelper.instance.logEvent("open");

    calibrateDialog = new CalibrateDialog();
    calibrateDialog.setArguments(new Bundle());
    // Stores the current mapped reading as the tare, so onDraw's corrected value becomes zero in
    // this pose. Menu item 1 does the same.
    calibrateDialog.calibrateClickListener = new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        //calibrate
        bubbleView.tareX = bubbleView.sensorX;
        bubbleView.tareY = bubbleView.sensorY;
        bubbleView.saveTare();

        calibrateDialog.dismiss();
      }
    };

    calibrateDialog.resetClickListener = new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        bubbleView.tareX = 0;
        bubbleView.tareY = 0;
        bubbleView.saveTare();

        calibrateDialog.dismiss();
      }
    };


    if (windowManager != null) {
      display = windowManager.getDefaultDisplay();
    }

    if (powerManager != null) {
      // Acquired in onResume and released in onPause, so the screen stays on only while the
      // activity is in the foreground.
      wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());
    }

    // Must come after sensorManager is set, because the constructor uses it to look up the
    // accelerometer.
    bubbleView = new BubbleView(this);

    RelativeLayout relativeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_bubble, null, false);

    LinearLayout bubbleContainer = relativeLayout.findViewById(R.id.bubble_container);

    bubbleContainer.addView(bubbleView);
    bubbleContainer.setGravity(Gravity.CENTER);
    setContentView(relativeLayout);

    findViewById(R.id.show_calibrate).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        if (calibrateDialog != null) {
          // Prevents showing the same fragment instance a second time while it is already
          // attached.
          if (!calibrateDialog.isAdded())
            calibrateDialog.show(getSupportFragmentManager(), "calibrate");
        }

      }
    });
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    // Ids 1 and 2 match the dialog's calibrate and reset actions. Id 3 is consumed with no action,
    // and any other id returns false.
    switch (item.getItemId()) {
      case 1: {
        bubbleView.tareX = bubbleView.sensorX;
        bubbleView.tareY = bubbleView.sensorY;

        bubbleView.saveTare();

        result = true;
      }
      break;

      case 2: {
        bubbleView.tareX = 0;
        bubbleView.tareY = 0;

        bubbleView.saveTare();

        result = true;
      }
      break;

      case 3: {
        result = true;
      }
      break;
    }

    return result;
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
  }

  @Override
  public final void onStart() {
    super.onStart();
  }

  @Override
  public final void onPause() {
    super.onPause();

    // Stops sensor callbacks while paused. The last stored reading stays in sensorX and sensorY.
    if (null != bubbleView && null != sensorManager)
      sensorManager.unregisterListener(bubbleView);

    if (null != wakeLock)
      wakeLock.release();
  }

  @Override
  public final void onResume() {
    super.onResume();

    if (wakeLock != null) {
      wakeLock.acquire();
    }

    // With no accelerometer, nothing is registered and the reading stays at its initial 0,0.
    if (bubbleView != null && sensorManager != null && bubbleView.accelerometer != null) {
      sensorManager.registerListener(bubbleView, bubbleView.accelerometer, SensorManager.SENSOR_DELAY_UI);
    }
  }

  /**
   * Has three outcomes. Any real rating sets show_rate_counter to 1, which ends all future
   * prompts; a rating of 4 or more returns early after finishing the back press. "Not now" records
   * the time and increments has_postponed_rated, which starts the two-day wait. Example: two "not
   * now" answers leave has_postponed_rated at 2.
   */
  @Override
  public final void onRate(float rating, boolean notNow, int action) {
    if (!notNow && rating >= 4.0f) {
      AnalyticsHelper.instance.logEvent("rate", "stars", "" + rating, "action", "rated");

      preferences.edit().
        putInt("show_rate_counter", 1).
        apply();

      switch (action) {
        case 1:
          // Calls the superclass directly so the prompt check in this class's onBackPressed is
          // skipped.
          super.onBackPressed();
          return;
      }

    }
    else if (!notNow) {
      AnalyticsHelper.instance.logEvent("rate", "stars", "" + rating, "action", "rated");

      preferences.edit().
        putInt("show_rate_counter", 1).
        apply();
    }

    else {
      AnalyticsHelper.instance.logEvent("rate", "action", "not_now");

      preferences.edit().
        putLong("last_rate_show_time", System.currentTimeMillis() / 1000).
        apply();

      preferences.edit().
        putInt("has_postponed_rated", 1 +
          preferences.getInt("has_postponed_rated", 0)).
        apply();
    }

    switch (action) {
      case 1:
        super.onBackPressed();
        return;
    }
  }

  /**
   * The level's drawing surface and accelerometer listener, reading and writing the enclosing
   * activity's scale fields, flags and display.
   */
  public final class BubbleView extends View
      implements SensorEventListener {
    public Sensor accelerometer;
    /**
     * Accelerometer values in m/s², already mapped to screen axes by onSensorChanged.
     */
    public float sensorX;
    public float sensorY;
    /**
     * Subtracted from sensorX and sensorY in onDraw. Loaded from and saved to
     * BubblePrefsCalibration.
     */
    public float tareX;
    public float tareY;
    public Bitmap bgNormal;
    public Bitmap bgHv;
    public Bitmap bgHvRotated;
    public Bitmap centerDot;
    public Bitmap bgHorizontal;
    public Bitmap bgHorizontalRotated;
    public Bitmap bubbleNormal;
    public Bitmap bubbleSquare;
    public Bitmap bubbleSquareRotated;
    public Bitmap bubbleMargin;
    public Bitmap bubbleH;
    public Bitmap marginRotated90;
    public Bitmap marginRotated180;
    public Bitmap marginRotated270;
    public Bitmap bubbleHRotated;
    public TextPaint textPaint;
    public Bitmap textBox;
    public Rect textBounds = new Rect();
    public Matrix matrix;
    /**
     * Eased values that persist across frames. A value of exactly 0 counts as unset and is reset
     * to the reading.
     */
    public float smoothX;
    public float smoothY;


    public BubbleView(Context context) {
      super(context);

      textPaint = new TextPaint();
      textPaint.setAntiAlias(true);
      textPaint.setTextSize(50);
      textPaint.setTypeface(Typeface.SERIF);
      textPaint.setTextAlign(Paint.Align.LEFT);
      textPaint.setColor(0xffbfbfbf);

      matrix = new Matrix();

      // Resets the activity's flags, since they live in the outer class.
      ready = false;
      xDisabled = false;
      wasTilted = false;

      smoothX = 0;
      smoothY = 0;

      if (sensorManager != null)
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

      SharedPreferences prefs = getSharedPreferences(
          "BubblePrefsCalibration", Context.MODE_PRIVATE);

      tareX = prefs.getFloat("XTare", 0.0f);
      tareY = prefs.getFloat("YTare", 0.0f);

      BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
      bitmapOptions.inDither = true;
      // RGB_565 stores 16 bits per pixel with no alpha channel.
      bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;

      // This local matrix hides the field. At 90 degrees it produces every "Rotated" bitmap above
      // marginRotated180; it is then set to 180 and 270.
      Matrix matrix = new Matrix();
      matrix.setRotate(90);

      bgNormal = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bubble_normal, bitmapOptions);

      bgHv = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bubble_hv, bitmapOptions);
      bgHvRotated = Bitmap.createBitmap(bgHv, 0, 0, bgHv.getWidth(), bgHv.getHeight(), matrix, false);

      centerDot = BitmapFactory.decodeResource(getResources(), R.drawable.gcenter, bitmapOptions);

      bgHorizontal = BitmapFactory.decodeResource(getResources(), R.drawable.ghorizontal, bitmapOptions);
      bgHorizontalRotated = Bitmap.createBitmap(bgHorizontal, 0, 0, bgHorizontal.getWidth(), bgHorizontal.getHeight(), matrix, false);

      bubbleNormal = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_normal, bitmapOptions);
      bubbleSquare = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_sq, bitmapOptions);

      textBox = BitmapFactory.decodeResource(getResources(), R.drawable.textbox, bitmapOptions);

      bubbleSquareRotated = Bitmap.createBitmap(bubbleSquare, 0, 0, bubbleSquare.getWidth(), bubbleSquare.getHeight(), matrix, false);

      bubbleMargin = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_margin, bitmapOptions);
      bubbleH = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_h, bitmapOptions);

      marginRotated90 = Bitmap.createBitmap(bubbleMargin, 0, 0, bubbleMargin.getWidth(), bubbleMargin.getHeight(), matrix, false);

      matrix.setRotate(180);
      marginRotated180 = Bitmap.createBitmap(bubbleMargin, 0, 0, bubbleMargin.getWidth(), bubbleMargin.getHeight(), matrix, false);

      matrix.setRotate(270);
      marginRotated270 = Bitmap.createBitmap(bubbleMargin, 0, 0, bubbleMargin.getWidth(), bubbleMargin.getHeight(), matrix, false);

      // Sizes are relative to a 330-pixel design disk. Example: a 660-pixel-wide bgNormal gives a
      // factor of 2, so xScale becomes 34 and xRange 40.
      float realXScale = bgNormal.getWidth() /330.0f;
      float realYScale = bgNormal.getHeight() /330.0f;

      xRange *= realXScale;
      yRange *= realYScale;

      xScale *= realXScale;
      yScale *= realYScale;

      // Uses the matrix still set to 270 degrees. onDraw replaces this bitmap in the off-disk
      // mode, and hX and hY read its size.
      bubbleHRotated = Bitmap.createBitmap(bubbleH, 0, 0, bubbleH.getWidth(), bubbleH.getHeight(), matrix, false);
    }

    @Override
    public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      float sensorXCorrected = sensorX - tareX;
      float sensorYCorrected = sensorY - tareY;

      float width = canvas.getWidth();
      float height = canvas.getHeight();

      // bgNormalWidth comes from the bitmap height and bgNormalHeight from its width. Later
      // positions use them as stored here.
      float bgNormalWidth = bgNormal.getHeight();
      float bgNormalHeight = bgNormal.getWidth();

      float bgHvWidth = bgHv.getWidth();
      float bgHvHeight = bgHv.getHeight();

      float bubbleSize = bubbleNormal.getHeight();

      float squarePanelBubbleSize = bubbleSquare.getHeight();
      float squarePanelBubbleWidth = bubbleSquare.getWidth();

      float marginWidth = bubbleMargin.getWidth();
      float marginHeight = bubbleMargin.getHeight();

      // bgHvOffset is how much wider the bar image is than the disk, and hvOffset is the gap left
      // after the vertical bar's thickness. If that gap is negative, 5 pixels is used. Example: a
      // bar 400×60 and a disk 330 give 70 and 10.
      float bgHvOffset = bgHvWidth - bgNormalWidth;

      float hvOffset = bgHvOffset - bgHvHeight;
      if (hvOffset < 0.0f)
        hvOffset = 5.0f;

      float heightMargin = getResources().getDimension(R.dimen.disk_margin_top);

      // One seventeenth of the box width, used as left padding. The Y text starts half a box
      // further right.
      int textBoxSlot = textBox.getWidth() / 17;
      float textBoxY = bgHvOffset - textBox.getHeight() ;
      if (textBoxY < 0) textBoxY = 1;

      float bubbleHalf = bubbleSize / 2.0f;
      // Centres vertically a stack of bgHvWidth plus twice bgHvHeight, which is the horizontal bar
      // above the disk area.
      float top = height / 2.0f - (bgHvWidth + bgHvHeight * 2.0f) / 2.0f;

      // ease the displayed tilt towards the sensor reading
      if (0.0f == smoothX) smoothX = sensorXCorrected;
      if (0.0f == smoothY) smoothY = sensorYCorrected;

      // These two lines move the value one sixth of the way to the reading, upwards or downwards.
      // A gap within ±0.01 leaves it unchanged. Example: smoothX 1.0 and a reading of 1.6 give
      // 1.1.
      float levelX = sensorXCorrected - smoothX < 0.01 ? smoothX : smoothX + (sensorXCorrected - smoothX) / 6;
      levelX = sensorXCorrected - smoothX > -0.01 ? levelX : levelX + (sensorXCorrected - smoothX) / 6;

      float levelY = sensorYCorrected - smoothY < 0.01 ? smoothY : smoothY + (sensorYCorrected - smoothY) / 6;
      levelY = sensorYCorrected - smoothY > -0.01 ? levelY : levelY + (sensorYCorrected - smoothY) / 6;

      smoothX = levelX;
      smoothY = levelY;

      // Example: smoothX 1.0 becomes levelX 6.164.
      levelX *= sensitivity;
      levelY *= sensitivity;

      float left = (width / 2.0f) - (bgHvWidth / 2.0f);
      float diskTop = top + bgHvHeight + heightMargin;

      // Places the vertical bar to the right of the disk, separated by the hvOffset gap.
      float verticalBarX = left + bgNormalHeight + hvOffset;

      float normalX = left + bgNormalHeight / 2.0f;
      normalX -= bubbleHalf;

      float normalY = diskTop + bgNormalHeight / 2.0f;
      normalY -= bubbleHalf;

      float squarePanelHorizontalX = left + bgHvWidth / 2.0f;
      squarePanelHorizontalX -= squarePanelBubbleWidth / 2.0f;

      float squarePanelHorizontalY = top + bgHvHeight / 2.0f;
      squarePanelHorizontalY -= squarePanelBubbleSize / 2.0f;

      float squarePanelVerticalX = verticalBarX + bgHvHeight / 2.0f;
      squarePanelVerticalX -= squarePanelBubbleSize / 2.0f;

      float squarePanelVerticalY = diskTop + bgHvWidth / 2.0f;
      squarePanelVerticalY -= squarePanelBubbleWidth / 2.0f;

      // Centres the off-disk bubble on the disk centre, using the size of the current rotated
      // image.
      float hX = left + bgNormalHeight / 2.0f - bubbleHRotated.getWidth() / 2;
      float hY = diskTop + bgNormalHeight / 2.0f - bubbleHRotated.getHeight() / 2;

      double xDeg = 0;
      float xOut = smoothX;
      float yOut = smoothY;

      // beyond the disk radius the bubble is pinned to the rim along the tilt direction
      if (smoothY * smoothY + smoothX * smoothX > 46.24f) {
        // atan covers only -90 to 90 degrees, so π is added when X is negative. Example: X -5 and
        // Y 5 give atan(-1) + π = 3π/4, which is about (-4.95, 4.95). When X is 0, float division
        // gives ±Infinity, and atan returns ±π/2.
        xDeg = Math.atan(smoothY / smoothX);

        if (smoothX < 0) {
          xDeg = Math.PI + xDeg;
        }

        xOut = (float) Math.cos(xDeg) * 7.0f;
        yOut = (float) Math.sin(xDeg) * 7.0f;
      }

      float degrees = (float) (xDeg * 180 / Math.PI);

      // Draw background
      canvas.drawBitmap(bgNormal, left, diskTop, null);
      canvas.drawBitmap(bgHvRotated, verticalBarX, diskTop, null);
      canvas.drawBitmap(bgHv, left, top, null);

      // The text box sits below the disk, offset by textBoxY.
      canvas.drawBitmap(textBox, left, diskTop + bgNormalWidth + textBoxY, null);
      textPaint.setTextSize(textBox.getHeight() / 2);

      if (levelY < 46 && levelY > -46) {

        // Rounds to the nearest 0.2. Example: 3.37 becomes 16.85, rounds to 17, and 34/10 gives
        // 3.4.
        float yr = (Math.round(levelY * 5) * 2) / 10.0f;

        // Uses the locale's decimal separator and always shows one fraction digit, so 2 is shown
        // as 2.0.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
        nf.setMinimumFractionDigits(1);
        String ys = getResources().getString(R.string.coordinate_y, nf.format(yr));

        textPaint.getTextBounds(ys, 0, ys.length(), textBounds);

        canvas.drawText(ys, left + textBoxSlot + textBox.getWidth()/2, diskTop + bgNormalWidth + textBoxY + textBox.getHeight() *0.7f, textPaint);
      }

      if (levelX < 46 && levelX > -46) {

        float xr = (Math.round(levelX * 5) * 2) / 10.0f;

        NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
        nf.setMinimumFractionDigits(1);
        String xs = getResources().getString(R.string.coordinate_x, nf.format(xr));

        textPaint.getTextBounds(xs, 0, xs.length(), textBounds);

        canvas.drawText(xs, left + textBoxSlot, diskTop + bgNormalWidth + textBoxY + textBox.getHeight() *0.7f, textPaint);
      }

      // Reuses sensorXCorrected for the rounded X, or 0 when xDisabled is set, in the tilt checks
      // below.
      if (!xDisabled) {
        sensorXCorrected = (Math.round(levelX * 5) * 2) / 10.0f;
      }
      else {
        sensorXCorrected = 0;
      }

      float roundedY = (Math.round(levelY * 5) * 2) / 10.0f;

      // Set when both rounded values are 0, or when one is 0 and the other is beyond ±45.
      if (!wasTilted &&
          (sensorXCorrected == 0 && roundedY == 0 ||
           sensorXCorrected == 0 && (roundedY > 45 || roundedY < -45) ||
           roundedY == 0 && (sensorXCorrected > 45 || sensorXCorrected < -45)))
      {
        wasTilted = true;
      }

      // Cleared when both are 0, when both are within ±45, or when one is nonzero and the other is
      // beyond ±45. The non-short-circuit | gives the same result as || here.
      if (wasTilted &&
          ((sensorXCorrected == 0 && roundedY == 0) ||
           ( roundedY < 45 && roundedY > -45 && sensorXCorrected < 45 && sensorXCorrected > -45)
           ||
           (sensorXCorrected != 0 && (roundedY > 45 | roundedY < -45)) ||
           (roundedY != 0 && (sensorXCorrected > 45 | sensorXCorrected < -45))
          ))
          wasTilted = false;

      // The normal bubbles are drawn while |levelX| + |levelY| stays under 58. Otherwise the
      // rotated bubble and edge markers are drawn. Example: 40 and 20 give 60, so the off-disk
      // mode is used.
      if (Math.abs(levelX) +
          Math.abs(levelY) < 58) {
        canvas.drawBitmap(bubbleNormal, normalX + xOut * xScale, normalY - yOut * yScale, null);

        canvas.drawBitmap(bubbleSquareRotated, squarePanelVerticalX, squarePanelVerticalY - smoothY * yRange, null);
        canvas.drawBitmap(bubbleSquare, smoothX * xRange + squarePanelHorizontalX, squarePanelHorizontalY, null);
      }
      else {
        matrix.reset();

        matrix.setRotate(360 - degrees + 90);

        // Creates a new rotated bitmap every frame in this mode, turned by 450 minus the tilt
        // angle.
        bubbleHRotated = Bitmap.createBitmap(bubbleH, 0,0, bubbleH.getWidth(), bubbleH.getHeight(), matrix, false);

        canvas.drawBitmap(bubbleHRotated, hX + xScale *xOut, hY - yScale * yOut, null);

        // Cleared so that only the marker chosen this frame is drawn.
        for (int i = 0; i < 4; ++i) {
          xQuadrants[i] = false;
          yQuadrants[i] = false;
        }

        //vertical bar
        if (levelY <= 46 && levelY >= -46 && levelX >= 0) {
          yQuadrants[0] = true;
        }
        else if (levelY <= 46 && levelY >= -46 && levelX <= 0) {
          yQuadrants[2] = true;
        }
        else if (levelY > 0) {
          yQuadrants[1] = true;
        }
        else {
          yQuadrants[3] = true;
        }

        //horizontal bar
        if (levelX <= 46 && levelX >= -46 && levelY >= 0) {
          xQuadrants[1] = true;
        }
        else if (levelX <= 46 && levelX >= -46 && levelY <= 0) {
          xQuadrants[3] = true;
        }
        else if ( levelX > 0) {
          xQuadrants[0] = true;
        }
        else {
          xQuadrants[2] = true;
        }

        if (yQuadrants[0])
          canvas.drawBitmap(marginRotated90,
              verticalBarX + bgHvHeight - marginHeight,
            squarePanelVerticalY - yRange * smoothY,
            null);

        if (yQuadrants[1])
          canvas.drawBitmap(bubbleMargin,
              verticalBarX + bgHvHeight/2 - marginWidth/2,
              diskTop, null);

        if (yQuadrants[2])
          canvas.drawBitmap(marginRotated270,
              verticalBarX,
              squarePanelVerticalY - (smoothY * yRange),
              null);

        if (yQuadrants[3])
          canvas.drawBitmap(marginRotated180,
              verticalBarX + bgHvHeight/2 - marginWidth/2,
              diskTop + bgHvWidth - marginHeight,
              null);

        if (xQuadrants[0])
          canvas.drawBitmap(marginRotated90,
              left + bgHvWidth - marginHeight,
            top + bgHvHeight/2 - marginWidth/2,
            null);

        if (xQuadrants[1])
          canvas.drawBitmap(bubbleMargin,
            smoothX * xRange + squarePanelHorizontalX,
            top,
            null);

        if (xQuadrants[2])
          canvas.drawBitmap(marginRotated270,
            left,
            top + bgHvHeight/2 - marginWidth/2,
            null);

        if (xQuadrants[3])
          canvas.drawBitmap(marginRotated180,
            smoothX * xRange + squarePanelHorizontalX,
            top + bgHvHeight - marginHeight,
            null);
      }

      // The overlays are drawn last so they cover the bubbles and markers.
      canvas.drawBitmap(centerDot, left, diskTop, null);

      canvas.drawBitmap(bgHorizontalRotated, verticalBarX + 1, diskTop, null);

      canvas.drawBitmap(bgHorizontal, left, top - 1, null);

      // Requests another frame immediately, so the view redraws continuously. Because easing
      // advances once per frame, its speed follows the frame rate.
      invalidate();
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public final void onSensorChanged(SensorEvent event){
      // Only accelerometer events change the reading.
      int sensorType = event.sensor.getType();

      if (sensorType != Sensor.TYPE_ACCELEROMETER)
        return;

      float mySensorX = 0.0f;
      float mySensorY = 0.0f;

      // map device axes to screen axes for the current rotation
      if (display != null) {
        // Rotations other than 0, 90 and 180 are handled as ROTATION_270. With no display, the
        // reading is 0,0.
        switch (display.getOrientation()) {
          case Surface.ROTATION_0:
            mySensorX = event.values[0];
            mySensorY = event.values[1];
            break;

          case Surface.ROTATION_90:
            mySensorX = -event.values[1];
            mySensorY = event.values[0];
            break;

          case Surface.ROTATION_180:
            mySensorX = -event.values[0];
            mySensorY = -event.values[1];
            break;

          default :
            mySensorX = event.values[1];
            mySensorY = -event.values[0];
        }
      }

      // Only stores the values; the next frame uses them.
      sensorX = mySensorX;
      sensorY = mySensorY;
    }

    private BubbleActivity outerActivity() {
      return BubbleActivity.this;
    }

    /**
     * Writes to the same file the constructor reads. commit writes synchronously. The new tare
     * takes effect at once because onDraw reads the fields directly.
     */
    void saveTare() {
      SharedPreferences prefs = outerActivity().getSharedPreferences("BubblePrefsCalibration", Context.MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putFloat("XTare", tareX);
          editor.putFloat("YTare", tareY);
          editor.commit();
        }
      }
    }
  }
}
