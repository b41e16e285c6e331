package rate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import com.prilano.bubblelevel2.R;

/**
 * Asks for a star rating of the app named by the argument "app_name". Either answer, rate or
 * "not now", goes to the activity that shows the dialog as onRate(stars, notNow, action), with the
 * argument "action", and closes the dialog.
 */
public class RateDialog extends DialogFragment {

  /**
   * The activity that shows the dialog must implement this: each button casts getActivity() to it
   * and throws otherwise.
   */
  public interface OnRateListener {
    void onRate(float rating, boolean notNow, int action);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The arguments must be set, or this throws. A missing "action" reads as 0.
    final int action = getArguments().getInt("action");
    final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rate, null);
    final RatingBar ratingBar = view.findViewById(R.id.rating);

    return new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.rate_title, getArguments().getString("app_name")))
        .setMessage(R.string.rate_message)
        .setView(view)
        .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            ((OnRateListener) getActivity()).onRate(ratingBar.getRating(), false, action);
          }
        })
        .setNegativeButton(R.string.rate_not_now, new DialogInterface.OnClickListener() {
          // "Not now" still passes the stars on the bar, as onRate's first argument.
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            ((OnRateListener) getActivity()).onRate(ratingBar.getRating(), true, action);
          }
        })
        .create();
  }
}
