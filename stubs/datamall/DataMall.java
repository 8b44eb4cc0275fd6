// Stand-in for the LTA DataMall HTTP API (BusStops and BusArrivalv2), which can't be reached here.
// Answers from stops.txt and the clock. Run: java stubs/datamall/DataMall.java [port] [data file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DataMall {

    static final ZoneId SINGAPORE = ZoneId.of("Asia/Singapore");
    static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    static final int PAGE = 500;

    /** One line of the data file: code, description, and the services' fields. */
    static List<String[]> stops = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String data = args.length > 1 ? args[1] : "stubs/datamall/stops.txt";
        for (String line : Files.readAllLines(Paths.get(data))) {
            if (!line.isBlank() && !line.startsWith("#")) stops.add(line.split("\\|", -1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ltaodataservice/BusStops", DataMall::busStops);
        server.createContext("/ltaodataservice/BusArrivalv2", DataMall::busArrival);
        server.start();
        System.out.println("DataMall stand-in on http://127.0.0.1:" + port + "/ltaodataservice/");
    }

    /**
     * Ignores the AccountKey header that DataMall requires, and gives only BusStopCode and
     * Description, without the RoadName, Latitude and Longitude that DataMall's records carry.
     */
    static void busStops(HttpExchange exchange) throws IOException {
        String skip = query(exchange, "$skip");
        int from = skip == null ? 0 : Integer.parseInt(skip);
        StringBuilder json = new StringBuilder("{\"value\": [");
        for (int i = from; i < stops.size() && i < from + PAGE; i++) {
            if (i > from) json.append(", ");
            json.append("{\"BusStopCode\": ").append(quote(stops.get(i)[0]))
                    .append(", \"Description\": ").append(quote(stops.get(i)[1])).append('}');
        }
        send(exchange, json.append("]}"), ZonedDateTime.now(ZoneOffset.UTC));
    }

    /**
     * Each NextBus here has only EstimatedArrival and DestinationCode, without the load, type,
     * feature and location fields that DataMall's BusArrivalv2 returns.
     */
    static void busArrival(HttpExchange exchange) throws IOException {
        ZonedDateTime now = ZonedDateTime.now(SINGAPORE).truncatedTo(ChronoUnit.SECONDS);
        String code = query(exchange, "BusStopCode");
        StringBuilder json = new StringBuilder("{\"BusStopCode\": ").append(quote(code))
                .append(", \"Services\": [");
        for (String[] stop : stops) {
            if (!stop[0].equals(code) || stop[2].isBlank()) continue;
            String[] services = stop[2].split(",");
            for (int s = 0; s < services.length; s++) {
                // service, operator, destination, first bus, headway
                String[] f = services[s].trim().split("\\s+");
                // Times come from a fixed timetable of first bus and headway, not from live
                // estimates as in DataMall.
                List<ZonedDateTime> next = nextBuses(now, LocalTime.parse(f[3]), Integer.parseInt(f[4]));
                if (s > 0) json.append(", ");
                json.append("{\"ServiceNo\": ").append(quote(f[0]))
                        .append(", \"Operator\": ").append(quote(f[1]));
                for (int n = 0; n < next.size(); n++) {
                    json.append(", \"NextBus").append(n == 0 ? "" : String.valueOf(n + 1))
                            .append("\": {\"EstimatedArrival\": ")
                            .append(quote(next.get(n).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)))
                            .append(", \"DestinationCode\": ").append(quote(f[2])).append('}');
                }
                json.append('}');
            }
        }
        send(exchange, json.append("]}"), now);
    }

    /** The three buses after now: from the first bus each day, one every headway minutes until midnight. */
    static List<ZonedDateTime> nextBuses(ZonedDateTime now, LocalTime first, int headway) {
        List<ZonedDateTime> next = new ArrayList<>();
        for (LocalDate day = now.toLocalDate(); next.size() < 3; day = day.plusDays(1)) {
            for (int m = first.toSecondOfDay() / 60; m < 24 * 60 && next.size() < 3; m += headway) {
                ZonedDateTime bus = day.atStartOfDay(SINGAPORE).plusMinutes(m);
                if (bus.isAfter(now)) next.add(bus);
            }
        }
        return next;
    }

    static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
                return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Sends the JSON with the server's now in the Date header, as the API does. */
    static void send(HttpExchange exchange, CharSequence json, ZonedDateTime now) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Date", now.withZoneSameInstant(ZoneOffset.UTC).format(HTTP_DATE));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
