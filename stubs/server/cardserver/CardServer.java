// Stand-in for the card service's REST API (base path /api/v5/, plus /files/ for uploads and the
// default avatar), served on the loopback interface only. Used by tests and the README's start.
package cardserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves HTTP on the loopback address through a JDK HttpServer with a four-thread pool, sending
 * /files/ paths to file(), /api/v5/ paths to call() and anything else to a JSON 404. call() splits
 * the route into a call name and arguments, parses the body as a JSON object unless the call is
 * upload, and reads the lastSuccessfulSync header. Inside a block synchronized on the Store, it
 * authenticates by token or Basic credentials unless the call is register or createdemoaccount,
 * then runs Api.handle and saves the store if dirty. Results that are not a Reply become 200
 * replies, and exceptions become a 500 carrying the exception text.
 */
public final class CardServer {

    /** Calls that need no login. */
    private static final Set<String> OPEN = Set.of("register", "createdemoaccount");

    /** One parsed call: the logged-in user, its JSON body, the path arguments and the host's web base. */
    static final class Req {
        Store.User user;
        JsonObject body = new JsonObject();
        String[] args;
        String web, contentType;
        Headers headers;
        byte[] raw;
        long lastSync;
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, Object content) {
            this.status = status;
            boolean json = content instanceof JsonElement;
            this.type = json ? "application/json; charset=UTF-8" : "text/html; charset=UTF-8";
            this.body = (json ? Store.GSON.toJson((JsonElement) content) : String.valueOf(content)).getBytes(StandardCharsets.UTF_8);
        }

        Reply(String type, byte[] body) {
            this.status = 200;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Api api;
    private final String host;

    private CardServer(int port, File dataDir, File catalog) throws IOException {
        dataDir.mkdirs();
        store = new Store(dataDir, catalog);
        api = new Api(store);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        host = loopback.getHostAddress() + ":" + http.getAddress().getPort();
    }

    /** Arguments: [port, default 8080] [data dir, default target/server-data] [catalogue file]. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "target/server-data");
        CardServer server = start(port, dir, args.length > 2 ? new File(args[2]) : null);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Card server at " + server.baseUrl() + ", data in " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    public static CardServer start(int port, File dataDir) {
        return start(port, dataDir, null);
    }

    /** Starts on the port (0 picks a free one); the catalogue defaults to cards.catalog or stubs/server/catalog.json. */
    public static CardServer start(int port, File dataDir, File catalog) {
        if (catalog == null) {
            String prop = System.getProperty("cards.catalog");
            for (String path : new String[]{prop, "stubs/server/catalog.json", "catalog.json"}) {
                if (catalog == null && path != null && new File(path).isFile()) {
                    catalog = new File(path);
                }
            }
        }
        try {
            return new CardServer(port, dataDir, catalog);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://" + host + "/api/v5/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Lets a test say whether purchases count as paid; off by default, so orders stay unpaid. */
    public void setPlayStoreVerification(boolean verified) {
        api.playStoreVerification = verified;
    }

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                reply = file(path.substring(7));
            } else if (path.startsWith("/api/v5/")) {
                reply = call(ex, path.substring(8));
            } else {
                reply = new Reply(404, Api.json("success", false, "message", "Not found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, Api.json("success", false, "message", String.valueOf(e)));
        }
        try {
            reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Reply call(HttpExchange ex, String route) throws IOException {
        String[] parts = Arrays.stream(route.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        String name = parts.length > 0 ? parts[0] : "";
        Req r = new Req();
        r.args = Arrays.copyOfRange(parts, Math.min(1, parts.length), parts.length);
        r.headers = ex.getRequestHeaders();
        r.raw = ex.getRequestBody().readAllBytes();
        r.contentType = r.headers.getFirst("Content-Type");
        String hostHeader = r.headers.getFirst("Host");
        r.web = "http://" + (hostHeader != null && hostHeader.matches("[A-Za-z0-9.:\\[\\]-]+") ? hostHeader : host) + "/";
        try {
            r.lastSync = Long.parseLong(String.valueOf(r.headers.getFirst("lastSuccessfulSync")).trim());
        } catch (NumberFormatException e) {
            r.lastSync = 0;
        }
        if (!name.equals("upload") && r.raw.length > 0) {
            try {
                JsonElement e = JsonParser.parseString(new String(r.raw, StandardCharsets.UTF_8));
                r.body = e.isJsonObject() ? e.getAsJsonObject() : r.body;
            } catch (RuntimeException ignored) {
                // not JSON: the call sees an empty body
            }
        }
        synchronized (store) {
            if (!OPEN.contains(name)) {
                r.user = authenticate(r.headers.getFirst("Authorization"));
                if (r.user == null) {
                    Reply denied = new Reply(401, Api.json("success", false, "message", "Wrong user name or password."));
                    denied.headers.put("WWW-Authenticate", "Basic realm=\"cards\"");
                    return denied;
                }
                String tz = r.headers.getFirst("timezone");
                if (tz != null && !tz.isEmpty() && !tz.equals(r.user.timezone)) {
                    r.user.timezone = tz;
                    store.changed();
                }
            }
            Object out = api.handle(name, r);
            store.saveIfDirty();
            return out instanceof Reply ? (Reply) out : new Reply(200, out);
        }
    }

    private Store.User authenticate(String auth) {
        if (auth == null) {
            return null;
        }
        Integer id = store.d.tokens.get(auth);
        if (id != null) {
            return store.d.users.get(id);
        }
        if (!auth.startsWith("Basic ")) {
            return null;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : store.login(pair.substring(0, colon), pair.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Reply file(String name) throws IOException {
        if (name.equals("avatar.png") || name.equals("logo.png")) {
            return new Reply("image/png", defaultPicture(name.startsWith("logo") ? 0x3a7bd5 : 0x9aa5b1));
        }
        File f = new File(store.filesDir, name);
        if (!name.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9]+") || !f.isFile()) {
            return new Reply(404, "Not found");
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif" : ext.equals("mp3") ? "audio/mpeg"
                : ext.startsWith("jp") ? "image/jpeg" : "application/octet-stream";
        return new Reply(type, Files.readAllBytes(f.toPath()));
    }

    /** A small round picture in one colour, drawn here so no binary file is needed. */
    private static byte[] defaultPicture(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                int dx = x - 24, dy = y - 24;
                img.setRGB(x, y, dx * dx + dy * dy < 24 * 24 ? 0xff000000 | rgb : 0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
