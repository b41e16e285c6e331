package rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.prilano.bubblelevel2.R;

/**
 * The rating policy of the exit flow: a rating ends the prompts, and "not now" may be answered at
 * most five times, two days apart. Its state is kept in the preferences file "rating".
 */
public class RatingHelper {

	private SharedPreferences preferences;
	private boolean rated;
	private int postponed;
	// seconds since the epoch of the last "not now"
	private long lastPostponedTime;

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("rating", Context.MODE_PRIVATE);
	}

	/**
	 * The key is written only by save, so this stays false until a first run has initialized.
	 */
	public boolean isInitialized(Context context) {
		return preferences(context).contains("postponed");
	}

	/** First run: not rated, nothing postponed. */
	public void initialize(Context context) {
		preferences = preferences(context);
		save();
	}

	/** Later runs: reads the stored state. */
	public void refresh(Context context) {
		// This does not set preferences. start must run before an answer to showExitPrompt,
		// because save writes through it.
		SharedPreferences stored = preferences(context);
		rated = stored.getBoolean("rated", false);
		postponed = stored.getInt("postponed", 0);
		lastPostponedTime = stored.getLong("last_postponed_time", 0);
	}

	/** Keeps the preferences in which the answers of the exit prompt are recorded. */
	public void start(Context context) {
		preferences = preferences(context);
	}

	public void destroy() {
		// From here on, save throws until start runs again.
		preferences = null;
	}

	public boolean shouldCloseDirectly() {
		// Five "not now" answers end the prompts just as a rating does.
		return rated || postponed >= 5;
	}

	public boolean canShowExitPrompt() {
		// The prompt is allowed strictly more than two days (172800 s) after the last "not now".
		// With none recorded (0), this is true.
		return System.currentTimeMillis() / 1000 > lastPostponedTime + 3600 * 24 * 2;
	}

	/** Asks for a rating on leaving, and records the answer. */
	public void showExitPrompt(Activity activity) {
		new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.rate_title, activity.getString(R.string.app_name)))
			.setMessage(R.string.rate_message)
			.setView(activity.getLayoutInflater().inflate(R.layout.dialog_rate, null))
			.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					rated = true;
					save();
				}
			})
			.setNegativeButton(R.string.rate_not_now, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					postponed++;
					// The time is kept in seconds, as canShowExitPrompt compares it.
					lastPostponedTime = System.currentTimeMillis() / 1000;
					save();
				}
			}).show();
	}

	private void save() {
		preferences.edit()
			.putBoolean("rated", rated)
			.putInt("postponed", postponed)
			.putLong("last_postponed_time", lastPostponedTime)
			.apply();
	}
}
