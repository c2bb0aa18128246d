// Stand-in ad server (the real ad server is not available): answers from the data files in
// stubs/ads by the request's format and license key, and records every hit for runs and tests.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class StandInAdServer {
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final String BASE = "${base}";
    private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    private final HttpServer server;
    private final ExecutorService pool;
    private final File dataDir;
    private final List<Hit> hits = new ArrayList<Hit>();
    private final SecureRandom random = new SecureRandom();

    private StandInAdServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-ad-server");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the default data directory. */
    public static StandInAdServer start(int port) {
        return start(port, new File(System.getProperty("stubs.ads", "stubs/ads")));
    }

    public static StandInAdServer start(int port, File dataDir) {
        try {
            return new StandInAdServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** A copy of all hits, in arrival order. */
    public List<Hit> hits() {
        synchronized (hits) {
            return new ArrayList<Hit>(hits);
        }
    }

    public List<Hit> hits(String pathPrefix) {
        List<Hit> out = new ArrayList<Hit>();
        for (Hit h : hits()) if (h.path.startsWith(pathPrefix)) out.add(h);
        return out;
    }

    public void clear() {
        synchronized (hits) {
            hits.clear();
        }
    }

    /** The earliest recorded hit whose path starts with pathPrefix, waiting for one; null on timeout. */
    public Hit awaitHit(String pathPrefix, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (hits) {
            while (true) {
                for (Hit h : hits) if (h.path.startsWith(pathPrefix)) return h;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    hits.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StandInAdServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("[stand-in] ad server at " + s.baseUrl() + " (data " + s.dataDir.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) {
        try {
            byte[] raw = readAll(ex.getRequestBody());
            String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
            if (enc != null && enc.toLowerCase().contains("gzip") && raw.length > 0) {
                try {
                    raw = readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
                } catch (IOException notGzip) {
                    // keep the raw body
                }
            }
            String query = ex.getRequestURI().getRawQuery();
            Hit hit = new Hit(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, parseQuery(query),
                    ex.getRequestHeaders().getFirst("Cookie"), new String(raw, UTF8), System.currentTimeMillis());
            System.out.println(hit);
            synchronized (hits) {
                hits.add(hit);
                hits.notifyAll();
            }
            answer(ex, hit);
        } catch (IOException e) {
            System.out.println("[stand-in] answer not sent: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
            } catch (IOException ignored) {
                // connection is gone
            }
        } finally {
            ex.close();
        }
    }

    private void answer(HttpExchange ex, Hit hit) throws Exception {
        String p = hit.path;
        if ("POST".equals(hit.method)) {
            send(ex, 200, "application/json; charset=utf-8", "{\"status\":\"ok\"}".getBytes(UTF8));
        } else if (p.equals("/api/ad")) {
            adAnswer(ex, hit);
        } else if (p.matches("/vast/[A-Za-z0-9_-]+\\.xml")) {
            File f = new File(dataDir, p.substring(6));
            if (!f.isFile()) {
                send(ex, 404, "text/plain", "no such VAST document".getBytes(UTF8));
                return;
            }
            int n = toInt(hit.params.get("n"), 1);
            String xml = read(f).replace("${n}", String.valueOf(n)).replace("${next}", String.valueOf(n + 1));
            send(ex, 200, "application/xml; charset=utf-8", xml.getBytes(UTF8));
        } else if (p.startsWith("/img/")) {
            int delay = toInt(hit.params.get("delay"), 0);
            if (delay > 0) Thread.sleep(delay);
            int w = Math.min(toInt(hit.params.get("w"), 16), 4000), h = Math.min(toInt(hit.params.get("h"), 16), 4000);
            boolean jpg = p.endsWith(".jpg") || p.endsWith(".jpeg");
            send(ex, 200, jpg ? "image/jpeg" : "image/png", image(w, h, jpg ? "jpg" : "png"));
        } else if (p.startsWith("/media/")) {
            send(ex, 200, "video/mp4", MP4);
        } else if (p.endsWith(".js")) {
            send(ex, 200, "application/javascript; charset=utf-8", "/* stand-in */ var standIn = 1;\n".getBytes(UTF8));
        } else if (p.startsWith("/tpl/")) {
            html(ex, "<html><body><!-- stand-in template -->REPLACE_MACRO_CONTENT</body></html>");
        } else if (p.startsWith("/creative/") || p.equals("/native") || p.equals("/landing")) {
            html(ex, "<html><body>stand-in " + p + "</body></html>");
        } else if (p.equals("/imp") || p.equals("/click") || p.startsWith("/track") || p.startsWith("/event/")) {
            ex.sendResponseHeaders(200, -1);
        } else {
            send(ex, 404, "text/plain", "stand-in: unknown path".getBytes(UTF8));
        }
    }

    private void adAnswer(HttpExchange ex, Hit hit) throws Exception {
        String bid = hit.params.get("bid");
        JSONObject ad = findAd(hit.params.get("format"), bid);
        JSONObject out = new JSONObject();
        if (ad == null) {
            out.put("status", "no_fill").put("errorMessage", "no ad for " + bid).put("ads", new JSONArray());
        } else {
            out.put("status", "ok").put("errorMessage", "").put("ads", new JSONArray().put(finish(ad)));
        }
        byte[] uid = new byte[8];
        random.nextBytes(uid);
        StringBuilder hex = new StringBuilder();
        for (byte b : uid) hex.append(String.format("%02x", b & 0xff));
        ex.getResponseHeaders().add("Set-Cookie", "vpon_uid=" + hex + "; Path=/");
        // org.json writes "/" as "\/"; both are valid JSON, plain slashes are easier to read in logs.
        send(ex, 200, "application/json; charset=utf-8", out.toString().replace("\\/", "/").getBytes(UTF8));
    }

    /** The AD for a license key from the data file whose "format" matches, or null. */
    private JSONObject findAd(String format, String bid) throws Exception {
        if (format == null || bid == null) return null;
        File[] files = dataDir.listFiles();
        if (files == null) return null;
        Arrays.sort(files);
        for (File f : files) {
            if (!f.getName().endsWith(".json")) continue;
            JSONObject data = new JSONObject(read(f));
            if (format.equals(data.optString("format"))) {
                JSONObject ads = data.optJSONObject("ads");
                if (ads != null && ads.optJSONObject(bid) != null) return ads.getJSONObject(bid);
            }
        }
        return null;
    }

    /** "X_query" objects are URL-encoded onto key X; "expire_in" seconds becomes absolute "expire_time" millis. */
    private static JSONObject finish(JSONObject ad) throws Exception {
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> it = ad.keys(); it.hasNext(); ) keys.add(it.next());
        for (String k : keys) {
            if (k.endsWith("_query") && ad.get(k) instanceof JSONObject) {
                String target = k.substring(0, k.length() - "_query".length());
                String url = ad.optString(target);
                JSONObject q = ad.getJSONObject(k);
                StringBuilder sb = new StringBuilder(url);
                char sep = url.contains("?") ? '&' : '?';
                for (Iterator<String> it = q.keys(); it.hasNext(); ) {
                    String name = it.next();
                    sb.append(sep).append(enc(name)).append('=').append(enc(String.valueOf(q.get(name))));
                    sep = '&';
                }
                ad.put(target, sb.toString());
                ad.remove(k);
            } else if (k.equals("expire_in")) {
                ad.put("expire_time", System.currentTimeMillis() + ad.getLong(k) * 1000L);
                ad.remove(k);
            }
        }
        return ad;
    }

    /** A data file's text with the base-URL macro replaced. */
    private String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), UTF8).replace(BASE, baseUrl());
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (query == null || query.isEmpty()) return m;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            m.put(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
        }
        return m;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static int toInt(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static void html(HttpExchange ex, String html) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** A w x h grey image in the format ImageIO names ("png" or "jpg"). */
    private static byte[] image(int w, int h, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0x999999);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
