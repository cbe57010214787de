/*
 * Stand-in for the IPTV panel server the app talks to; it is not the real panel. A JDK HttpServer
 * on 127.0.0.1 serves, from its own data in panel-data.json beside this class, what the app asks
 * for: panel_api.php (user_info, server_info, available_channels), player_api.php (get_series,
 * get_series_info, get_vod_info, get_short_epg, get_simple_data_table) and the stream paths
 * /live, /movie, /series and /timeshift. Every call checks user and password. Programme guides are
 * one-hour programmes aligned to the hour in the default time zone, computed around the current
 * time. start() points the JVM's HTTP proxy at the server, so a request to any host arrives here
 * and is served by its path; server_info names the server itself for the stream URLs.
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubPanel {

    /** Accounts of panel-data.json; all share PASSWORD. */
    public static final String ACTIVE_USER = "viewer";
    public static final String BANNED_USER = "banned";
    public static final String DISABLED_USER = "disabled";
    /** Stored as active, but its exp_date has passed, so the panel reports it as "Expired". */
    public static final String EXPIRED_USER = "expired";
    public static final String PASSWORD = "pass1234";

    private static final long HOUR = 3600;

    private final HttpServer server;
    private final JSONObject data;

    private StubPanel(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /**
     * Binds a free port on 127.0.0.1, starts serving and sets http.proxyHost/http.proxyPort to it.
     */
    public static StubPanel start() throws IOException, JSONException {
        JSONObject data = new JSONObject(read(StubPanel.class.getResourceAsStream("panel-data.json")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final StubPanel panel = new StubPanel(server, data);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                panel.handle(exchange);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(panel.port()));
        return panel;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops serving and clears the proxy properties start() set. */
    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // A proxied request carries the full URL; only its path and query matter here.
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String answer = null;
            if (path.endsWith("/panel_api.php")) {
                answer = panelApi(query);
            } else if (path.endsWith("/player_api.php")) {
                answer = playerApi(query);
            } else {
                stream(exchange, path);
                return;
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", "Not found");
            } else {
                send(exchange, 200, "application/json; charset=utf-8", answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", "Error: " + e);
        } finally {
            exchange.close();
        }
    }

    /** user_info, server_info and, for an active account, every live channel and movie. */
    private String panelApi(Map<String, String> query) throws JSONException {
        JSONObject account = account(query.get("username"), query.get("password"));
        JSONObject answer = new JSONObject().put("user_info", userInfo(account));
        if (account == null) {
            return answer.toString();
        }
        String port = String.valueOf(port());
        answer.put("server_info", new JSONObject()
                .put("url", "127.0.0.1")
                .put("port", port)
                .put("https_port", port)
                .put("server_protocol", "http"));
        JSONObject channels = new JSONObject();
        if (isActive(account)) {
            // Category by category, so the channels of one category are consecutive.
            int num = 1;
            JSONArray categories = data.getJSONArray("live_categories");
            for (int i = 0; i < categories.length(); i++) {
                num = addChannels(channels, categories.getJSONObject(i), data.getJSONArray("live"), 1, num);
            }
            categories = data.getJSONArray("movie_categories");
            for (int i = 0; i < categories.length(); i++) {
                num = addChannels(channels, categories.getJSONObject(i), data.getJSONArray("movies"), 0, num);
            }
        }
        answer.put("available_channels", channels);
        return answer.toString();
    }

    private int addChannels(JSONObject channels, JSONObject category, JSONArray items, int live, int num)
            throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getInt("category_id") != category.getInt("category_id")) {
                continue;
            }
            channels.put(item.getString("stream_id"), new JSONObject()
                    .put("num", num++)
                    .put("live", live)
                    .put("name", item.getString("name"))
                    .put("stream_id", item.getInt("stream_id"))
                    .put("stream_icon", "")
                    .put("category_id", category.getString("category_id"))
                    .put("category_name", category.getString("category_name"))
                    .put("container_extension", live == 1 ? "ts" : item.getString("container_extension"))
                    .put("tv_archive", item.optInt("tv_archive"))
                    .put("tv_archive_duration", item.optInt("tv_archive_duration")));
        }
        return num;
    }

    /** Answers an active account; any other login gets its user_info only. Unknown actions: null. */
    private String playerApi(Map<String, String> query) throws JSONException {
        JSONObject account = account(query.get("username"), query.get("password"));
        if (account == null || !isActive(account)) {
            return new JSONObject().put("user_info", userInfo(account)).toString();
        }
        String action = query.get("action");
        if ("get_series".equals(action)) {
            JSONArray list = new JSONArray();
            JSONArray series = data.getJSONArray("series");
            for (int i = 0; i < series.length(); i++) {
                list.put(seriesInfo(series.getJSONObject(i)).put("series_id", series.getJSONObject(i).getInt("series_id")));
            }
            return list.toString();
        } else if ("get_series_info".equals(action)) {
            return seriesDetail(find("series", "series_id", number(query.get("series_id")))).toString();
        } else if ("get_vod_info".equals(action)) {
            JSONObject movie = find("movies", "stream_id", number(query.get("vod_id")));
            JSONObject info = movie == null ? null : movie.optJSONObject("info");
            JSONObject movieData = movie == null ? new JSONObject() : new JSONObject()
                    .put("stream_id", movie.getInt("stream_id"))
                    .put("name", movie.getString("name"))
                    .put("category_id", movie.getString("category_id"))
                    .put("container_extension", movie.getString("container_extension"));
            // An empty info tells the app there is no detail for this movie.
            return new JSONObject()
                    .put("info", info == null ? new JSONObject() : info)
                    .put("movie_data", movieData).toString();
        } else if ("get_short_epg".equals(action)) {
            int limit = number(query.get("limit"));
            return guide(find("live", "stream_id", number(query.get("stream_id"))), hourStart(), limit > 0 ? limit : 4)
                    .toString();
        } else if ("get_simple_data_table".equals(action)) {
            // From midnight of the archive's first day to the end of tomorrow.
            JSONObject channel = find("live", "stream_id", number(query.get("stream_id")));
            Calendar from = Calendar.getInstance();
            from.setTimeInMillis(hourStart() * 1000);
            from.set(Calendar.HOUR_OF_DAY, 0);
            Calendar to = (Calendar) from.clone();
            to.add(Calendar.DAY_OF_MONTH, 2);
            from.add(Calendar.DAY_OF_MONTH, channel == null ? 0 : -channel.optInt("tv_archive_duration"));
            long start = from.getTimeInMillis() / 1000;
            return guide(channel, start, (int) ((to.getTimeInMillis() / 1000 - start) / HOUR)).toString();
        }
        return null;
    }

    private JSONObject seriesInfo(JSONObject series) throws JSONException {
        return new JSONObject()
                .put("name", series.getString("name"))
                .put("cover", "")
                .put("plot", series.getString("plot"))
                .put("genre", series.getString("genre"));
    }

    /** Seasons as an array, episodes keyed by season number; an unknown series gets neither. */
    private JSONObject seriesDetail(JSONObject series) throws JSONException {
        JSONArray seasonList = new JSONArray();
        JSONObject episodes = new JSONObject();
        JSONObject answer = new JSONObject().put("seasons", seasonList)
                .put("info", series == null ? new JSONObject() : seriesInfo(series))
                .put("episodes", episodes);
        JSONArray seasons = series == null ? new JSONArray() : series.getJSONArray("seasons");
        for (int i = 0; i < seasons.length(); i++) {
            JSONObject season = seasons.getJSONObject(i);
            int number = season.getInt("season_number");
            JSONArray seasonEpisodes = season.getJSONArray("episodes");
            JSONArray list = new JSONArray();
            for (int j = 0; j < seasonEpisodes.length(); j++) {
                list.put(new JSONObject(seasonEpisodes.getJSONObject(j).toString())
                        .put("episode_num", j + 1)
                        .put("season", number));
            }
            episodes.put(String.valueOf(number), list);
            seasonList.put(new JSONObject()
                    .put("season_number", number)
                    .put("name", season.getString("name"))
                    .put("air_date", season.getString("air_date"))
                    .put("overview", season.getString("overview"))
                    .put("episode_count", list.length())
                    .put("cover", "")
                    .put("cover_big", ""));
        }
        return answer;
    }

    /** count one-hour programmes from start (seconds); an unknown channel has none. */
    private JSONObject guide(JSONObject channel, long start, int count) throws JSONException {
        JSONArray listings = new JSONArray();
        if (channel != null) {
            JSONArray programmes = data.getJSONArray("programmes");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            int streamId = channel.getInt("stream_id");
            for (int i = 0; i < count; i++) {
                long from = start + i * HOUR;
                // The listings are built from this stub's own list of programmes, picked by hour
                // number plus stream id, whereas a real panel answers with the guide it holds for
                // the channel.
                JSONObject programme = programmes.getJSONObject((int) ((from / HOUR + streamId) % programmes.length()));
                listings.put(new JSONObject()
                        .put("title", base64(programme.getString("title")))
                        .put("description", base64(programme.getString("description")))
                        .put("start", format.format(new Date(from * 1000)))
                        .put("end", format.format(new Date((from + HOUR) * 1000)))
                        .put("start_timestamp", String.valueOf(from))
                        .put("stop_timestamp", String.valueOf(from + HOUR)));
            }
        }
        return new JSONObject().put("epg_listings", listings);
    }

    /**
     * /live|movie|series/user/pass/id.ext and /timeshift/user/pass/minutes/yyyy-MM-dd:HH-mm-ss/id.ext:
     * a few bytes for a known stream of an active account, 403 for any other account, else 404.
     */
    private void stream(HttpExchange exchange, String path) throws IOException, JSONException {
        String[] parts = path.split("/");
        String kind = parts.length > 1 ? parts[1] : "";
        int length = kind.equals("timeshift") ? 7 : 5;
        if (!Arrays.asList("live", "movie", "series", "timeshift").contains(kind) || parts.length != length) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        JSONObject account = account(parts[2], parts[3]);
        if (account == null || !isActive(account)) {
            send(exchange, 403, "text/plain", "Forbidden");
            return;
        }
        String file = parts[length - 1];
        int dot = file.lastIndexOf('.');
        int id = dot < 0 ? -1 : number(file.substring(0, dot));
        String ext = file.substring(dot + 1);
        boolean liveFormat = ext.equals("ts") || ext.equals("m3u8");
        JSONObject item;
        boolean known;
        if (kind.equals("live")) {
            known = liveFormat && find("live", "stream_id", id) != null;
        } else if (kind.equals("movie")) {
            item = find("movies", "stream_id", id);
            known = item != null && ext.equals(item.getString("container_extension"));
        } else if (kind.equals("series")) {
            item = episode(id);
            known = item != null && ext.equals(item.getString("container_extension"));
        } else {
            item = find("live", "stream_id", id);
            known = liveFormat && item != null && item.optInt("tv_archive") == 1
                    && inArchive(parts[4], parts[5], item.optInt("tv_archive_duration"));
        }
        if (!known) {
            send(exchange, 404, "text/plain", "Not found");
        } else if (ext.equals("m3u8")) {
            // A one-segment playlist whose segment is the same stream as TS, served here too.
            send(exchange, 200, "application/vnd.apple.mpegurl",
                    "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n" + id + ".ts\n#EXT-X-ENDLIST\n");
        } else {
            // One MPEG-TS null packet: sync byte, PID 0x1FFF, stuffing.
            byte[] packet = new byte[188];
            // Every known stream gets this one fixed 188-byte packet, whereas a real panel sends
            // the media of the channel, movie or episode.
            Arrays.fill(packet, (byte) 0xFF);
            packet[0] = 0x47;
            packet[1] = 0x1F;
            packet[3] = 0x10;
            send(exchange, 200, "application/octet-stream", packet);
        }
    }

    /** True when the start lies in the past and within the channel's archive days. */
    private static boolean inArchive(String minutes, String start, int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss", Locale.US);
        format.setLenient(false);
        try {
            long from = format.parse(start).getTime() / 1000;
            long now = System.currentTimeMillis() / 1000;
            return number(minutes) > 0 && from < now && from >= now - days * 24 * HOUR;
        } catch (ParseException e) {
            return false;
        }
    }

    private JSONObject account(String username, String password) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("username").equals(username) && account.getString("password").equals(password)) {
                return account;
            }
        }
        return null;
    }

    /** The stored status, except that an active account past its exp_date is "Expired". */
    private static String status(JSONObject account) throws JSONException {
        String status = account.getString("status");
        if (status.equals("Active") && account.getLong("exp_date") < System.currentTimeMillis() / 1000) {
            return "Expired";
        }
        return status;
    }

    private static boolean isActive(JSONObject account) throws JSONException {
        return status(account).equals("Active");
    }

    private static JSONObject userInfo(JSONObject account) throws JSONException {
        if (account == null) {
            return new JSONObject().put("auth", 0);
        }
        return new JSONObject()
                .put("auth", 1)
                .put("username", account.getString("username"))
                .put("password", account.getString("password"))
                .put("status", status(account))
                .put("exp_date", account.getString("exp_date"))
                .put("is_trial", account.getString("is_trial"))
                .put("active_cons", "0")
                .put("created_at", account.getString("created_at"))
                .put("max_connections", account.getString("max_connections"))
                .put("allowed_output_formats", new JSONArray().put("m3u8").put("ts"));
    }

    /** The entry of data[list] whose key equals id, or null. */
    private JSONObject find(String list, String key, int id) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt(key) == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject episode(int id) throws JSONException {
        JSONArray series = data.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONArray seasons = series.getJSONObject(i).getJSONArray("seasons");
            for (int j = 0; j < seasons.length(); j++) {
                JSONArray episodes = seasons.getJSONObject(j).getJSONArray("episodes");
                for (int k = 0; k < episodes.length(); k++) {
                    if (episodes.getJSONObject(k).getInt("id") == id) {
                        return episodes.getJSONObject(k);
                    }
                }
            }
        }
        return null;
    }

    /** Start of the current hour in the default time zone, in seconds. */
    private static long hourStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
