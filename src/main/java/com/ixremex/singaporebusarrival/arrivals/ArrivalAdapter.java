/*
 * Shows saved stops, one row per ArrivalItem with its name and stop code, and tints each row's
 * background from white toward red according to the item's priority. getView inflates a new row on
 * every call and gets the tint from ColorBlender, which mixes the two colors in a luma and chroma
 * space rather than channel by channel in RGB. getItems and replaceItems let callers take a
 * snapshot of the items and swap in a whole new list.
 */
package com.ixremex.singaporebusarrival.arrivals;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixremex.singaporebusarrival.R;

import java.util.ArrayList;

public class ArrivalAdapter extends ArrayAdapter<ArrivalItem> {

    public ArrivalAdapter(Context context, int resource) {
        super(context, resource);

    }

    /**
     * Returns a new list that holds the same item objects, so reordering the list leaves the
     * adapter untouched, but editing an item changes what the adapter shows.
     */
    public ArrayList<ArrivalItem> getItems(){
        ArrayList<ArrivalItem> items = new ArrayList<>();
        for(int i =0;i<getCount();i++)items.add(getItem(i));
        return items;
    }
    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.row_item, parent, false);
        ArrivalItem curr = getItem(position);
        try {
            // Maps priority to a blend factor, for example 50 / 100 = 0.5, halfway from white
            // toward red.
            float stateFactor = (float) curr.priority/ 100;
            int blended = ColorBlender.blend(Color.WHITE, Color.rgb(0xed, 0x29, 0x39),
                    stateFactor);
            ColorDrawable pressed = new ColorDrawable(Color.RED);
            StateListDrawable background = new StateListDrawable();
            // Pressed and focused rows turn solid red; the empty state set matches any state, so
            // it goes last to act as the fallback.
            background.addState(new int[]{android.R.attr.state_pressed}, pressed);
            background.addState(new int[]{android.R.attr.state_focused}, pressed);
            background.addState(new int[]{}, new ColorDrawable(blended));
            // setBackground exists only from API 16, so older devices use the older call.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                row.setBackgroundDrawable(background);
            } else {
                row.setBackground(background);
            }
        }
        catch(Exception e){
            //Nothing
        }

        TextView destino = (TextView) row.findViewById(R.id.destinoTextView);
        destino.setText(curr.name);
        TextView tiempo = (TextView) row.findViewById(R.id.tiempoTextView);
        tiempo.setText(curr.stopCode);
        return row;
    }

    public void replaceItems(ArrayList<ArrivalItem> newitems)
    {
        clear();
        for(int i = 0;i<newitems.size();i++)add(newitems.get(i));
    }

    public static class ColorBlender {
        /**
         * Converts both colors to luma and two chroma values, moves each value the given fraction
         * from c1 toward c2, and converts back to RGB. Green is solved from y = 0.299R + 0.587G +
         * 0.114B, using the red and blue already computed.
         */
        public static int blend(int c1, int c2, float ratio) {
            YuvColor p1 = new YuvColor(c1);
            YuvColor p2 = new YuvColor(c2);
            float y = lerp(p1.y, p2.y, ratio);
            float u = lerp(p1.u, p2.u, ratio);
            float v = lerp(p1.v, p2.v, ratio);

            int iB = (int) (y + u / 0.493f);
            int iR = (int) (y + v / 0.877f);
            int iG = (int) (1.7f * y - 0.509f * iR - 0.194f * iB);

            return Color.rgb(iR, iG, iB);
        }
        private static float lerp(float a, float b, float t) {
            // The step is rounded, so each component moves in whole units; for example, a = 255, b
            // = 101.4 and t = 0.5 give 255 + round(-76.8) = 178.
            return a + Math.round((b - a) * t);
        }

        private static class YuvColor {
            public float y, u, v;
            public YuvColor(int rgbColor) {
                int r = Color.red(rgbColor);
                int g = Color.green(rgbColor);
                int b = Color.blue(rgbColor);
                y = 0.299f * r + 0.587f * g + 0.114f * b;
                u = (b - y) * 0.493f;
                v = (r - y) * 0.877f;
            }
        }
    }

}
