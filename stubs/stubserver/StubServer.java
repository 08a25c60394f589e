// Stands in for every server the app and the SDK call: the catalog and its feeds, tournaments,
// jackpots, the icon CDN, store tracking, the affiliate redirect, the web pages and the SDK service.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (key from target/stubserver.jks). Each answer is
 * computed from the request and the files of stubs/data; every request is kept for requests().
 */
public class StubServer implements HttpHandler {

    private static final File DATA = new File("stubs/data");
    // Each Robolectric sandbox loads its own copy of this class, so the request log is kept in the
    // system properties, which every copy shares: the first start() binds the ports for the JVM.
    private static final String LOG_KEY = "stubserver.requests";

    private final List<String> mLog;

    private StubServer(List<String> log) {
        mLog = log;
    }

    public static synchronized void start() {
        if (log() != null) {
            return;
        }
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        final Exception[] failure = new Exception[1];
        // The servers' threads inherit daemon from the thread that starts them, so they never keep
        // the JVM running.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StubServer handler = new StubServer(log);
                    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                    http.createContext("/", handler);
                    http.start();
                    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                    https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                    https.createContext("/", handler);
                    https.start();
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) {
            throw new IllegalStateException("stand-in server not started", failure[0]);
        }
        System.getProperties().put(LOG_KEY, log);
    }

    /** Every request so far, as "METHOD /path?query", plus "\n" and the body when there is one. */
    public static List<String> requests() {
        List<String> log = log();
        if (log == null) {
            return new ArrayList<String>();
        }
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    public static void clearRequests() {
        List<String> log = log();
        if (log != null) {
            log.clear();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> log() {
        return (List<String>) System.getProperties().get(LOG_KEY);
    }

    /**
     * Uses the JVM's default TLS provider: under Robolectric that is Conscrypt, whose EC parameters
     * the JDK's own TLS engine cannot initialise with.
     */
    private static SSLContext sslContext() throws Exception {
        char[] password = "stubserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream("target/stubserver.jks");
        try {
            keys.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            mLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : "\n" + body));
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = (host == null) ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
            answer(exchange, host, exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String host, String path, Map<String, String> query) throws Exception {
        if (host.equals("catalog.example")) {
            catalog(exchange, path, query);
        } else if (host.equals("sdkservices.telvator.com")) {
            sdkService(exchange, path);
        } else if (host.equals("cdn-games.example")) {
            send(exchange, 200, "image/png", Files.readAllBytes(new File(DATA, "icon.png").toPath()));
        } else if (host.equals("tracking.example")) {
            send(exchange, 200, "text/plain", "tracked".getBytes("UTF-8"));
        } else if (host.equals("hastrk3.com")) {
            exchange.getResponseHeaders().set("Location", "market://details?id=" + lastSegment(path));
            send(exchange, 302, null, new byte[0]);
        } else if (host.equals("www.telvator.com")) {
            sendFile(exchange, new File(DATA, "www" + path), "text/html; charset=utf-8");
        } else {
            notFound(exchange);
        }
    }

    private void catalog(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        List<JSONObject> games = new ArrayList<JSONObject>();
        JSONArray gameArray = new JSONArray(text("games.json"));
        for (int i = 0; i < gameArray.length(); i++) {
            games.add(gameArray.getJSONObject(i));
        }

        if (path.equals("/v1/feeds/newreleases")) {
            sortBy(games, "added", true);
            json(exchange, 200, page(listings(games), query));
        } else if (path.equals("/v1/feeds/toprated")) {
            sortBy(games, "rating", true);
            json(exchange, 200, page(listings(games), query));
        } else if (path.equals("/v1/feeds/allgames")) {
            sortBy(games, "title", false);
            json(exchange, 200, page(listings(games), query));
        } else if (path.equals("/v1/feeds/carousel")) {
            json(exchange, 200, text("carousel.json"));
        } else if (path.equals("/v1/search")) {
            String q = query.containsKey("q") ? query.get("q").toLowerCase(Locale.US) : "";
            List<JSONObject> results = new ArrayList<JSONObject>();
            for (JSONObject game : games) {
                if (game.getString("title").toLowerCase(Locale.US).contains(q)) {
                    results.add(new JSONObject().put("gameId", game.getString("gameId"))
                            .put("title", game.getString("title"))
                            .put("primaryGenreId", game.getString("genreId"))
                            .put("imagePathFeature", game.getString("folderName") + "/feature.jpg"));
                }
            }
            json(exchange, 200, new JSONObject().put("results", page(results, query)));
        } else if (path.startsWith("/v1/games/")) {
            for (JSONObject game : games) {
                if (game.getString("gameId").equals(lastSegment(path))) {
                    json(exchange, 200, new JSONObject().put("gameId", game.getString("gameId"))
                            .put("title", game.getString("title"))
                            .put("details", new JSONObject().put("wrappingID", game.getString("wrappingID")))
                            .put("mobileDetailsList", game.getJSONArray("mobileDetailsList")));
                    return;
                }
            }
            notFound(exchange);
        } else if (path.equals("/v1/tournaments")) {
            // The feed names each tournament's top three; the winners path gives the whole list.
            JSONObject feed = new JSONObject(text("tournaments.json"));
            for (String list : new String[] {"current", "previous"}) {
                JSONArray tournaments = feed.getJSONArray(list);
                for (int i = 0; i < tournaments.length(); i++) {
                    JSONArray winners = tournaments.getJSONObject(i).getJSONArray("winners");
                    JSONArray top = new JSONArray();
                    for (int w = 0; w < winners.length() && w < 3; w++) {
                        top.put(winners.get(w));
                    }
                    tournaments.getJSONObject(i).put("winners", top);
                }
            }
            json(exchange, 200, feed);
        } else if (path.startsWith("/v1/tournaments/winners/")) {
            JSONObject feed = new JSONObject(text("tournaments.json"));
            for (String list : new String[] {"current", "previous"}) {
                JSONArray tournaments = feed.getJSONArray(list);
                for (int i = 0; i < tournaments.length(); i++) {
                    if (tournaments.getJSONObject(i).getString("id").equals(lastSegment(path))) {
                        json(exchange, 200, tournaments.getJSONObject(i).getJSONArray("winners"));
                        return;
                    }
                }
            }
            notFound(exchange);
        } else if (path.equals("/v1/jackpots")) {
            json(exchange, 200, text("jackpots.json"));
        } else {
            notFound(exchange);
        }
    }

    private void sdkService(HttpExchange exchange, String path) throws Exception {
        if (path.equals("/3/startup.php")) {
            json(exchange, 200, text("startup.json"));
        } else if (path.equals("/3/report.php") || path.equals("/3/event.php")) {
            json(exchange, 200, new JSONObject().put("status", "ok"));
        } else if (path.startsWith("/packages/") && path.endsWith(".zip")) {
            File[] files = new File(DATA, path.substring(1, path.length() - 4)).listFiles();
            if (files == null) {
                notFound(exchange);
                return;
            }
            Arrays.sort(files);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
            zip.close();
            send(exchange, 200, "application/zip", bytes.toByteArray());
        } else if (path.startsWith("/downloads/")) {
            File file = new File(DATA, path.substring(1));
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (!file.isFile() || range == null || !range.startsWith("bytes=")) {
                sendFile(exchange, file, "application/octet-stream");
                return;
            }
            byte[] all = Files.readAllBytes(file.toPath());
            // Only the start of the Range header is read, so any end it names is ignored and the
            // reply always runs to the file's last byte, unlike an HTTP range reply, which stops
            // at the end asked for.
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (from >= all.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                send(exchange, 416, null, new byte[0]);
            } else {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
                send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(all, from, all.length));
            }
        } else {
            notFound(exchange);
        }
    }

    private static List<JSONObject> listings(List<JSONObject> games) throws JSONException {
        List<JSONObject> listings = new ArrayList<JSONObject>();
        for (JSONObject game : games) {
            listings.add(new JSONObject().put("gameId", game.getString("gameId"))
                    .put("gameFamilyId", game.getString("gameFamilyId"))
                    .put("title", game.getString("title"))
                    .put("genre", new JSONObject().put("id", game.getString("genreId")))
                    .put("folderName", game.getString("folderName")));
        }
        return listings;
    }

    /** The page'th (from 1) run of pagesize items; without these parameters, all of them. */
    private static JSONArray page(List<JSONObject> items, Map<String, String> query) {
        int size = query.containsKey("pagesize") ? Integer.parseInt(query.get("pagesize")) : items.size();
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * size; i < items.size() && i < page * size; i++) {
            result.put(items.get(i));
        }
        return result;
    }

    private static void sortBy(List<JSONObject> games, final String key, final boolean descending) {
        Collections.sort(games, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int order = a.optString(key).compareToIgnoreCase(b.optString(key));
                return descending ? -order : order;
            }
        });
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String text(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), "UTF-8");
    }

    private static void json(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
    }

    private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            notFound(exchange);
        }
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", ("not found: " + exchange.getRequestURI()).getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, (body.length == 0) ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
