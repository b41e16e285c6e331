package com.example.hbubblelevel;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.prilano.bubblelevel2.R;

/**
 * Calibration dialog: setTareListener runs on its calibrate control, clearTareListener on its
 * reset control. BubbleActivity sets both before showing it.
 */
public class CalibrateDialog extends DialogFragment {

	/** Implemented by the screen that shows the dialog. */
	public interface CalibrateDialogListener {
	}

	CalibrateDialogListener listener;
	/**
	 * Both listeners are read only when the view is created, so set them before showing. Like
	 * listener, they are plain fields, so a fragment that the system recreates has them null.
	 */
	public OnClickListener setTareListener;
	public OnClickListener clearTareListener;

	public static CalibrateDialog newInstance(CalibrateDialogListener listener) {
		CalibrateDialog dialog = new CalibrateDialog();
		dialog.listener = listener;
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_calibrate, container, false);
		// A null listener leaves the control doing nothing on click.
		view.findViewById(R.id.calibrate).setOnClickListener(setTareListener);
		view.findViewById(R.id.reset).setOnClickListener(clearTareListener);
		return view;
	}
}
