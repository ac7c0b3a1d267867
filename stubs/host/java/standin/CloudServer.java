/*
 * Stand-in for the outside servers the app calls, which can't be had here: the cloud server that
 * holds each device's app list and apk files, and the geocoding server. It listens on a loopback
 * port and answers from stubs/host/data: devices.json (each device's key, password and app list),
 * apks/ (the files the links name) and places.json (the places geocoding knows).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CloudServer {

    /** How near, in metres, a place must be to a point for geocoding to name it. */
    private static final double NEAR_METRES = 1000;

    private final HttpServer server;

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cloudv3/versions/", this::versions);
        server.createContext("/apks/", this::apk);
        server.createContext("/maps/api/geocode/json", this::geocode);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** GET /cloudv3/versions/{KEY}/{password}: the device's apps, their links made absolute. */
    private void versions(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JsonObject devices = new Gson().fromJson(new String(read("devices.json"), StandardCharsets.UTF_8), JsonObject.class);
        for (JsonElement element : devices.getAsJsonArray("devices")) {
            JsonObject device = element.getAsJsonObject();
            if (parts.length == 5 && device.get("key").getAsString().equals(parts[3])
                    && device.get("password").getAsString().equals(parts[4])) {
                JsonArray apps = device.getAsJsonArray("apps");
                for (JsonElement app : apps) {
                    JsonObject entry = app.getAsJsonObject();
                    if (entry.has("link"))
                        entry.addProperty("link", url() + entry.get("link").getAsString());
                }
                JsonObject envelope = new JsonObject();
                envelope.add("apps", apps);
                respond(exchange, 200, envelope.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        respond(exchange, 404, "{\"messageText\":\"device not found\"}".getBytes(StandardCharsets.UTF_8));
    }

    /** GET /apks/{name}: the apk file. */
    private void apk(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/apks/".length());
        byte[] file = name.contains("/") ? null : read("apks/" + name);
        if (file == null)
            respond(exchange, 404, new byte[0]);
        else
            respond(exchange, 200, file);
    }

    /** GET /maps/api/geocode/json?latlng=LAT,LNG&key=K: the nearest known place within NEAR_METRES. */
    private void geocode(HttpExchange exchange) throws IOException {
        // Only the latlng parameter is read and the key is ignored, unlike the Google Geocoding
        // API, which answers REQUEST_DENIED for a missing or invalid key.
        String latlng = null;
        for (String parameter : exchange.getRequestURI().getQuery().split("&")) {
            if (parameter.startsWith("latlng="))
                latlng = parameter.substring("latlng=".length());
        }
        JsonArray results = new JsonArray();
        if (latlng != null && latlng.split(",").length == 2) {
            double lat = Double.parseDouble(latlng.split(",")[0]);
            double lng = Double.parseDouble(latlng.split(",")[1]);
            JsonObject nearest = null;
            double nearestMetres = NEAR_METRES;
            for (JsonElement element : new Gson().fromJson(new String(read("places.json"), StandardCharsets.UTF_8), JsonArray.class)) {
                JsonObject place = element.getAsJsonObject();
                double metres = distance(lat, lng, place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
                if (metres <= nearestMetres) {
                    nearest = place;
                    nearestMetres = metres;
                }
            }
            if (nearest != null) {
                // At most one result is given, the nearest known place, and it carries only
                // formatted_address. The Google Geocoding API can list several results, each also
                // holding address_components, geometry, place_id and types.
                JsonObject result = new JsonObject();
                result.add("formatted_address", nearest.get("address"));
                results.add(result);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        answer.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        respond(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static byte[] read(String name) throws IOException {
        try (InputStream in = CloudServer.class.getResourceAsStream("/stand-in/" + name)) {
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
