// Stand-in servers for the hosts the app calls: api.openweathermap.org (current weather, 3-hourly and
// daily forecast), maps.googleapis.com (reverse geocoding), api.myjson.com (the update check) and
// api.twitter.com (OAuth and statuses with media). They listen on 127.0.0.1:80 and :443; the JVM is
// pointed at them by -Djdk.net.hosts.file (see pom.xml). Answers come from a data file of stations
// (stubs/stations.json, or the one a test gives): the station nearest to the asked point, or the one
// with the asked city id. Forecast times are counted from the request, so the data never goes stale.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServers implements HttpHandler {

    private static final long HOUR = 3600000L;
    private static final int TWEET_LIMIT = 280;

    private static StubServers instance;

    /** The statuses posted to the Twitter stand-in, as text */
    public final List<String> tweets = new ArrayList<>();
    /** Beside each status, the bytes of its picture (null for a status without one) */
    public final List<byte[]> pictures = new ArrayList<>();
    private final List<String> accessTokens = new ArrayList<>();
    private volatile JSONObject data;

    private StubServers() {
    }

    /**
     * Starts the servers once, and (again) reads the stations from a data file
     */
    public static synchronized StubServers start(String dataFile) throws Exception {
        if (instance == null) instance = new StubServers();
        // each Robolectric sandbox (one per graphics mode) loads this class again, but the ports are the
        // JVM's: the servers start once, are kept in the system properties, and answer through the last started instance
        HttpServer[] servers = (HttpServer[]) System.getProperties().get("stubs.servers");
        if (servers == null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            servers = new HttpServer[]{HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https};
            for (HttpServer server : servers) server.start();
            System.getProperties().put("stubs.servers", servers);
        } else {
            for (HttpServer server : servers) server.removeContext("/");
        }
        for (HttpServer server : servers) server.createContext("/", instance);
        instance.data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        return instance;
    }

    /** The data file shipped in stubs/ */
    public static String defaultDataFile() {
        return System.getProperty("stubs.dir", "stubs") + "/stations.json";
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "seawolf".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String contentType = "application/json";
        String body;
        try {
            switch (host) {
                case "api.openweathermap.org":
                    JSONObject station = station(query);
                    if (station == null) {
                        body = new JSONObject().put("cod", "404").put("message", "city not found").toString();
                        status = 404;
                    } else if (station.optBoolean("malformed")) {
                        // A station flagged malformed gets a body cut off after its first field,
                        // still with status 200, which the real API does not send.
                        body = "{\"cod\":200,";
                    } else if (path.endsWith("/forecast/daily")) {
                        body = daily(station, Integer.parseInt(query.getOrDefault("cnt", "7"))).toString();
                    } else if (path.endsWith("/forecast")) {
                        body = threeHourly(station).toString();
                    } else {
                        body = current(station).toString();
                    }
                    break;
                case "maps.googleapis.com":
                    body = geocode(query).toString();
                    break;
                case "api.myjson.com":
                    body = data.getJSONObject("update").toString();
                    break;
                case "api.twitter.com":
                case "upload.twitter.com":
                    contentType = path.startsWith("/oauth") ? "text/plain" : contentType;
                    String[] answer = twitter(exchange, path);
                    status = Integer.parseInt(answer[0]);
                    body = answer[1];
                    break;
                default:
                    status = 404;
                    body = "{}";
            }
        } catch (JSONException e) {
            status = 500;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parameters(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery == null) return parameters;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return parameters;
    }

    /*****************************************************************************
     * OpenWeatherMap and Google geocoding
     */

    /**
     * @return the station with the asked id, or the one nearest to the asked lat and lon
     */
    private JSONObject station(Map<String, String> query) throws JSONException {
        JSONArray stations = data.getJSONArray("stations");
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            if (query.containsKey("id")) {
                if (String.valueOf(station.getLong("id")).equals(query.get("id"))) return station;
                continue;
            }
            double lat = Double.parseDouble(query.getOrDefault("lat", "0"));
            double lon = Double.parseDouble(query.getOrDefault("lon", "0"));
            double dLat = station.getDouble("lat") - lat;
            double dLon = (station.getDouble("lon") - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = station;
            }
        }
        return best;
    }

    private static JSONObject weather(JSONObject station) throws JSONException {
        return new JSONObject().put("id", station.optInt("weatherId", 800)).put("main", station.getString("main"))
                .put("description", station.getString("description")).put("icon", station.getString("icon"));
    }

    private static JSONObject current(JSONObject station) throws JSONException {
        // the sun's noon comes 4 minutes earlier for each degree east of Greenwich; days last 12 hours
        long sunNoon = System.currentTimeMillis() / (24 * HOUR) * (24 * HOUR) + 12 * HOUR
                - Math.round(station.getDouble("lon") * 4 * 60000);
        JSONObject wind = new JSONObject().put("speed", station.getDouble("speed")).put("deg", station.getInt("deg"));
        if (station.has("gust")) wind.put("gust", station.getDouble("gust"));
        return new JSONObject()
                .put("coord", new JSONObject().put("lat", station.getDouble("lat")).put("lon", station.getDouble("lon")))
                .put("weather", new JSONArray().put(weather(station)))
                .put("main", new JSONObject().put("temp", station.getDouble("temp"))
                        .put("pressure", station.getDouble("pressure")).put("humidity", station.getInt("humidity")))
                .put("wind", wind)
                .put("sys", new JSONObject().put("sunrise", (sunNoon - 6 * HOUR) / 1000).put("sunset", (sunNoon + 6 * HOUR) / 1000))
                .put("id", station.getLong("id")).put("name", station.getString("name")).put("cod", 200);
    }

    /**
     * The station's weather, with the wind turning 15 degrees and the temperature moving a little each step
     */
    private static JSONObject step(JSONObject station, int i) throws JSONException {
        return new JSONObject().put("speed", Math.round(station.getDouble("speed") * (1 + 0.2 * Math.sin(i)) * 10) / 10.0)
                .put("deg", (station.getInt("deg") + 15 * i) % 360)
                .put("temp", station.getDouble("temp") + 3 * Math.sin(i / 2.0));
    }

    private static JSONObject threeHourly(JSONObject station) throws JSONException {
        JSONArray list = new JSONArray();
        long first = (System.currentTimeMillis() / (3 * HOUR) + 1) * 3 * HOUR;
        // dt_txt is written in the JVM's default time zone and locale, while the real forecast
        // writes it in UTC, so its hour differs from dt's in any other zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Sixteen 3-hour steps cover two days, where the real 5-day forecast lists 40.
        for (int i = 0; i < 16; i++) {
            // Only wind and temperature change from step to step; weather, pressure, humidity,
            // clouds and rain repeat the station's values at every step.
            JSONObject step = step(station, i);
            long dt = first + i * 3 * HOUR;
            double temp = step.getDouble("temp");
            list.put(new JSONObject().put("dt", dt / 1000).put("dt_txt", format.format(new Date(dt)))
                    .put("main", new JSONObject().put("temp", temp).put("temp_min", temp - 1).put("temp_max", temp + 1)
                            .put("pressure", station.getDouble("pressure")).put("sea_level", station.getDouble("pressure"))
                            .put("grnd_level", station.getDouble("pressure") - 2).put("humidity", station.getInt("humidity")))
                    .put("weather", new JSONArray().put(weather(station)))
                    .put("wind", new JSONObject().put("speed", step.getDouble("speed")).put("deg", step.getInt("deg")))
                    .put("clouds", new JSONObject().put("all", station.optInt("clouds", 0)))
                    .put("rain", new JSONObject().put("3h", station.optDouble("rain", 0))));
        }
        return new JSONObject().put("cod", "200").put("list", list)
                .put("city", new JSONObject().put("id", station.getLong("id")).put("name", station.getString("name")));
    }

    private static JSONObject daily(JSONObject station, int days) throws JSONException {
        JSONArray list = new JSONArray();
        long noon = System.currentTimeMillis() / (24 * HOUR) * (24 * HOUR) + 36 * HOUR;
        for (int i = 0; i < days; i++) {
            JSONObject step = step(station, i);
            double temp = step.getDouble("temp");
            list.put(new JSONObject().put("dt", (noon + i * 24 * HOUR) / 1000)
                    .put("temp", new JSONObject().put("day", temp).put("min", temp - 4).put("max", temp + 3)
                            .put("night", temp - 3).put("eve", temp).put("morn", temp - 2))
                    .put("pressure", station.getDouble("pressure")).put("humidity", station.getInt("humidity"))
                    .put("weather", new JSONArray().put(weather(station)))
                    .put("speed", step.getDouble("speed")).put("deg", step.getInt("deg"))
                    .put("clouds", station.optInt("clouds", 0)).put("rain", station.optDouble("rain", 0)));
        }
        return new JSONObject().put("cod", "200").put("list", list)
                .put("city", new JSONObject().put("id", station.getLong("id")).put("name", station.getString("name")));
    }

    /**
     * No API key is asked for, and any point resolves to its nearest station however far away; the
     * real Geocoding API needs a key and answers with the actual place.
     */
    private JSONObject geocode(Map<String, String> query) throws JSONException {
        String[] latLng = query.getOrDefault("latlng", "0,0").split(",");
        Map<String, String> point = new HashMap<>();
        point.put("lat", latLng[0]);
        point.put("lon", latLng[1]);
        JSONObject station = station(point);
        if (station == null) return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
        JSONArray components = new JSONArray()
                .put(component(station.getString("locality"), "locality"))
                .put(component(station.getString("subAdminArea"), "administrative_area_level_2"))
                .put(component(station.optString("country", ""), "country"));
        return new JSONObject().put("status", "OK")
                .put("results", new JSONArray().put(new JSONObject().put("address_components", components)));
    }

    private static JSONObject component(String name, String type) throws JSONException {
        return new JSONObject().put("long_name", name).put("short_name", name)
                .put("types", new JSONArray().put(type).put("political"));
    }

    /*****************************************************************************
     * Twitter
     */

    /**
     * @return the HTTP status and the body of the answer
     */
    private synchronized String[] twitter(HttpExchange exchange, String path) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // one char a byte, so that a picture's bytes are kept
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (path.equals("/oauth/request_token")) {
            return new String[]{"200", "oauth_token=" + UUID.randomUUID() + "&oauth_token_secret=" + UUID.randomUUID()
                    + "&oauth_callback_confirmed=true"};
        }
        if (path.equals("/oauth/access_token")) {
            // Any request whose header or body holds the text oauth_verifier gets a token; unlike
            // Twitter, no signature, consumer key or request token is checked.
            if (!(authorization + body).contains("oauth_verifier")) return new String[]{"401", "denied"};
            String token = "1-" + UUID.randomUUID();
            accessTokens.add(token);
            return new String[]{"200", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                    + "&user_id=1&screen_name=seawolf"};
        }
        if (path.startsWith("/1.1/statuses/update")) {
            String token = authorization == null ? null : authorization.replaceAll(".*oauth_token=\"([^\"]*)\".*", "$1");
            // The token only has to be one issued by access_token since the servers started; the
            // OAuth signature is not verified, as Twitter would verify it.
            if (token == null || !accessTokens.contains(token)) return error(401, 89, "Invalid or expired token.");
            String text = multipartField(body, "status");
            text = text == null ? parameters(body).get("status") : new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String picture = multipartField(body, "media[]");
            if (picture == null && path.startsWith("/1.1/statuses/update_with_media"))
                return error(403, 44, "A status with media needs its media.");
            // Length is counted in code points, so a link counts its full length and a CJK letter
            // counts one, where Twitter counts a link as 23 and a CJK letter as two.
            if (text == null || text.codePointCount(0, text.length()) > TWEET_LIMIT)
                return error(403, 186, "Status is over " + TWEET_LIMIT + " characters.");
            // Repeated texts are all kept, while Twitter refuses a duplicate status.
            tweets.add(text);
            pictures.add(picture == null ? null : picture.getBytes(StandardCharsets.ISO_8859_1));
            String created = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH).format(new Date());
            // The id is the number of statuses posted so far, 1 for the first, not an id of the
            // kind Twitter gives.
            return new String[]{"200", new JSONObject().put("created_at", created).put("id", tweets.size())
                    .put("id_str", String.valueOf(tweets.size())).put("text", text).toString()};
        }
        return error(404, 34, "Sorry, that page does not exist.");
    }

    private static String[] error(int status, int code, String message) throws JSONException {
        return new String[]{String.valueOf(status), new JSONObject().put("errors",
                new JSONArray().put(new JSONObject().put("code", code).put("message", message))).toString()};
    }

    private static String multipartField(String body, String name) {
        int start = body.indexOf("name=\"" + name + "\"");
        if (start < 0) return null;
        int value = body.indexOf("\r\n\r\n", start) + 4;
        // the part ends where the boundary of the body's first line comes again
        return body.substring(value, body.indexOf("\r\n" + body.substring(0, body.indexOf("\r\n")), value));
    }
}
