package com.ixremex.singaporebusarrival;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixremex.singaporebusarrival.arrivals.ArrivalAdapter;
import com.ixremex.singaporebusarrival.arrivals.ArrivalItem;

/**
 * Dialog that adds a stop to the host's adapter. The new stop reaches prefs only when
 * MainActivity.onPause saves the list. A dialog that the system recreates comes back through the
 * empty constructor, so onCreateDialog takes the adapter from the host.
 */
@SuppressLint("ValidFragment")
public class AddStopDialog extends DialogFragment {


	private ArrivalAdapter adapter;
	public AddStopDialog() {
	}

	@SuppressLint("ValidFragment")
	public AddStopDialog(Context c, ArrivalAdapter adapter) {
		this.adapter = adapter;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		adapter = ((MainActivity) getActivity()).stopAdapter;
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();


		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		final View layout = inflater.inflate(
			R.layout.agregar_parada, null);

		builder.setView(layout);

		final EditText txtName = (EditText) layout.findViewById(R.id.editText1);
		final EditText txtStopCode = (EditText) layout
			.findViewById(R.id.editText2);
		final SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seekBar1);

		final TextView seekBarValue = (TextView) layout
			.findViewById(R.id.textView2);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					// The label follows the seek bar only after the bar moves.
					seekBarValue.setText(String.valueOf(progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

		Button agregar = (Button) layout.findViewById(R.id.button1);

		agregar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both text fields are passed exactly as typed, including empty strings.
					String name = txtName.getText().toString();
					String stopCode = txtStopCode.getText().toString();
					int priority = seekBar.getProgress();

					ArrivalItem stop = new ArrivalItem(name, stopCode,
						priority);

					adapter.add(stop);

					((MainActivity) getActivity()).applySortOrder();
					adapter.notifyDataSetChanged();

					AddStopDialog.this.dismiss();
				}

			});

		// Create the AlertDialog object and return it
		return builder.create();

	}

}
