/*
 * Base class for the Robolectric tests. Before each test it grants storage and internet
 * permissions, runs AsyncTasks inline and points datamall.url at a port nobody answers on. Helpers
 * then seed the prefs, start MainActivity, drain the main looper, read the stop rows back and pick
 * out started activities. Tests call saveStops before start, because the stops are read while the
 * activity is set up.
 */
package com.ixremex.singaporebusarrival;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import com.ixremex.singaporebusarrival.arrivals.ArrivalItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests share: the host's state before MainActivity starts, and the lists as shown.
 * AsyncTasks run where they are executed, so a fetch or backup has ended when its click returns.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET};

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void host() {
        // Granted up front so MainActivity starts without asking; asksForTheStoragePermissions
        // denies them again to reach the request.
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A closed local port, unless a test points it at its own server
        System.setProperty("datamall.url", "http://127.0.0.1:1/ltaodataservice/");
    }

    /** Stops as loadStops reads them: code, name, priority and last use, four values a stop. */
    void saveStops(Object... stops) {
        SharedPreferences.Editor prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        // Integer division drops a trailing partial group, so saveStops("a", "b", 1) writes no
        // stop and a count of 0. Each value is cast, so a priority passed as a long or a date
        // passed as an int throws ClassCastException.
        for (int i = 0; i < stops.length / 4; i++) {
            prefs.putString("parada" + i, (String) stops[4 * i])
                    .putString("textoParada" + i, (String) stops[4 * i + 1])
                    .putInt("prioridadParada" + i, (Integer) stops[4 * i + 2])
                    .putLong("date" + i, (Long) stops[4 * i + 3]);
        }
        prefs.putInt("numparadas", stops.length / 4).commit();
    }

    ActivityController<MainActivity> start() {
        // setup() runs create, start and resume up to a visible window; idle() then runs whatever
        // the activity posted to the main looper, such as dialogs.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    /** Each row of MainActivity's list as "name code priority". */
    static List<String> stops(MainActivity main) {
        List<String> rows = new ArrayList<>();
        ListView list = list(main);
        for (int i = 0; i < list.getCount(); i++) {
            // getItemAtPosition goes through the adapter, so the rows come in the order shown,
            // after any sort.
            ArrivalItem stop = (ArrivalItem) list.getItemAtPosition(i);
            rows.add(stop.name + " " + stop.stopCode + " " + stop.priority);
        }
        return rows;
    }

    /** The next activity started for one of the given class, skipping the others. */
    Intent started(Class<? extends Activity> type) {
        // Each call consumes a started intent, so intents skipped here are gone for later calls;
        // null means the queue ran out with no match.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }
}
