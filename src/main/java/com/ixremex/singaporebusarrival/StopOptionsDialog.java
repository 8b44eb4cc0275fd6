/*
 * Shows a two-item menu for one stop row and either opens EditStopDialog for that same row or
 * removes the row from the adapter at once.
 */
package com.ixremex.singaporebusarrival;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixremex.singaporebusarrival.arrivals.ArrivalAdapter;

/**
 * Offers edit and delete for the stop at position. A deleted stop leaves prefs when
 * MainActivity.onPause saves the shorter list. As in EditStopDialog, a recreated dialog reads the
 * position from its arguments and the adapter from the host.
 */
@SuppressLint("ValidFragment")
public class StopOptionsDialog extends DialogFragment {

    private int position;
    private ArrivalAdapter adapter;

    /**
     * Needed so the framework can recreate the fragment; both fields stay unset until
     * onCreateDialog fills them.
     */
    public StopOptionsDialog() {
    }

    public StopOptionsDialog(int position, ArrivalAdapter adapter) {
        this.adapter = adapter;
        this.position = position;
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        position = getArguments().getInt("position");
        // Casts the host to MainActivity, so this dialog works only over that activity.
        adapter = ((MainActivity) getActivity()).stopAdapter;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.opciones_parada, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 of opciones_parada is Edit and item 1 is Delete, as the tests read them;
                // any index other than 0 deletes.
                if (which == 0) {
                    new EditStopDialog(position, adapter).show(getFragmentManager(), "app");
                } else {
                    // Removes whatever item sits at position, so position must still point at the
                    // long-pressed row when the tap arrives; notifyDataSetChanged then redraws the
                    // list.
                    adapter.remove(adapter.getItem(position));
                    adapter.notifyDataSetChanged();
                }
            }
        });
        return builder.create();
    }
}
