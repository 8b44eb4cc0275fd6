/*
 * Shows an edit form for one saved stop, prefilled with its name, stop code and priority, and
 * writes the edits back into that same ArrivalItem when Save is pressed. onCreateDialog builds
 * everything from the position argument and the host MainActivity's stopAdapter, so the form shows
 * the same item whichever constructor made the fragment. After saving, the host re-sorts its list,
 * the adapter redraws, and the dialog closes.
 */
package com.ixremex.singaporebusarrival;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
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
 * The position and adapter come in through the constructor, which this annotation lets lint
 * accept. A dialog that the system recreates comes back through the empty constructor, so
 * onCreateDialog reads the position from the fragment arguments and the adapter from the host.
 */
@SuppressLint("ValidFragment")
public class EditStopDialog extends DialogFragment {

    private int position;
    private ArrivalAdapter adapter;

    public EditStopDialog() {
    }

    /**
     * The fields are set here as well, but onCreateDialog overwrites both, so the value stored in
     * the arguments is the one the dialog actually uses.
     */
    public EditStopDialog(int position, ArrivalAdapter adapter) {
        this.adapter = adapter;
        this.position = position;
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        position = getArguments().getInt("position");
        // The host must be a MainActivity or this cast throws, and position must be a valid index
        // into its stopAdapter.
        adapter = ((MainActivity) getActivity()).stopAdapter;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.agregar_parada, null);

        builder.setView(layout);

        final ArrivalItem item = adapter.getItem(position);

        final EditText txtName = (EditText) layout.findViewById(R.id.editText1);
        txtName.setText(item.name);

        final EditText txtStopCode = (EditText) layout.findViewById(R.id.editText2);
        txtStopCode.setText(item.stopCode);

        final SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seekBar1);
        seekBar.setProgress(item.priority);

        final TextView seekBarValue = (TextView) layout.findViewById(R.id.textView2);
        seekBarValue.setText(String.valueOf(item.priority));
        // Every progress change is echoed into the label, so the number shown follows the thumb
        // while it is dragged, not only when it is released.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                seekBarValue.setText(String.valueOf(progress));
            }
        });
        final Button btnSave = (Button) layout.findViewById(R.id.button1);

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = txtName.getText().toString();
                String stopCode = txtStopCode.getText().toString();
                int priority = seekBar.getProgress();
                // The existing item is changed in place rather than replaced, so the list keeps
                // the same object and the same size.
                ArrivalItem existing = adapter.getItem(position);
                existing.name = name;
                existing.stopCode = stopCode;
                existing.priority = priority;
                ((MainActivity) getActivity()).applySortOrder();
                adapter.notifyDataSetChanged();
                dismiss();

            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
