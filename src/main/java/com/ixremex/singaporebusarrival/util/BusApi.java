/*
 * Calls the LTA DataMall HTTP API through one shared OkHttp client. BusStopLoader pages through
 * the bus stop list and fills the shared stopNames map from stop code to description.
 * ArrivalFetcher asks for the arrivals at one stop and turns each service's next three buses into
 * rows with a readable countdown. It then sorts the rows soonest first and passes them to an
 * ArrivalCallback. Destination names are looked up in stopNames, so rows show names only for stops
 * the loader has already stored. Both classes make blocking calls inside run(), so the thread that
 * runs them waits on the network.
 */
package com.ixremex.singaporebusarrival.util;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusApi{

    /**
     * Maps a bus stop code to its description. BusStopLoader writes it and addArrival reads it; it
     * stays empty until the loader stores something.
     */
    private static JSONObject stopNames = new JSONObject();
    private static OkHttpClient client = new OkHttpClient
            .Builder()
            .build();

    /**
     * The API's base address: the system property "datamall.url", else LTA DataMall's own.
     */
    private static String baseUrl() {
        return System.getProperty("datamall.url", "http://datamall2.mytransport.sg/ltaodataservice/");
    }

    /**
     * Carga las estaciones de buses disponibles en el API de SG.  Al terminar se pone en log
     */
    public static class BusStopLoader implements Runnable{

        @Override
        public void run() {
            try{
                int skip = 0;
                // Requests 500 records at a time with skips of 0, 500 and so on up to 4500, so ten
                // calls read at most 5000 stops.
                while(skip<5000){

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.addHeader("AccountKey", "YOUR_ACCOUNT_KEY");
                    requestBuilder.url(baseUrl() + "BusStops?$skip=" + skip);
                    requestBuilder.get();
                    Request request = requestBuilder.build();
                    // Any exception on a page leaves the loop through the outer catch, and the
                    // names stored from earlier pages are kept.
                    try(Response response = client.newCall(request).execute()) {
                        String body = response.body().string();

                        JSONArray values = new JSONObject(body).optJSONArray("value");
                        skip += 500;

                        for (int i = 0; i < values.length(); i++) {
                            JSONObject curr = values.optJSONObject(i);
                            stopNames.put(curr.optString("BusStopCode"), curr.optString("Description"));
                        }
                    }

                }
                Log.d("Singapore", "Loaded.");

            }
            catch(Exception ex){
                Log.e("Tasks","exc", ex);
            }

        }


    }

    public static class ArrivalFetcher implements Runnable {

        String stopCode;
        ArrivalCallback callback;

        public ArrivalFetcher(String stopCode, ArrivalCallback callback) {
            this.stopCode = stopCode;
            this.callback = callback;
        }

        public String formatMinutes(long millis){
            // Only the minute and second parts are kept: 125000 ms gives "02min 05s", 45000 ms
            // gives "45s", and whole hours are dropped by the modulo.
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
            int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
            // Zero or negative values, such as -3000 ms, fall through to the arrived text.
            if(minutes>0||seconds>0){
                if(minutes>0){
                    return String.format("%02dmin %02ds", minutes, seconds);
                }
                else{
                    return String.format("%02ds", seconds);
                }
            }
            // This is the string returned once the estimate is at or past the server time.
            return "Bus arrived";
        }

        @Override
        public void run() {

            JSONObject response = new JSONObject();
            JSONArray arr = new JSONArray();


            String urlString = baseUrl() + "BusArrivalv2?BusStopCode=" + stopCode;
            try {

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.addHeader("AccountKey", "YOUR_ACCOUNT_KEY");
                requestBuilder.url(urlString);
                requestBuilder.get();
                Request request = requestBuilder.build();

                List<JSONObject> times = new ArrayList<>();
                // EstimatedArrival is parsed as ISO 8601 with an offset, and the HTTP Date header
                // in RFC 1123 form; both are read in UTC so they can be subtracted.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX",
                        Locale.US);
                SimpleDateFormat timeParser =
                        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                timeParser.setTimeZone(TimeZone.getTimeZone("UTC"));

                try(Response response2 = client.newCall(request).execute()) {
                    String body = response2.body().string();
                    // The countdown is measured against the server's Date header rather than the
                    // device clock, so a wrong phone clock does not skew it.
                    Long httpDate = timeParser.parse(response2.header("Date")).getTime();
                    JSONObject jsonObject = new JSONObject(body);
                    JSONArray services = jsonObject.optJSONArray("Services");
                    for (int i = 0; i < services.length(); i++) {
                        JSONObject service = services.optJSONObject(i);
                        JSONObject nextBus = service.optJSONObject("NextBus");
                        JSONObject nextBus2 = service.optJSONObject("NextBus2");
                        JSONObject nextBus3 = service.optJSONObject("NextBus3");
                        addArrival(times, service, nextBus, formatter, httpDate);
                        addArrival(times, service, nextBus2, formatter, httpDate);
                        addArrival(times, service, nextBus3, formatter, httpDate);
                    }
                    // Sorts soonest first by tiempoMilis; for example, rows at 60000 and 30000 ms
                    // end up in the order 30000, 60000.
                    Collections.sort(times, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject o1, JSONObject o2) {
                            Long time1 = o1.optLong("tiempoMilis");
                            Long time2 = o2.optLong("tiempoMilis");
                            if (time1 > time2)return 1;
                            else if(time1<time2)return -1;
                            return  0;
                        }
                    });

                }

                for (int i = 0; i < times.size(); i++) {
                    arr.put(times.get(i));
                }
                // The buses key is set only after everything has parsed, so on any failure the
                // callback receives an empty object.
                response.put("buses", arr);

            } catch (Exception e) {
                Log.e("Tasks", "exc", e);
            }
            // The callback runs on the same thread as run(), and it is called even after an error.
            if(callback!=null) {
                callback.onResult(response);
            }

        }

        /**
         * Adds one row for a NextBus entry and skips entries that are absent or have an empty
         * arrival time or destination code. Each row holds linea, tiempo, tiempoMilis and destino.
         */
        private void addArrival(List<JSONObject> times, JSONObject service, JSONObject nextBus,
                                SimpleDateFormat formatter, final Long httpDate)
                throws Exception {

            String next;
            String linea;
            String destino;

            if (nextBus != null) {

                //LLENAR TIEMPO
                next = nextBus.optString("EstimatedArrival");
                destino = nextBus.optString("DestinationCode");
                if (next != null && !next.isEmpty() && destino != null && !destino.isEmpty()) {
                    // Once the server time is subtracted this becomes the milliseconds left until
                    // arrival; for example, an estimate 90 s after the Date header gives 90000.
                    Long timeMilis = formatter.parse(next).getTime();
                    // Restarle esto para ver el tiempo estimado:

                    timeMilis -= httpDate;

                    //LLENAR LINEA
                    linea = service.optString("ServiceNo") + "\n" + "(" + service.optString
                            ("Operator") + ")";
                    // Falls back to the raw destination code when the loader has no name stored
                    // for it.
                    String destNombre = stopNames.optString(destino);
                    JSONObject newObj = new JSONObject();
                    newObj.put("linea", linea);
                    newObj.put("tiempo", formatMinutes(timeMilis));
                    newObj.put("tiempoMilis", timeMilis);
                    newObj.put("destino", destNombre == null || destNombre.isEmpty() ? destino :
                            destNombre);
                    times.add(newObj);
                }
            }

        }
    }

    /**
     * Receives the results as varargs; ArrivalFetcher passes exactly one object.
     */
    public interface ArrivalCallback{
        void onResult(JSONObject... results);

    }


}
