package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Working replacement of the app's two servers, vademecum-server.example and
 * version-server.example, which don't exist here (the hosts file stubs/hosts maps both names to
 * 127.0.0.1). It speaks HTTPS with the key that keys.sh makes for both names, and serves what its
 * data folder holds:
 * <ul>
 * <li>GET /get_productos_json: {"data": "{\"productos\": [...]}"} from productos.json</li>
 * <li>POST /upload_token: keeps the posted {token, platform}</li>
 * <li>GET /database/..., /uploads/...: the files under those folders, 404 where there is none</li>
 * <li>GET /check_version.php: the latest version text (version.txt) as the page body</li>
 * </ul>
 * Run alone: {@code java -cp <test classpath> stubserver.VademecumServer [dataDir] [port] [keyStore]}.
 */
public final class VademecumServer {

    private final File dataDir;
    private final File keyStore;
    private HttpsServer http;
    private ExecutorService executor;

    /** The products the server hands out; an administrator may change them while it runs. */
    public volatile JsonArray productos;
    /** The version the store offers. */
    public volatile String latestVersion;
    /** Every {token, platform} posted to /upload_token, in order. */
    public final List<JsonObject> tokens = new CopyOnWriteArrayList<>();

    public VademecumServer(File dataDir, File keyStore) throws IOException {
        this.dataDir = dataDir;
        this.keyStore = keyStore;
        load();
    }

    /** (Re)reads productos.json and version.txt from the data folder. */
    public void load() throws IOException {
        productos = JsonParser.parseString(read("productos.json")).getAsJsonArray();
        latestVersion = read("version.txt").trim();
    }

    public synchronized void start(int port) throws IOException {
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** TLS with the key in keyStore (PKCS12, password changeit). */
    private SSLContext tls() throws IOException {
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(keyStore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.equals("/get_productos_json")) {
                JsonObject tablas = new JsonObject();
                tablas.add("productos", productos);
                JsonObject reply = new JsonObject();
                reply.addProperty("data", tablas.toString());
                send(exchange, 200, "application/json; charset=utf-8", reply.toString());
            } else if (method.equals("POST") && path.equals("/upload_token")) {
                JsonObject posted = JsonParser.parseReader(
                        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!posted.has("token") || !posted.has("platform")) {
                    send(exchange, 400, "application/json", "{\"error\":\"token and platform are required\"}");
                    return;
                }
                tokens.add(posted);
                send(exchange, 200, "application/json", "{\"registrado\":true}");
            } else if (method.equals("GET") && path.equals("/check_version.php")) {
                send(exchange, 200, "text/html; charset=utf-8", "<html><body>" + latestVersion + "</body></html>");
            } else if (method.equals("GET") && (path.startsWith("/uploads/") || path.startsWith("/database/"))
                    && !path.contains("..") && new File(dataDir, path).isFile()) {
                byte[] body = Files.readAllBytes(new File(dataDir, path).toPath());
                send(exchange, 200, path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream", body);
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        File keyStore = new File(args.length > 2 ? args[2] : "target/tls/server.p12");
        new VademecumServer(dir, keyStore).start(port);
        System.out.println("Serving " + dir + " on 127.0.0.1:" + port);
    }
}
