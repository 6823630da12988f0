// Stand-in for the outside servers the program calls, written for this project:
// the authority (user) center that UserServiceImpl calls, the notify center's send endpoint that
// SendNoticeCenterMsgServiceImpl posts to, the task-status callback receiver that TaskMasterService
// and UpdateRunningTaskFailTask post to, and a web server for the file store folder that the
// stand-in FileClient writes to (so the URL a task returns downloads its file).
package com.quanovio.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One small HTTP server on 127.0.0.1 (default port 18090).
 * <pre>
 * GET  /authority/rest/portal/user/selectUserRoles?userId=..            data.token, data.userRoles[].authIdentity
 * GET  /authority/rest/portal/authForApp/query/userInfo?userId=..       (header auth-token) data.email, data.cellPhone
 * GET  /authority/rest/portal/authForApp/query/loadUserMenus?userId=..  (header auth-token) data.menus
 * POST /notify/send      records the body, answers {"code":"0","message":"success"}
 * POST /callback         records the body, answers {"code":"0","message":"success"}
 * GET  /notify/records   the recorded bodies as a JSON array (also {@link #notifyRecords()})
 * GET  /callback/records the recorded bodies as a JSON array (also {@link #callbackRecords()})
 * GET  /files/&lt;path&gt;     a file of the file store folder
 * </pre>
 * Users come from stand-in-users.json (classpath) or the file named by {@code fdp.stub.users};
 * an unknown user gets {"code":"1","message":"..."}.
 * <p>
 * Run: {@code java -cp 'stubs/target/classes:stubs/target/lib/*' com.quanovio.stubs.StandInServer [port] [fileStoreDir] [usersFile]},
 * or the system properties {@code fdp.stub.port}, {@code fdp.stub.fileStore}, {@code fdp.stub.users}.
 */
public final class StandInServer {

    public static final int DEFAULT_PORT = 18090;

    private static final String TOKEN_PREFIX = "stand-in-token-";

    private static final String OK = "{\"code\":\"0\",\"message\":\"success\"}";

    private static final List<String> NOTIFY_RECORDS = new CopyOnWriteArrayList<>();

    private static final List<String> CALLBACK_RECORDS = new CopyOnWriteArrayList<>();

    private static HttpServer server;

    private static ExecutorService executor;

    private static volatile Path fileStore;

    private static volatile Map<String, JSONObject> users = Collections.emptyMap();

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(arg(args, 0, "fdp.stub.port", String.valueOf(DEFAULT_PORT)));
        Path store = Paths.get(arg(args, 1, "fdp.stub.fileStore", defaultFileStore()));
        String usersFile = arg(args, 2, "fdp.stub.users", null);
        int actual = start(port, store, usersFile == null ? null : Paths.get(usersFile));
        Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
        log("listening on http://127.0.0.1:" + actual + " ; file store " + fileStore + " ; "
                + users.size() + " users from " + (usersFile == null ? "classpath stand-in-users.json" : usersFile));
    }

    /**
     * Starts with the users of {@code fdp.stub.users}, or of the classpath stand-in-users.json.
     */
    public static int start(int port, Path fileStoreRoot) throws IOException {
        String usersFile = System.getProperty("fdp.stub.users");
        return start(port, fileStoreRoot, usersFile == null ? null : Paths.get(usersFile));
    }

    /**
     * Starts the server on 127.0.0.1 and clears the records.
     *
     * @param port          0 picks a free port
     * @param fileStoreRoot the folder served under /files
     * @param usersFile     the users data file; null reads stand-in-users.json from the classpath
     * @return the port listened on
     */
    public static synchronized int start(int port, Path fileStoreRoot, Path usersFile) throws IOException {
        if (server != null) {
            throw new IllegalStateException("stand-in server already running on port " + port());
        }
        users = loadUsers(usersFile);
        fileStore = fileStoreRoot.toAbsolutePath().normalize();
        clearRecords();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", StandInServer::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
        return port();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    public static synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** Bodies posted to /notify/send, oldest first. */
    public static List<String> notifyRecords() {
        return new ArrayList<>(NOTIFY_RECORDS);
    }

    /** Bodies posted to /callback, oldest first. */
    public static List<String> callbackRecords() {
        return new ArrayList<>(CALLBACK_RECORDS);
    }

    public static void clearRecords() {
        NOTIFY_RECORDS.clear();
        CALLBACK_RECORDS.clear();
    }

    // ---------------------------------------------------------------- routing

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            int status;
            if (path.startsWith("/files/")) {
                status = "GET".equals(method) ? serveFile(ex, path.substring("/files/".length())) : notAllowed(ex);
            } else if (path.startsWith("/authority/")) {
                status = "GET".equals(method) ? authority(ex, path.substring("/authority".length())) : notAllowed(ex);
            } else if ("/notify/send".equals(path)) {
                status = "POST".equals(method) ? record(ex, NOTIFY_RECORDS) : notAllowed(ex);
            } else if ("/callback".equals(path)) {
                status = "POST".equals(method) ? record(ex, CALLBACK_RECORDS) : notAllowed(ex);
            } else if ("/notify/records".equals(path)) {
                status = "GET".equals(method) ? json(ex, 200, "[" + String.join(",", NOTIFY_RECORDS) + "]") : notAllowed(ex);
            } else if ("/callback/records".equals(path)) {
                status = "GET".equals(method) ? json(ex, 200, "[" + String.join(",", CALLBACK_RECORDS) + "]") : notAllowed(ex);
            } else {
                status = json(ex, 404, failure("404", "no such endpoint: " + path));
            }
            log(method + " " + ex.getRequestURI() + " -> " + status);
        } catch (Exception e) {
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 500 " + e);
            try {
                json(ex, 500, failure("500", String.valueOf(e)));
            } catch (IOException | RuntimeException ignored) {
                // the answer may already be under way
            }
        } finally {
            ex.close();
        }
    }

    private static int notAllowed(HttpExchange ex) throws IOException {
        return json(ex, 405, failure("405", "method not allowed: " + ex.getRequestMethod()));
    }

    // ---------------------------------------------------------------- authority center

    private static int authority(HttpExchange ex, String path) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String userId = query.get("userId");
        JSONObject user = userId == null ? null : users.get(userId);
        if (user == null) {
            return json(ex, 200, failure("1", "unknown user: " + userId));
        }
        String token = TOKEN_PREFIX + userId;
        String sentToken = ex.getRequestHeaders().getFirst("auth-token");
        JSONObject data = new JSONObject(true);
        if ("/rest/portal/user/selectUserRoles".equals(path)) {
            // first asked without a token (to get one), then with it
            if (sentToken != null && !token.equals(sentToken)) {
                return json(ex, 200, failure("401", "invalid auth-token"));
            }
            JSONArray roles = new JSONArray();
            for (Object role : user.getJSONArray("roles")) {
                roles.add(new JSONObject().fluentPut("authIdentity", role));
            }
            data.put("token", token);
            data.put("userId", userId);
            data.put("userRoles", roles);
        } else if ("/rest/portal/authForApp/query/userInfo".equals(path)) {
            if (!token.equals(sentToken)) {
                return json(ex, 200, failure("401", "missing or invalid auth-token"));
            }
            data.put("userId", userId);
            data.put("name", user.get("name"));
            data.put("email", user.get("email"));
            data.put("cellPhone", user.get("cellPhone"));
        } else if ("/rest/portal/authForApp/query/loadUserMenus".equals(path)) {
            if (!token.equals(sentToken)) {
                return json(ex, 200, failure("401", "missing or invalid auth-token"));
            }
            data.put("userId", userId);
            data.put("appCode", query.get("appCode"));
            data.put("menus", user.getJSONArray("menus"));
        } else {
            return json(ex, 404, failure("404", "no such endpoint: /authority" + path));
        }
        return json(ex, 200, new JSONObject(true).fluentPut("code", "0").fluentPut("message", "success").fluentPut("data", data).toJSONString());
    }

    // ---------------------------------------------------------------- notify center and callback receiver

    private static int record(HttpExchange ex, List<String> records) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        try {
            JSON.parse(body);
        } catch (JSONException e) {
            return json(ex, 400, failure("1", "body is not JSON: " + e.getMessage()));
        }
        records.add(body);
        return json(ex, 200, OK);
    }

    // ---------------------------------------------------------------- file store

    private static int serveFile(HttpExchange ex, String relative) throws IOException {
        Path file = fileStore.resolve(relative);
        if (!Files.isRegularFile(file)) {
            return json(ex, 404, failure("404", "file not found"));
        }
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
        return 200;
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, JSONObject> loadUsers(Path usersFile) throws IOException {
        byte[] content;
        if (usersFile != null) {
            content = Files.readAllBytes(usersFile);
        } else {
            try (InputStream in = StandInServer.class.getResourceAsStream("/stand-in-users.json")) {
                if (in == null) {
                    throw new IOException("stand-in-users.json not found on the classpath");
                }
                content = readAll(in);
            }
        }
        Map<String, JSONObject> byId = new HashMap<>();
        for (Object user : JSON.parseObject(new String(content, StandardCharsets.UTF_8)).getJSONArray("users")) {
            byId.put(((JSONObject) user).getString("id"), (JSONObject) user);
        }
        return Collections.unmodifiableMap(byId);
    }

    private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static String failure(String code, String message) {
        return new JSONObject(true).fluentPut("code", code).fluentPut("message", message).toJSONString();
    }

    private static int json(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String arg(String[] args, int index, String property, String fallback) {
        if (args.length > index && !args[index].trim().isEmpty()) {
            return args[index].trim();
        }
        return System.getProperty(property, fallback);
    }

    /** As the program's plugin.file.local.dir: ${FDP_HOME:${java.io.tmpdir}/fdp}/file-store. */
    private static String defaultFileStore() {
        String home = System.getenv("FDP_HOME");
        if (home == null || home.isEmpty()) {
            home = Paths.get(System.getProperty("java.io.tmpdir"), "fdp").toString();
        }
        return Paths.get(home, "file-store").toString();
    }

    private static void log(String line) {
        System.out.println("[stand-in] " + line);
    }

}
