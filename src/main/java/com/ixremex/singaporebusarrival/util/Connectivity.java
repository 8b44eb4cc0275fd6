/*
 * Static helpers: one reads the active network from ConnectivityManager, and the other turns a
 * false result into a long toast centered on screen.
 */
package com.ixremex.singaporebusarrival.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.ixremex.singaporebusarrival.R;

public class Connectivity {

    /**
     * Whether the device has a connected network now.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected, as does a network that is
        // still connecting.
        return network != null && network.isConnected();
    }

    /**
     * Tells the user when there is no connection. Callers are on a background thread, so the
     * toast is posted to the main thread.
     */
    public static void setConnected(final Context context, boolean connected) {
        // A connected result shows nothing, so callers can pass every check through here.
        if (connected) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast t = Toast.makeText(context, R.string.sin_conexion, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        });
    }
}
