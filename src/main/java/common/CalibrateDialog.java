package common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.prilano.bubblelevel2.R;

/**
 * Calibration dialog of the level screen. The screen sets both listeners before showing it: the
 * calibrate control takes the current reading as zero, the reset control clears the zero.
 */
public class CalibrateDialog extends DialogFragment {

  public View.OnClickListener calibrateClickListener;
  public View.OnClickListener resetClickListener;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_calibrate, container, false);
    // Listeners are read once, when the view is created, so set them before showing. A null one
    // leaves its control without a click action.
    view.findViewById(R.id.calibrate).setOnClickListener(calibrateClickListener);
    view.findViewById(R.id.reset).setOnClickListener(resetClickListener);
    return view;
  }
}
