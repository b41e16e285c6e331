/*
 * Runs a bubble level screen: an inner view reads the accelerometer, remaps its axes to the
 * display rotation, subtracts a stored tare, smooths the result and draws a round disk bubble, two
 * straight tube bubbles and numeric readouts. The activity owns the system services, the wake lock
 * and the scale fields that the view reads and rescales; onResume acquires the lock and starts
 * sensor listening, and onPause undoes both. The tare is set or cleared from the calibration
 * dialog or menu items 1 and 2 and persisted in the "BubblePrefsCalibration" preferences file.
 * Back presses go through a one-time rate prompt, then a rating exit prompt, then a confirm
 * dialog.
 */
package com.example.hbubblelevel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.text.TextPaint;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.prilano.bubblelevel2.R;
import com.rating.RatePrompt;

import java.text.NumberFormat;
import java.util.Locale;

import rating.RatingHelper;

public class BubbleActivity extends FragmentActivity {

	/**
	 * Called by menu items 1 and 2 after the tare is saved; it does nothing here.
	 */
	public void onCalibrated() {
	}

    // number of back presses, used to decide when to show the exit dialog
    int backPressCount = 0;

	    /**
	     * The positive button finishes the activity; the negative button has no listener, so it
	     * only closes the dialog.
	     */
	    public void showExitDialog() {

			new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog))
				.setTitle(R.string.exit_pop_title)
				.setMessage(R.string.exit_pop_question)
				.setPositiveButton(R.string.exit_pop_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						BubbleActivity.this.finish();
					}
				})
				.setNegativeButton(R.string.exit_pop_cancel, null).show();
			
	    }

	    @Override
	    public void onBackPressed() {
			// The counter reads 0 until the first back press, which takes the else branch, shows
			// the rate prompt and writes 1; every later press takes this branch.
			// shouldCloseDirectly is tested before canShowExitPrompt, so closing wins when both
			// hold.
			if (preferences.getInt("show_rate_counter", 0) >= 1) {
			    if (rateHelper.shouldCloseDirectly()) {
					super.onBackPressed();
			    } else if (rateHelper.canShowExitPrompt()) {
	                // Post-increment: with backPressCount at 0 the rating exit prompt is shown and
	                // the count becomes 1, and the next press shows the confirm dialog instead.
	                // onResume resets the count, so leaving and returning starts again from the
	                // prompt.
	                if (backPressCount++ < 1) {
	                    rateHelper.showExitPrompt(BubbleActivity.this);
	                } else {
	                    showExitDialog();
	                }
			    } else {
					super.onBackPressed();
			    }				
			} else {
				// The click listener repeats the decision above, but closes with finish() because
				// it runs from the prompt's click rather than inside onBackPressed.
				RatePrompt.show(preferences, this, new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					    if (rateHelper.shouldCloseDirectly()) {
				            finish();
					    } else if (rateHelper.canShowExitPrompt()) {
				            if (backPressCount++ < 1) {
				                rateHelper.showExitPrompt(BubbleActivity.this);
				            } else {
				                showExitDialog();
				            }
					    } else {
				            finish();
					    }				
					}
				});
				// Written right after the prompt is shown, whatever the user picks, so the prompt
				// appears once per preferences file.
				preferences.edit().putInt("show_rate_counter", 1).apply();
			}
	    }
	
	private SensorManager sensorManager;
	private PowerManager powerManager;
	private WindowManager windowManager;
	/**
	 * Static, so it is replaced on each onCreate and holds this activity's getPreferences file.
	 */
	static public SharedPreferences preferences;
	RatingHelper rateHelper;
    CalibrateDialog calibrateDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// This per-activity file is separate from the tare file "BubblePrefsCalibration".
		preferences = getPreferences(MODE_PRIVATE);
	    rateHelper = new RatingHelper();
	    // The dialog's two button listeners are plain fields set after creation. They reference
	    // bubbleView, which is assigned further down; they run only on a click, by which time
	    // onCreate has assigned it.
	    calibrateDialog = CalibrateDialog.newInstance(new CalibrateDialog.CalibrateDialogListener() {
	    });
        // listeners for the buttons inside the calibration dialog
        calibrateDialog.setTareListener = new OnClickListener() {
        	@Override
        	public void onClick(View v) {
    			bubbleView.setTare();
    			bubbleView.saveTare();
        		calibrateDialog.dismiss();
        	}
        };
        calibrateDialog.clearTareListener = new OnClickListener() {
           	@Override
        	public void onClick(View v) {
    			bubbleView.clearTare();
    			bubbleView.saveTare();
        		calibrateDialog.dismiss();
        	}
        };
        
        // Without a window manager display stays null, and onSensorChanged then reports 0, 0.
        if (windowManager != null) {
		        display = windowManager.getDefaultDisplay();
        }
		if (powerManager != null) {
			// A screen-bright wake lock keeps the display on while the level is in use; onResume
			// acquires it and onPause releases it.
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
		}
        
	    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Must come after sensorManager is assigned, because the constructor looks up the
		// accelerometer through it; the constructor also rescales the activity's tilt and offset
		// fields in place.
		bubbleView = new BubbleView(this);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent; the level view is then added into bubble_container and
        // centered there.
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.activity_bubble, null, false);
        LinearLayout ll = rl.findViewById(R.id.bubble_container);
        ll.addView(bubbleView);
        ll.setGravity(Gravity.CENTER);

		setContentView(rl);
		findViewById(R.id.show_calibrate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// isAdded keeps the same fragment instance from being shown twice, for example on
				// a quick double tap, which the fragment manager would reject with an exception.
				if (calibrateDialog != null && !calibrateDialog.isAdded()) {
					calibrateDialog.show(getSupportFragmentManager(), "calibrate");
				}
			}

		});

        // A first launch initializes the rating helper and later launches refresh it; start runs
        // in both cases, and onDestroy calls destroy.
        if (!rateHelper.isInitialized(this)) {
        	rateHelper.initialize(this);
        } else {
        	rateHelper.refresh(this);
        }
        rateHelper.start(this);
	}

	@Override
	protected void onDestroy() {
		rateHelper.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	        return super.onKeyDown(keyCode, event);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items 1 and 2 mirror the calibration dialog's buttons and then call onCalibrated; item 3
		// is consumed without action, and any other id returns false so the framework handles it.
		switch (item.getItemId()) {
		case 1: // set tare
			bubbleView.setTare();
			bubbleView.saveTare();
			onCalibrated();
			return true;
		case 2: // clear tare
			bubbleView.clearTare();
			bubbleView.saveTare();
			onCalibrated();
			return true;
		case 3:
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops sensor events while paused; onResume registers the listener again.
		if (bubbleView != null && sensorManager != null) {
			bubbleView.stopListening();
		}
		// Releases the lock taken in onResume so the screen can turn off while the activity is in
		// the background.
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the back-press sequence described in onBackPressed.
		backPressCount = 0;
		if (wakeLock != null) {
			wakeLock.acquire();
		}
		if (bubbleView != null && sensorManager != null) {
			bubbleView.startListening();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private Vibrator vibrator;
	private BubbleView bubbleView;
	private Display display = null;
	/**
	 * Pixels per reading unit for the disk bubble, given for a 330 px background; the BubbleView
	 * constructor rescales it to the real bitmap size.
	 */
	private float offsetScaleX = 17f;
	private float offsetScaleY = 17f;
	/**
	 * The same for the two tube bubbles, 20 px per unit at 330 px.
	 */
	private float tiltScaleX = 20;
	private float tiltScaleY = 20;
	/**
	 * Turns a smoothed reading into the displayed number: a reading of 1.0 gives 6.164, which the
	 * rounding in onDraw shows as 6.2.
	 */
	private float bubbleScale = 6.164f;

	private boolean sensorsPaused;
	private boolean ignoreZero;
	private boolean centered;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Rebuilt in onDraw only when the bubble is beyond the normal range; exactly one entry of each
	 * array is then true, and it selects which margin marker is drawn.
	 */
	boolean[] edgeActive = new boolean[] { false, false, false, false };
	boolean[] cornerActive = new boolean[] { false, false, false, false };
	
	class BubbleView extends View implements SensorEventListener {
		// raw sensor accelerometer input
		private float x;
		private float y;
		private Sensor sensor; 
		private Bitmap bgNormal;
		private Bitmap bgHorizontalVertical;
		private Bitmap bubbleNormal;
		private Bitmap bubbleSquare;
		private Bitmap centerDot;
		private Bitmap bubbleH;
		private Bitmap textBox;
		private Bitmap marginBubble;

		private Bitmap marginRotated90;
		private Bitmap marginRotated180;
		private Bitmap marginRotated270;

		private Bitmap bgHorizontalVerticalRotated;
		private Bitmap bubbleSquareRotated;
		private Bitmap bubbleHRotated;
		
		private Bitmap hBg;
		private Bitmap hRotated;
		/**
		 * Readings taken as level by setTare and subtracted in onDraw; loaded from the calibration
		 * preferences with 0 as the default.
		 */
		private float tareX;
		private float tareY;
		Matrix bubbleMatrix;
        Rect textBounds = new Rect();		
        TextPaint textPaint = new TextPaint();

		// smoothed tare-adjusted readings
		private float sx;
		private float sy;

		/**
		 * Loads every bitmap once as RGB_565 and precomputes rotated copies, so onDraw mostly
		 * copies ready images; the rotation matrix starts at 90 degrees for the first four rotated
		 * copies.
		 */
		public BubbleView(Context context) {
			super(context);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(50);
			textPaint.setTypeface(Typeface.SERIF);
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.setColor(0xff777777);
			bubbleMatrix = new Matrix();
			sensorsPaused = false;
			ignoreZero = false;
			centered = false;
			sx = 0;
			sy = 0;
			if (sensorManager != null) {
				sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}
			SharedPreferences preferences = getSharedPreferences("BubblePrefsCalibration",
					MODE_PRIVATE);
			tareX = preferences.getFloat("XTare", 0.0f);
			tareY = preferences.getFloat("YTare", 0.0f);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDither = true;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			Matrix rotation = new Matrix();
			rotation.setRotate(90);
			bgNormal = BitmapFactory.decodeResource(getResources(),
					R.drawable.bg_bubble_normal, opts);
			bgHorizontalVertical = BitmapFactory.decodeResource(getResources(),
					R.drawable.bg_bubble_hv, opts);
			bgHorizontalVerticalRotated = Bitmap.createBitmap(
                    bgHorizontalVertical, 0, 0,
                    bgHorizontalVertical.getWidth(),
                    bgHorizontalVertical.getHeight(), rotation,
                    false);

			centerDot = BitmapFactory.decodeResource(getResources(),
					R.drawable.gcenter, opts);
			hBg = BitmapFactory.decodeResource(getResources(),
					R.drawable.ghorizontal, opts);
			hRotated = Bitmap.createBitmap(
                    hBg, 0, 0,
                    hBg.getWidth(),
                    hBg.getHeight(), rotation,
                    false);
			bubbleNormal = BitmapFactory.decodeResource(getResources(),
					R.drawable.bubble_normal, opts);
			bubbleSquare = BitmapFactory.decodeResource(getResources(),
					R.drawable.bubble_sq, opts);
			textBox = BitmapFactory.decodeResource(getResources(),
					R.drawable.textbox, opts);
			bubbleSquareRotated = Bitmap.createBitmap(
                    bubbleSquare, 0, 0,
                    bubbleSquare.getWidth(),
                    bubbleSquare.getHeight(), rotation,
                    false);
			
			marginBubble = BitmapFactory.decodeResource(getResources(),
					R.drawable.bubble_margin, opts);

			bubbleH = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_h, opts);
			marginRotated90 = Bitmap.createBitmap(
                    marginBubble, 0, 0,
                    marginBubble.getWidth(),
                    marginBubble.getHeight(), rotation,
                    false);
			// setRotate replaces the matrix rather than adding to it, so each call sets an
			// absolute angle. After setRotate(270) it holds 270 degrees, which is the rotation
			// bubbleHRotated receives below.
			rotation.setRotate(180);
			marginRotated180 = Bitmap.createBitmap(
                    marginBubble, 0, 0,
                    marginBubble.getWidth(),
                    marginBubble.getHeight(), rotation,
                    false);
			
			rotation.setRotate(270);
			marginRotated270 = Bitmap.createBitmap(
                    marginBubble, 0, 0,
                    marginBubble.getWidth(),
                    marginBubble.getHeight(), rotation,
                    false);
            // scale factors relative to a 330x330 background
            float scale = bgNormal.getWidth() / 330f;
            float scaleY = bgNormal.getHeight() / 330f;

			// Tilt and offset scales are multiplied in place, so they hold screen pixels from here
			// on; for example a 495 px wide background gives scale 1.5 and tiltScaleX 30.
			tiltScaleX *= scale;
			tiltScaleY *= scaleY;

			offsetScaleX *= scale;
			offsetScaleY *= scaleY;

            bubbleHRotated = Bitmap.createBitmap(
                    bubbleH, 0, 0,
                    bubbleH.getWidth(),
                    bubbleH.getHeight(), rotation,
                    false);
		}

		private void clearTare() {
			tareX = 0;
			tareY = 0;
		}
		
		/**
		 * Uses the raw orientation-mapped readings, not the smoothed ones, so the tare-adjusted
		 * value becomes 0 at the moment of the tap; saveTare must follow for it to last across
		 * launches.
		 */
		private void setTare() {
			tareX = x;
			tareY = y;
		}

		/**
		 * Writes synchronously with commit on the calling thread, into the same file the
		 * constructor reads.
		 */
		private void saveTare() {
			SharedPreferences preferences = getSharedPreferences(
					"BubblePrefsCalibration", MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putFloat("XTare", tareX);
					preferencesEditor.putFloat("YTare", tareY);
					preferencesEditor.commit();
				}
			}
		}

		/**
		 * Events only update x and y; drawing is driven separately by onDraw.
		 */
		public void startListening() {
			// register this class as a listener for the accelerometer
			if (sensorManager != null && sensor != null) {
				sensorManager.registerListener(this, 
						sensor,
					SensorManager.SENSOR_DELAY_UI);
			}
		}

		public void stopListening() {
			// unregister listener
			sensorManager.unregisterListener(this);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}


		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Tare-adjusted readings, in the same units as the sensor values.
			float applyTareX = x - tareX;
			float applyTareY = y - tareY;
			
			float width = canvas.getWidth();
			float height = canvas.getHeight();

			float nh = bgNormal.getHeight();
			float nw = bgNormal.getWidth();
			float hw = bgHorizontalVertical.getWidth(); 
			float hh = bgHorizontalVertical.getHeight();
			float bnh = bubbleNormal.getHeight();
			float bsh = bubbleSquare.getHeight();
			float bsw = bubbleSquare.getWidth();
			float marginWidth = marginBubble.getWidth();
			float marginHeight = marginBubble.getHeight();
			// Gap between the disk and the vertical tube; falls back to 5 px when the bitmap sizes
			// would make it negative, and textBoxGap below falls back to 1 px the same way.
			float horizontalPadding = hw-nh-hh; 
			if (horizontalPadding < 0) {
				horizontalPadding = 5;
			}
			float verticalOffset = getResources().getDimension(R.dimen.disk_margin_top);
			float textBoxOffsetLeft = textBox.getWidth()/17;
			float textBoxGap = hw-nh-textBox.getHeight(); 
			if (textBoxGap < 0) {
				textBoxGap = 1;
			}
			// Centers a block of height 2*hh+hw on the canvas, with the horizontal tube at
			// firstBaseY and the disk below it at diskTop.
			float firstBaseY = height/2-(2*hh+hw)/2;

            	/* Smoothing with low-pass filter */
            	if (sx == 0) {
					// A zero filter state is seeded with the current value, so the first frame
					// jumps straight to it; an exact zero later re-seeds the same way.
					sx = applyTareX;
				}
            	if (sy == 0) {
					sy = applyTareY;
				}
            	float smoothX = sx;
            	float smoothY = sy;
            	// Moves one sixth of the way toward the target per frame and holds still when the
            	// gap is under 0.01; for example sx 0.6 and target 1.2 give 0.7.
            	if (applyTareX - sx >= 0.01) {
            		smoothX += (applyTareX-sx)/6f;
            	}
            	if (applyTareX - sx <= -0.01) {
            		smoothX += (applyTareX-sx)/6f;
            	}
            	if (applyTareY - sy >= 0.01) {
            		smoothY += (applyTareY-sy)/6f;
            	}
            	if (applyTareY - sy <= -0.01) {
            		smoothY += (applyTareY-sy)/6f;
            	}
            	sx = smoothX;
            	sy = smoothY;
				float bubbleX = sx * bubbleScale;
            	float bubbleY = sy * bubbleScale;

			float firstBaseX = width/2-hw/2;
			float diskTop = verticalOffset+hh+firstBaseY;
			float secondBaseX = firstBaseX + nw + horizontalPadding;
				// Top-left corners that center each bubble bitmap on the disk and on the two tubes
				// before the tilt offset is added.
				float firstSideX = nw/2+firstBaseX-bnh/2;
				float firstSideY = nw/2+diskTop-bnh/2;
			
				float firstSideSqY = hw/2+diskTop-bsw/2;
				
				float secondSideSqX = hh/2+secondBaseX-bsh/2;
				float secondSideSqY = firstBaseY + (hh/2-bsh/2);

				float firstSideSqX = hw/2+firstBaseX-bsw/2;

				float rotatedBubbleX = nw/2+firstBaseX - bubbleHRotated.getWidth()/2;
                float rotatedBubbleY = nw/2+diskTop - bubbleHRotated.getHeight()/2;

				double angle = 0;
            	float rotY;
            	float rotX;
            	// outside the inner circle the bubble is clamped to radius 7
    				if (smoothX * smoothX + smoothY * smoothY > 46.24f) {
    					// 46.24 is 6.8 squared, so beyond radius 6.8 the direction is kept and the
    					// length set to 7. atan gives -90 to 90 degrees, and adding pi for
    					// negative x covers the left half; for example (-6, 6) gives 135 degrees,
    					// rotX about -4.95 and rotY about 4.95.
    					angle = Math.atan(smoothY / smoothX);
    					if (smoothX < 0) {
							angle += Math.PI;
						}
    					rotX = (float)Math.cos(angle)*7f;
    					rotY = 7f*(float)Math.sin(angle);
    				} else {
    					rotY = smoothY;
    					rotX = smoothX;
    				}
            	// deg stays 0 inside the circle; it only turns the off-scale bubble image below.
            	float deg = (float)(angle*180/Math.PI);

            	// Backgrounds are drawn first, and the overlays at the end are drawn over the
            	// bubbles.
            	canvas.drawBitmap(bgNormal, firstBaseX, diskTop, null);
            	canvas.drawBitmap(bgHorizontalVerticalRotated, secondBaseX, diskTop, null);
            	canvas.drawBitmap(bgHorizontalVertical, firstBaseX, firstBaseY, null);
            	canvas.drawBitmap(textBox, firstBaseX, 
						diskTop + nh + textBoxGap, null);
    			// Text height is half the text box; the Y value goes in the right half of the box
    			// and the X value in the left, both on a baseline at 70% of its height.
    			textPaint.setTextSize(textBox.getHeight()/2);
            	if (bubbleY < 46 && bubbleY > -46) {
                	// Rounds to the nearest 0.2: bubbleY 6.164 gives round(30.82) = 31, then 62/10
                	// = 6.2; the readout is hidden once the value reaches 46 in either direction.
                	float num = Math.round(bubbleY * 5)*2/10f;
                	NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
                	numberFormat.setMinimumFractionDigits(1);
                	String output = getResources().getString(R.string.coordinate_y, numberFormat.format(num));
    				textPaint.getTextBounds(output, 0, output.length(), textBounds);
                	canvas.drawText(output,
                			textBox.getWidth()/2 + firstBaseX + textBoxOffsetLeft, 
        					diskTop + nh + textBoxGap + textBox.getHeight()*0.7f, textPaint);
            	}
            	if (bubbleX < 46 && bubbleX > -46) {
                	float num = Math.round(bubbleX * 5)*2/10f;
                	NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
                	numberFormat.setMinimumFractionDigits(1);
                	String output = getResources().getString(R.string.coordinate_x, numberFormat.format(num));
    				textPaint.getTextBounds(output, 0, output.length(), textBounds);
                	canvas.drawText(output,
                			firstBaseX + textBoxOffsetLeft, 
        					textBoxGap + (diskTop + nh) + textBox.getHeight()*0.7f, textPaint);
            	}

            	float levelX;
            	// With ignoreZero set, the X level counts as 0.
            	if (!ignoreZero) {
            		levelX = Math.round(bubbleX * 5)*2/10f;
            	} else {
            		levelX = 0;
            	}
            	float levelY = Math.round(bubbleY * 5)*2/10f;
            	// track whether an axis has reached level
            	if (!centered && (levelX == 0 && levelY == 0
            			|| levelX == 0 && (levelY > 45 || levelY < -45)
            			|| levelY == 0 && (levelX > 45 || levelX < -45))) {
            		centered = true;
            	}
            	if (centered && (levelX == 0 && levelY == 0
            			|| levelY < 45 && levelY > -45 && levelX < 45 && levelX > -45
            			|| levelX != 0 && (levelY > 45 || levelY < -45)
            			|| levelY != 0 && (levelX > 45 || levelX < -45))) {
            		centered = false;
            	}

            	// This is the normal range while |bubbleX|+|bubbleY| stays under 58: the disk
            	// bubble uses the clamped rotX/rotY and the tube bubbles use the unclamped
            	// smoothed values. Beyond it, the disk shows a rotated bubble image and the tubes
            	// get margin markers.
            	if (Math.abs(bubbleX) + Math.abs(bubbleY) < 58f) {
            		canvas.drawBitmap(bubbleNormal, 
            				offsetScaleX*rotX+firstSideX,
            				firstSideY-offsetScaleY*rotY, null
    						);

            		canvas.drawBitmap(
            				bubbleSquareRotated,
                						secondSideSqX,
                				firstSideSqY-tiltScaleY*smoothY, null);
	                canvas.drawBitmap(bubbleSquare, 
	                		tiltScaleX*smoothX+firstSideSqX, 
	                		secondSideSqY, null
						);
            	} else {
	                bubbleMatrix.reset();
	                // The rotation is 90 - deg degrees modulo 360; a fresh bitmap is built on each
	                // off-scale frame and replaces the one made in the constructor.
	                bubbleMatrix.setRotate(90+(360-deg));
	                bubbleHRotated = Bitmap.createBitmap(
                            bubbleH, 0, 0,
                            bubbleH.getWidth(),
                            bubbleH.getHeight(), bubbleMatrix,
                            false);
            		canvas.drawBitmap(bubbleHRotated,
            			offsetScaleX*rotX+rotatedBubbleX,
            					rotatedBubbleY-offsetScaleY*rotY, null);
        			for (int i = 0; i < 4; i++) {
        				edgeActive[i] = false;
        				cornerActive[i] = false;
        			}
        				
        			// Corner flags pick a marker on the vertical tube: index 0 or 2 on its right
        			// or left side at the tube bubble's height while bubbleY is within 46,
        			// otherwise 1 at the top for positive bubbleY or 3 at the bottom. For example
        			// bubbleX 60 and bubbleY 10 set corner 0.
        			if (bubbleY <= 46 && bubbleY >= -46 && bubbleX >= 0) {
        				cornerActive[0] = true;
        			} else if (bubbleY <= 46 && bubbleY >= -46 && bubbleX <= 0) {
        				cornerActive[2] = true;
        			} else if (bubbleY > 0) {
        				cornerActive[1] = true;
        			} else {
        				cornerActive[3] = true;
        			}

        			// Edge flags do the same for the horizontal tube: 1 or 3 on its top or bottom
        			// at the bubble's x while bubbleX is within 46, otherwise 0 at the right end
        			// or 2 at the left; bubbleX 60 and bubbleY 10 set edge 0.
        			if (bubbleX <= 46 && bubbleX >= -46 && bubbleY >= 0) {
        				edgeActive[1] = true;
        			} else if (bubbleX <= 46 && bubbleX >= -46 && bubbleY <= 0) {
        				edgeActive[3] = true;
        			} else if (bubbleX > 0) {
        				edgeActive[0] = true;
        			} else {
        				edgeActive[2] = true;
        			}
        			if (cornerActive[0]) {
                    	canvas.drawBitmap(marginRotated90, 
        							secondBaseX+hh-marginHeight,
        							firstSideSqY-tiltScaleY*smoothY, null);
        			}
        			if (cornerActive[1]) {
        				canvas.drawBitmap(marginBubble, 
        					hh/2+secondBaseX-marginWidth/2, diskTop, null);
        			}
        			if (cornerActive[2]) {
	        				canvas.drawBitmap(marginRotated270, 
	        							secondBaseX,
	        						firstSideSqY-tiltScaleY*smoothY, null);
        			}
                	
                	if (cornerActive[3]) {
                		canvas.drawBitmap(marginRotated180, 
                				hh/2+secondBaseX-marginWidth/2, 
            							diskTop+hw-marginHeight, null);
                	}
        			if (edgeActive[0]) {
        				canvas.drawBitmap(marginRotated90, 
        							firstBaseX+hw-marginHeight,
        							hh/2+firstBaseY - marginWidth/2, null);
        			}
        			if (edgeActive[1]) {
        				canvas.drawBitmap(marginBubble, 
        					tiltScaleX*smoothX+firstSideSqX, firstBaseY, null);
        			}

        			if (edgeActive[2]) {
	        				canvas.drawBitmap(marginRotated270, 
	        						firstBaseX,
	        						hh/2+firstBaseY - marginWidth/2, null);
        			}
                	if (edgeActive[3]) {
                		canvas.drawBitmap(marginRotated180, 
    	    					tiltScaleX*smoothX+firstSideSqX, 
    							firstBaseY+hh-marginHeight, null);
                	}
            	}

            	// Overlays go last, so the center marks on the disk and the tube scales, each
            	// shifted by 1 px, sit above the bubbles.
            	canvas.drawBitmap(centerDot, firstBaseX, 
            							diskTop, null);

            	canvas.drawBitmap(hRotated, 1+secondBaseX, diskTop, null);
            	canvas.drawBitmap(hBg, firstBaseX, firstBaseY-1, null);
            	// Invalidating from onDraw keeps frames coming without new sensor events, so the
            	// filter above advances once per frame and its speed depends on the frame rate.
            	invalidate();
			}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (sensorsPaused) {
			}
			// Each case remaps device axes to screen axes for the current rotation; for example at
			// ROTATION_90 a reading (a, b) becomes x = -b, y = a, and the default case covers
			// ROTATION_270.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
				// map the readings to the current screen orientation
				if (display != null) {
					switch (display.getOrientation()) {
					case Surface.ROTATION_0:
						x = event.values[0];
						y = event.values[1];
						break;
						
					case Surface.ROTATION_90:
						x = -event.values[1];
						y = event.values[0];
						break;
						
					case Surface.ROTATION_180:
						x = -event.values[0];
						y = -event.values[1];
						break;
						
					default:
						x = event.values[1];
						y = -event.values[0];
						break;
					}
				} else {
					// Without a display the readings drop to 0, so onDraw shows only the negated
					// tare.
					x = 0;
					y = 0;
				}
			}
		}
	}
}
