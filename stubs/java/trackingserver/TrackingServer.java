// Stand-in for the vehicle-tracking server the app talks to: a local HTTP server with users,
// units, their messages, track layers, geocoding and unit icons, loaded from a JSON file.
// POST /ajax (form: svc, params = JSON object, sid) answers JSON, {"error": code} on failure;
// also POST /gis_geocode, POST /position (a device report) and GET /avl_unit_image/*.
package trackingserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackingServer {

    private static final int ERR_SESSION = 1;
    private static final int ERR_INPUT = 4;
    private static final int ERR_LOGIN = 8;
    private static final int ERR_NO_MESSAGES = 1001;
    // Data flag bits, as the client library defines them.
    private static final long FLAG_BASE = 0x1;
    private static final long FLAG_IMAGE = 0x2;
    private static final long FLAG_LAST_MESSAGE = 0x100;

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final JsonArray mUsers;
    private final JsonArray mPlaces;
    // Unit id -> its messages {time, lat, lon, speed, course, altitude}, oldest first; lock the list.
    private final Map<Long, List<JsonObject>> mMessages = new LinkedHashMap<Long, List<JsonObject>>();
    private final Map<Long, String> mUnitNames = new HashMap<Long, String>();
    // Session id -> its state.
    private final Map<String, ClientSession> mSessions = new ConcurrentHashMap<String, ClientSession>();
    private final byte[] mIcon;

    private static class ClientSession {
        final Map<String, JsonObject> mLayers = new ConcurrentHashMap<String, JsonObject>();
        final List<JsonObject> mPending = new ArrayList<JsonObject>(); // positions not yet polled; lock it
    }

    public static TrackingServer start(int port, String dataFile) throws IOException {
        return new TrackingServer(port, dataFile);
    }

    // Message times in the file are "ago": seconds before the server starts. Icon lies beside it.
    private TrackingServer(int port, String dataFile) throws IOException {
        Path data = Paths.get(dataFile);
        JsonObject json = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        mUsers = json.getAsJsonArray("users");
        mPlaces = json.getAsJsonArray("places");
        for (JsonElement element : json.getAsJsonArray("units")) {
            JsonObject unit = element.getAsJsonObject();
            List<JsonObject> messages = new ArrayList<JsonObject>();
            for (JsonElement m : unit.getAsJsonArray("messages")) {
                JsonObject message = m.getAsJsonObject().deepCopy();
                message.addProperty("time", now() - message.remove("ago").getAsLong());
                messages.add(message);
            }
            messages.sort(new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Long.compare(a.get("time").getAsLong(), b.get("time").getAsLong());
                }
            });
            mMessages.put(unit.get("id").getAsLong(), messages);
            mUnitNames.put(unit.get("id").getAsLong(), unit.get("name").getAsString());
        }
        mIcon = Files.readAllBytes(data.resolveSibling("unit-icon.png"));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : "stubs/server-data.json";
        System.out.println("Tracking server at " + start(port, file).getUrl());
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/avl_unit_image/")) {
                // Every unit and every size parameter get the same image bytes here, while the
                // real server serves each unit's own icon.
                send(exchange, 200, "image/png", mIcon);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, error(ERR_INPUT));
            } else if (path.equals("/ajax")) {
                reply(exchange, 200, ajax(readForm(exchange)));
            } else if (path.equals("/gis_geocode")) {
                reply(exchange, 200, geocode(readForm(exchange)));
            } else if (path.equals("/position")) {
                boolean known = position(readForm(exchange));
                reply(exchange, known ? 200 : 404, error(known ? 0 : ERR_INPUT));
            } else {
                reply(exchange, 404, error(ERR_INPUT));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, error(ERR_INPUT));
        } finally {
            exchange.close();
        }
    }

    private JsonElement ajax(Map<String, String> form) {
        try {
            String svc = form.getOrDefault("svc", "");
            JsonObject params = JsonParser.parseString(form.getOrDefault("params", "{}")).getAsJsonObject();
            String sid = form.getOrDefault("sid", "");
            ClientSession session = mSessions.get(sid);
            if (svc.equals("core/login")) {
                return login(params.get("user").getAsString(), params.get("password").getAsString());
            } else if (session == null) {
                return error(ERR_SESSION);
            }
            switch (svc) {
                case "core/logout":
                    mSessions.remove(sid);
                    return error(0);
                case "core/update_data_flags":
                    return updateDataFlags(params.getAsJsonArray("spec"));
                case "core/events":
                    return events(session);
                case "render/set_locale":
                    params.get("tzOffset").getAsInt(); // checked, not used
                    // The language is not stored either, so set_locale has no effect on later
                    // answers in this stub, whereas the real server applies the locale.
                    return error(params.get("language").getAsString().isEmpty() ? ERR_INPUT : 0);
                case "render/create_messages_layer":
                    return createMessagesLayer(session, params);
                case "render/remove_layer":
                    return error(session.mLayers.remove(params.get("layerName").getAsString()) != null ? 0 : ERR_INPUT);
                default:
                    return error(ERR_INPUT);
            }
        } catch (RuntimeException e) {
            return error(ERR_INPUT);
        }
    }

    // -> {"sid", "user": {"id", "nm", "prp": custom properties}}
    private JsonElement login(String name, String password) {
        for (JsonElement element : mUsers) {
            JsonObject user = element.getAsJsonObject();
            if (!name.isEmpty() && name.equals(user.get("login").getAsString())
                    && !password.isEmpty() && password.equals(user.get("password").getAsString())) {
                String sid = UUID.randomUUID().toString().replace("-", "");
                mSessions.put(sid, new ClientSession());
                JsonObject result = new JsonObject();
                result.addProperty("sid", sid);
                JsonObject shown = new JsonObject();
                shown.add("id", user.get("id"));
                shown.add("nm", user.get("name"));
                shown.add("prp", user.get("prp"));
                result.add("user", shown);
                return result;
            }
        }
        return error(ERR_LOGIN);
    }

    // Specs {"type": "type", "data": "avl_unit", "flags"} -> {"items": [{"id", "cls", flag fields}]}
    private JsonElement updateDataFlags(JsonArray specs) {
        JsonArray items = new JsonArray();
        for (JsonElement element : specs) {
            JsonObject spec = element.getAsJsonObject();
            long flags = spec.get("flags").getAsLong();
            if (!"type".equals(spec.get("type").getAsString()) || !"avl_unit".equals(spec.get("data").getAsString())) {
                continue;
            }
            for (Map.Entry<Long, List<JsonObject>> unit : mMessages.entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("id", unit.getKey());
                item.addProperty("cls", "avl_unit");
                if ((flags & FLAG_BASE) != 0) {
                    item.addProperty("nm", mUnitNames.get(unit.getKey()));
                }
                if ((flags & FLAG_IMAGE) != 0) {
                    item.addProperty("icon", "/avl_unit_image/" + unit.getKey() + ".png");
                }
                if ((flags & FLAG_LAST_MESSAGE) != 0) {
                    synchronized (unit.getValue()) {
                        int n = unit.getValue().size();
                        item.add("pos", n > 0 ? unit.getValue().get(n - 1).deepCopy() : JsonNull.INSTANCE);
                    }
                }
                items.add(item);
            }
        }
        JsonObject result = new JsonObject();
        result.add("items", items);
        return result;
    }

    // Positions reported since the session's last call: {"events": [{"id", "pos"}]}
    private JsonElement events(ClientSession session) {
        JsonArray events = new JsonArray();
        synchronized (session.mPending) {
            for (JsonObject event : session.mPending) {
                events.add(event);
            }
            session.mPending.clear();
        }
        JsonObject result = new JsonObject();
        result.add("events", events);
        return result;
    }

    // {"layerName", "itemId", "timeFrom", "timeTo", ...} -> {"name", "bounds"}
    private JsonElement createMessagesLayer(ClientSession session, JsonObject params) {
        String name = params.get("layerName").getAsString();
        List<JsonObject> messages = mMessages.get(params.get("itemId").getAsLong());
        if (name.isEmpty() || messages == null) {
            return error(ERR_INPUT);
        }
        long from = params.get("timeFrom").getAsLong();
        long to = params.get("timeTo").getAsLong();
        // {min lat, min lon, max lat, max lon}
        double[] bounds = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        int count = 0;
        synchronized (messages) {
            for (JsonObject message : messages) {
                long time = message.get("time").getAsLong();
                if (time >= from && time <= to) {
                    double lat = message.get("lat").getAsDouble();
                    double lon = message.get("lon").getAsDouble();
                    bounds = new double[]{Math.min(bounds[0], lat), Math.min(bounds[1], lon),
                            Math.max(bounds[2], lat), Math.max(bounds[3], lon)};
                    count++;
                }
            }
        }
        if (count == 0) {
            return error(ERR_NO_MESSAGES);
        }
        // Only a copy of the request is kept under the layer name; this stub draws no tiles for
        // the layer, which the real server renders.
        session.mLayers.put(name, params.deepCopy());
        JsonObject result = new JsonObject();
        result.addProperty("name", name);
        JsonArray array = new JsonArray();
        for (double b : bounds) {
            array.add(b);
        }
        result.add("bounds", array);
        return result;
    }

    // coords = [{"lon", "lat"}, ...] -> ["<nearest place>, <distance> km", ...]
    private JsonElement geocode(Map<String, String> form) {
        // Instead of resolving a street address as a real geocoder does, this picks the nearest
        // entry of the file's place list by great-circle distance.
        JsonArray addresses = new JsonArray();
        for (JsonElement element : JsonParser.parseString(form.get("coords")).getAsJsonArray()) {
            JsonObject point = element.getAsJsonObject();
            String nearest = "";
            double best = Double.MAX_VALUE;
            for (JsonElement p : mPlaces) {
                JsonObject place = p.getAsJsonObject();
                double km = haversineKm(point.get("lat").getAsDouble(), point.get("lon").getAsDouble(),
                        place.get("lat").getAsDouble(), place.get("lon").getAsDouble());
                if (km < best) {
                    best = km;
                    nearest = String.format(Locale.US, "%s, %.1f km", place.get("name").getAsString(), km);
                }
            }
            addresses.add(nearest);
        }
        return addresses;
    }

    // A device report (unit, lat, lon, speed, course, altitude) at the current time; false for
    // an unknown unit.
    private boolean position(Map<String, String> form) {
        long unit = Long.parseLong(form.get("unit"));
        List<JsonObject> messages = mMessages.get(unit);
        if (messages == null) {
            return false;
        }
        JsonObject message = new JsonObject();
        message.addProperty("time", now());
        message.addProperty("lat", Double.parseDouble(form.get("lat")));
        message.addProperty("lon", Double.parseDouble(form.get("lon")));
        for (String key : new String[]{"speed", "course", "altitude"}) {
            message.addProperty(key, Math.round(Double.parseDouble(form.getOrDefault(key, "0"))));
        }
        synchronized (messages) {
            messages.add(message);
        }
        JsonObject event = new JsonObject();
        event.addProperty("id", unit);
        event.add("pos", message);
        for (ClientSession session : mSessions.values()) {
            synchronized (session.mPending) {
                session.mPending.add(event.deepCopy());
            }
        }
        return true;
    }

    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JsonObject error(int code) {
        JsonObject result = new JsonObject();
        result.addProperty("error", code);
        return result;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
