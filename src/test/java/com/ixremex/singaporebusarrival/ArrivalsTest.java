/*
 * Tests the arrival screen. A MockWebServer answers the BusStops pages and the BusArrivalv2 call,
 * and dates every answer NOW so the countdowns come out fixed. Each test taps the first saved stop
 * and reads the TimeActivity rows as text. Together they cover ordering by arrival time,
 * destination names from the loaded stop list, refresh, unreadable answers, a lost connection and
 * the countdown format.
 */
package com.ixremex.singaporebusarrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixremex.singaporebusarrival.util.BusApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Tapping a stop and refreshing its arrivals, against a local server in DataMall's place. */
public class ArrivalsTest extends AppHost {

    /** 11:51:16 in Singapore: the server's now, which the countdowns are taken from. */
    static final String NOW = "Tue, 15 Dec 2026 03:51:16 GMT";

    MockWebServer server = new MockWebServer();
    /** What BusArrivalv2 answers; BusStops names one stop, 84009. */
    volatile String arrivals;
    AtomicInteger arrivalRequests = new AtomicInteger();

    @Before
    public void server() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Page 0 names 84009 and any other $skip gets an empty list; every path that is
                // not BusStops counts as an arrival request.
                if (request.getPath().endsWith("BusStops?$skip=0")) {
                    return answer("{\"value\": [{\"BusStopCode\": \"84009\", \"Description\": \"Bedok Int\"}]}");
                } else if (request.getPath().contains("BusStops")) {
                    return answer("{\"value\": []}");
                }
                // Counted before answering, so noConnectionSkipsTheFetchAndSaysSo can tell whether
                // a fetch reached the server.
                arrivalRequests.incrementAndGet();
                return answer(arrivals);
            }
        });
        server.start();
        // Overrides the unanswered port set by AppHost, since JUnit runs the superclass's @Before
        // methods first.
        System.setProperty("datamall.url", server.url("/ltaodataservice/").toString());
        saveStops("01012", "Hotel Grand Pacific", 50, 1000L);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    static MockResponse answer(String body) {
        return new MockResponse().setHeader("Date", NOW).setBody(body);
    }

    static String services(String... services) {
        return "{\"BusStopCode\": \"01012\", \"Services\": [" + String.join(", ", services) + "]}";
    }

    /** A service whose next buses come at the given Singapore times. */
    static String service(String number, String operator, String destination, String... times) {
        StringBuilder service = new StringBuilder("{\"ServiceNo\": \"" + number + "\", \"Operator\": \""
                + operator + "\"");
        for (int i = 0; i < times.length; i++) {
            // The keys run NextBus, NextBus2, NextBus3: the first has no number and later ones
            // count from 2. Each time gets the +08:00 offset, so "11:56:16" is 03:56:16 GMT, 5
            // minutes after NOW.
            service.append(", \"NextBus").append(i == 0 ? "" : i + 1).append("\": {\"EstimatedArrival\": \"2026-12-15T")
                    .append(times[i]).append("+08:00\", \"DestinationCode\": \"").append(destination).append("\"}");
        }
        return service.append("}").toString();
    }

    /** Taps a row: the TimeActivity it starts, or null when it starts none. */
    TimeActivity tap(MainActivity main, int row) {
        list(main).performItemClick(null, row, row);
        idle();
        Intent started = started(TimeActivity.class);
        // Robolectric only records the started intent, so the activity is built here from that
        // intent.
        return started == null ? null : Robolectric.buildActivity(TimeActivity.class, started).setup().get();
    }

    /** Each row of TimeActivity's list as "service countdown destination". */
    static List<String> rows(TimeActivity time) {
        List<String> rows = new ArrayList<>();
        ListView list = list(time);
        for (int i = 0; i < list.getCount(); i++) {
            // getView with no convertView builds each row fresh, so rows that are off screen are
            // read as well.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.button1) + " " + text(row, R.id.tiempoTextView) + " "
                    + text(row, R.id.destinoTextView));
        }
        return rows;
    }

    /** The refresh button beside share: the rows hold a button1 of their own. */
    static void refresh(TimeActivity time) {
        ((View) time.findViewById(R.id.button2).getParent()).findViewById(R.id.button1).performClick();
        idle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingAStopListsItsBusesSoonestFirst() {
        // Loads the stop names first, so destination 84009 prints as Bedok Int, while 75009 is not
        // in the list and stays a code.
        new BusApi.BusStopLoader().run();
        arrivals = services(service("7", "SBST", "84009", "11:56:16", "12:11:16"),
                service("32", "SMRT", "75009", "11:53:20"));
        TimeActivity time = tap(start().get(), 0);
        View screen = time.getWindow().getDecorView();
        assertEquals("Stop 01012", text(screen, R.id.textView1));
        assertEquals("Hotel Grand Pacific", text(screen, R.id.textView2));
        // NOW is 11:51:16 local time, so 11:53:20 is 2 min 4 s away, 11:56:16 is 5 min and
        // 12:11:16 is 20 min. Service 32 comes first, and service 7 gives one row per bus.
        assertEquals(Arrays.asList("32\n(SMRT) 02min 04s To: 75009", "7\n(SBST) 05min 00s To: Bedok Int",
                "7\n(SBST) 20min 00s To: Bedok Int"), rows(time));
    }

    @Test
    public void refreshReplacesTheRows() {
        arrivals = services(service("7", "SBST", "75009", "11:56:16"));
        TimeActivity time = tap(start().get(), 0);
        arrivals = services(service("32", "SMRT", "75009", "11:53:16"));
        refresh(time);
        // 11:53:16 is exactly 2 minutes after NOW; only the new service remains, so a refresh
        // replaces the rows rather than appending to them.
        assertEquals(Collections.singletonList("32\n(SMRT) 02min 00s To: 75009"), rows(time));
    }

    @Test
    public void unreadableAnswerShowsTheToastAndNoArrivals() {
        MainActivity main = start().get();
        String[] unreadable = {"{\"BusStopCode\": \"01012\"}", "Bad gateway"};
        for (int i = 0; i < unreadable.length; i++) {
            arrivals = unreadable[i];
            assertNull(tap(main, 0));
            // The count rises by one per try, so each unreadable answer toasts exactly once.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals("No buses are coming to this stop", ShadowToast.getTextOfLatestToast());
        }
        arrivals = services();
        // An empty Services list still opens the screen, unlike the unreadable answers, but it has
        // no rows.
        assertEquals(0, list(tap(main, 0)).getCount());
    }

    @Test
    public void noConnectionSkipsTheFetchAndSaysSo() {
        arrivals = services(service("7", "SBST", "75009", "11:56:16"));
        MainActivity main = start().get();
        TimeActivity time = tap(main, 0);
        // From here the ConnectivityManager shadow reports a disconnected Wi-Fi network, so
        // isConnected returns false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertNull(tap(main, 0));
        refresh(time);
        // Only the first tap reached the server; the second tap and the refresh were both skipped,
        // and the refresh kept the old row.
        assertEquals(1, arrivalRequests.get());
        assertEquals(1, list(time).getCount());
        // Two toasts, one for the skipped tap and one for the skipped refresh, the last reading No
        // connection.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatsTheCountdown() {
        BusApi.ArrivalFetcher fetcher = new BusApi.ArrivalFetcher("01012", null);
        // 125000 ms is 2 min 5 s, with minutes and seconds two digits each; under a minute only
        // the seconds show, and zero reads Bus arrived.
        assertEquals("02min 05s", fetcher.formatMinutes(125000));
        assertEquals("45s", fetcher.formatMinutes(45000));
        assertEquals("Bus arrived", fetcher.formatMinutes(0));
    }
}
