/*
 * Robolectric tests of the stop list screen. Each seeds prefs through AppHost, starts
 * MainActivity, drives its buttons, dialogs and menu, then reads the rows back as "name code
 * priority". Persistence is checked by pausing and destroying one activity and then starting a
 * fresh one on the same prefs. Backups go through a file in external storage, and dialogs are
 * found as the latest one Robolectric recorded. The tests also cover sharing, the ad consent
 * banner and the permission request.
 */
package com.ixremex.singaporebusarrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.karumi.dexter.DexterActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppHost {

    /** Three stops whose four orders all differ. */
    void saveThreeStops() {
        // By priority the order is Airport, Zoo, Bedok Int; by date, newest first, Bedok Int
        // (3000), Zoo, Airport; by code Zoo (01012), Airport, Bedok Int; by name Airport, Bedok
        // Int, Zoo.
        saveStops("84009", "Bedok Int", 20, 3000L,
                "75009", "Airport", 90, 1000L,
                "01012", "Zoo", 50, 2000L);
    }

    void addStop(MainActivity main, String name, String code, int priority) {
        // The main screen's button1 opens the add form; the form's own button1 then saves it.
        main.findViewById(R.id.button1).performClick();
        idle();
        fill(ShadowDialog.getLatestDialog(), name, code, priority);
    }

    static void fill(Dialog form, String name, String code, int priority) {
        ((EditText) form.findViewById(R.id.editText1)).setText(name);
        ((EditText) form.findViewById(R.id.editText2)).setText(code);
        ((SeekBar) form.findViewById(R.id.seekBar1)).setProgress(priority);
        form.findViewById(R.id.button1).performClick();
        idle();
    }

    /** Long-presses a row and picks one of the stop options. */
    AlertDialog stopOptions(MainActivity main, int row) {
        ListView list = list(main);
        // Calls the long-click listener directly with no row view, so the listener must not need
        // one.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheSavedStopsInPriorityOrder() {
        saveThreeStops();
        // Priority descending, 90, 50, 20, whatever the saved order.
        assertEquals(Arrays.asList("Airport 75009 90", "Zoo 01012 50", "Bedok Int 84009 20"),
                stops(start().get()));
    }

    @Test
    public void keepsTheStopsAcrossAPause() {
        saveStops("84009", "Bedok Int", 20, 3000L);
        ActivityController<MainActivity> first = start();
        addStop(first.get(), "Airport", "75009", 90);
        // Destroying the first activity passes through onPause, which writes the list to prefs;
        // the second start reads it back.
        first.pause().stop().destroy();
        assertEquals(Arrays.asList("Airport 75009 90", "Bedok Int 84009 20"), stops(start().get()));
    }

    @Test
    public void addsAStopAndSortsTheList() {
        saveStops("84009", "Bedok Int", 20, 3000L);
        MainActivity main = start().get();
        addStop(main, "Airport", "75009", 90);
        assertEquals(Arrays.asList("Airport 75009 90", "Bedok Int 84009 20"), stops(main));
    }

    @Test
    public void addAndEditFormsOutliveARotation() {
        saveThreeStops();
        ActivityController<MainActivity> controller = start();
        controller.get().findViewById(R.id.button1).performClick();
        idle();
        // Recreating while the add form is open checks that the form comes back and still adds to
        // the new activity's list.
        fill(rotate(controller), "Changi", "96039", 95);
        // After Changi joins at the top, row 2 is Zoo (priority 50); item 0 is Edit.
        stopOptions(controller.get(), 2).getListView().performItemClick(null, 0, 0);
        idle();
        fill(rotate(controller), "Marina", "01012", 60);
        // Marina keeps Zoo's code, 01012, and takes priority 60, and the list is resorted on the
        // recreated activity.
        assertEquals(Arrays.asList("Changi 96039 95", "Airport 75009 90", "Marina 01012 60", "Bedok Int 84009 20"),
                stops(controller.get()));
    }

    static Dialog rotate(ActivityController<MainActivity> controller) {
        // recreate destroys the activity and builds a new one from saved state, so an open dialog
        // comes back only as a recreated fragment.
        controller.recreate();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void longPressOffersEditAndDelete() {
        saveThreeStops();
        AlertDialog options = stopOptions(start().get(), 1);
        assertEquals("Edit", options.getListView().getItemAtPosition(0));
        assertEquals("Delete", options.getListView().getItemAtPosition(1));
    }

    @Test
    public void editsAStop() {
        saveThreeStops();
        MainActivity main = start().get();
        stopOptions(main, 1).getListView().performItemClick(null, 0, 0);
        idle();
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("Zoo", ((EditText) form.findViewById(R.id.editText1)).getText().toString());
        fill(form, "Changi", "96039", 95);
        // Changi at 95 replaces Zoo and sorts to the top.
        assertEquals(Arrays.asList("Changi 96039 95", "Airport 75009 90", "Bedok Int 84009 20"),
                stops(main));
    }

    @Test
    public void deletedStopStaysGone() {
        saveThreeStops();
        ActivityController<MainActivity> first = start();
        // Item 1 is Delete. The Zoo row goes at once, and the restart checks that the shorter list
        // was saved on pause.
        stopOptions(first.get(), 1).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(Arrays.asList("Airport 75009 90", "Bedok Int 84009 20"), stops(first.get()));
        first.pause().stop().destroy();
        assertEquals(Arrays.asList("Airport 75009 90", "Bedok Int 84009 20"), stops(start().get()));
    }

    @Test
    public void sortsByEachOrderAndKeepsTheChoice() {
        saveThreeStops();
        MainActivity main = start().get();
        SharedPreferences prefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        Object[][] orders = {
                {R.id.ordenar_por_orden_alfabetico, "alfa", "Airport", "Bedok Int", "Zoo"},
                {R.id.ordenar_por_orden_reciente, "reciente", "Bedok Int", "Zoo", "Airport"},
                {R.id.ordenar_por_orden_numero, "number", "Zoo", "Airport", "Bedok Int"},
                {R.id.ordenar_por_orden_prioridad, "prioridad", "Airport", "Zoo", "Bedok Int"}};
        for (Object[] order : orders) {
            // Each pick is stored under ordena_por and resorts the list at once; rows begin with
            // the name, so startsWith checks the order.
            shadowOf(main).clickMenuItem((Integer) order[0]);
            assertEquals(order[1], prefs.getString("ordena_por", null));
            for (int i = 0; i < 3; i++) {
                assertTrue(stops(main).get(i).startsWith((String) order[i + 2]));
            }
        }
    }

    /**
     * The file that both the save and load menu items use, under Robolectric's external storage
     * directory.
     */
    final File backup = new File(Environment.getExternalStorageDirectory(), "singaporebus.backup");

    @Test
    public void savesABackup() throws Exception {
        saveStops("84009", "Bedok Int", 20, 3000L);
        MainActivity main = start().get();
        shadowOf(main).clickMenuItem(R.id.guardar_paradas);
        // The count comes first, then code, name, priority and date for each stop, one value per
        // line, each ending in a newline.
        assertEquals("1\n84009\nBedok Int\n20\n3000\n", new String(Files.readAllBytes(backup.toPath())));
        stopOptions(main, 0).getListView().performItemClick(null, 1, 1);
        idle();
        shadowOf(main).clickMenuItem(R.id.guardar_paradas);
        // After the only stop is deleted, a save writes just the count 0, so each save replaces
        // the file rather than appending to it.
        assertEquals("0\n", new String(Files.readAllBytes(backup.toPath())));
    }

    @Test
    public void loadsABackup() throws Exception {
        Files.write(backup.toPath(), "2\n75009\nAirport\n90\n1000\n01012\nZoo\n50\n2000\n".getBytes());
        // The prefs hold one stop and the file two; loading replaces the list with the file's
        // stops and writes them straight to prefs, with Zoo at index 1.
        saveStops("75009", "Airport", 90, 1000L);
        MainActivity main = start().get();
        shadowOf(main).clickMenuItem(R.id.cargar_paradas);
        idle();
        assertEquals(Arrays.asList("Airport 75009 90", "Zoo 01012 50"), stops(main));
        SharedPreferences prefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        assertEquals(2, prefs.getInt("numparadas", 0));
        assertEquals("Zoo", prefs.getString("textoParada1", null));
    }

    @Test
    public void sharesTheAppFromEitherScreen() {
        MainActivity main = start().get();
        main.findViewById(R.id.button2).performClick();
        TimeActivity time = Robolectric.buildActivity(TimeActivity.class,
                new Intent(main, TimeActivity.class).putExtra("numParada", "01012")).setup().get();
        time.findViewById(R.id.button2).performClick();
        // Each screen's button2 started a chooser, and each chooser wraps an ACTION_SEND with the
        // same store link.
        for (Intent chooser : new Intent[] {shadowOf(main).getNextStartedActivity(),
                shadowOf(time).getNextStartedActivity()}) {
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("Singapore Bus Arrival:\nhttps://play.google.com/store/apps/details"
                    + "?id=com.ixremex.singaporebusarrival", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void consentDecisionShowsTheBannerOnBothScreens() {
        MainActivity main = start().get();
        // Hidden until the consent dialog is answered; on a first start no decision is saved yet,
        // so the dialog shows.
        View banner = main.findViewById(R.id.startAppBanner);
        assertEquals(View.GONE, banner.getVisibility());
        // Answering No still counts as a decision, and the banner shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The saved decision carries over, so TimeActivity shows its banner at once.
        TimeActivity time = Robolectric.buildActivity(TimeActivity.class,
                new Intent(main, TimeActivity.class).putExtra("numParada", "01012")).setup().get();
        assertEquals(View.VISIBLE, time.findViewById(R.id.startAppBanner).getVisibility());
    }

    @Test
    public void asksForTheStoragePermissions() {
        // Undoes the grant from AppHost, so starting MainActivity must go through Dexter's
        // permission activity.
        shadowOf(app).denyPermissions(PERMISSIONS);
        start();
        assertNotNull(started(DexterActivity.class));
    }
}
