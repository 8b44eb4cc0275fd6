/*
 * Turns TimelineItems into list rows, inflating a new row_timeitem layout on each call. The
 * service number goes on a red button with white text, followed by the arrival time and the
 * destination after a localized label. The distance field is left blank. Items are only read,
 * through their getters.
 */
package com.ixremex.singaporebusarrival.timeline;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixremex.singaporebusarrival.R;

public class TimelineAdapter extends ArrayAdapter<TimelineItem> {
    /**
     * Creates a new TimelineAdapter.
     *
     * @param context  to create a layout inflater from
     * @param resource passed on to the ArrayAdapter
     */
    public TimelineAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.row_timeitem, parent, false);
        TimelineItem curr = getItem(position);
        Button button1 = row.findViewById(R.id.button1);
        button1.setBackgroundColor(Color.rgb(0xd4, 0x34, 0x2d));
        button1.setTextColor(row.getResources().getColor(android.R.color.white));
        button1.setText(curr.getService());
        TextView tiempo = row.findViewById(R.id.tiempoTextView);
        tiempo.setText(curr.getTime());
        TextView destino = row.findViewById(R.id.destinoTextView);
        // The resource label is joined directly in front of the destination, so any space between
        // them must come from the string resource.
        destino.setText(getContext().getString(R.string.destination) + curr.getDestination());
        TextView distancia = row.findViewById(R.id.distanciaTextView);
        distancia.setText("");
        return row;
    }
}
