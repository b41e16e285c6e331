package com.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import com.prilano.bubblelevel2.R;

/**
 * The rating prompt shown on the first exit from the level screen.
 */
public class RatePrompt {

	/**
	 * Shows the prompt on the activity. A click on its control closes it and goes to onClick.
	 *
	 * @param preferences the screen's preferences, in which the screen records that it was shown
	 */
	public static void show(SharedPreferences preferences, Activity activity, final View.OnClickListener onClick) {
		// The builder gets no listener here. getButton returns the button only after show(), so
		// the listener is set below.
		final AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.rate_title, activity.getString(R.string.app_name)))
			.setMessage(R.string.rate_message)
			.setPositiveButton(R.string.exit_pop_ok, null)
			.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The prompt is dismissed before onClick runs, so onClick may show the next
				// dialog.
				onClick.onClick(v);
			}
		});
	}
}
