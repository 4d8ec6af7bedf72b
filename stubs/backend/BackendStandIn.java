package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the vendor backend (the REST API behind app.api.BackendService and its APK file
 * host). A small HTTP server on loopback with in-memory state: registered devices and their bind
 * codes, device login after a bind, per-device config records with versions, the pushed local
 * config, follow-us links, published app versions with their APK file and MD5. The service status
 * always answers "not paid": no pro, no multi, no expiry. Errors are {"code","message"} bodies with
 * a 4xx status, as the app's ErrorParser reads them.
 *
 * start() binds 127.0.0.1 on a free port; baseUrl() is what BackendApi.baseUrl takes.
 */
public final class BackendStandIn {

    /** A registered device. uid/token are set once a user bound its code and it logged in. */
    public static final class Device {
        public long did;
        public String code;
        public String wifiMac;
        public String dname;
        public String account;
        public long uid;
        public String token;
    }

    /** The cloud config record of a device. config is the Config JSON text. */
    public static final class ConfigRecord {
        public String config;
        public int version;
        public boolean sync;
        public String localConfig;
    }

    /** A published app version. */
    public static final class AppVersion {
        public String pgname;
        public int versionCode;
        public boolean official;
        public int minVersionCode;
        public String md5;
        public byte[] apk;
    }

    private static final Pattern DEVICE_PATH = Pattern.compile("device/(\\d+)/(config|localconfig|config/confirm/(\\d+))");

    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    private final Map<Long, ConfigRecord> records = new LinkedHashMap<>();
    private final Map<String, AppVersion> versions = new LinkedHashMap<>();
    private final Map<String, Integer> requestCounts = new LinkedHashMap<>();
    private long nextDid = 1000;
    private long nextUid = 1;
    private String ticktokZhCN = "";
    private String ticktokEn = "";
    private HttpServer server;

    public synchronized BackendStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    // ---- state the start command and the tests set, as the vendor's web/phone side would ----

    /** A user binds the device showing this code to their account (the phone app's part). */
    public synchronized boolean bindDevice(String code, String account) {
        for (Device device : devices.values()) {
            if (device.code.equals(code)) {
                device.account = account;
                device.uid = nextUid++;
                return true;
            }
        }
        return false;
    }

    /** A config record edited on the server side (not yet confirmed by the device). */
    public synchronized void putConfigRecord(long did, String configJson, int version) {
        ConfigRecord record = records.computeIfAbsent(did, k -> new ConfigRecord());
        record.config = configJson;
        record.version = version;
        record.sync = false;
    }

    public synchronized ConfigRecord configRecord(long did) {
        return records.get(did);
    }

    public synchronized Device device(long did) {
        return devices.get(did);
    }

    public synchronized void setFollowUs(String zhCN, String en) {
        ticktokZhCN = zhCN;
        ticktokEn = en;
    }

    /** Publishes an APK; md5 null means the MD5 of the bytes. */
    public synchronized AppVersion publishVersion(String pgname, int versionCode, byte[] apk, boolean official, String md5) {
        AppVersion version = new AppVersion();
        version.pgname = pgname;
        version.versionCode = versionCode;
        version.official = official;
        version.apk = apk;
        version.md5 = md5 != null ? md5 : md5Hex(apk);
        versions.put(pgname, version);
        return version;
    }

    /** Oldest version code that is still supported; older clients are told they are deprecated. */
    public synchronized void setMinVersionCode(String pgname, int minVersionCode) {
        versions.get(pgname).minVersionCode = minVersionCode;
    }

    public synchronized int requestCount(String path) {
        return requestCounts.getOrDefault(path, 0);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        String method = exchange.getRequestMethod();
        byte[] body = readAll(exchange.getRequestBody());
        try {
            synchronized (this) {
                requestCounts.merge(path, 1, Integer::sum);
                route(exchange, method, path, new String(body, StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            sendError(exchange, 400, "bad.request", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String path, String body) throws IOException {
        if (path.equals("server/status")) {
            JSONObject res = new JSONObject();
            res.put("t", System.currentTimeMillis() / 1000);
            res.put("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
            sendJson(exchange, res);
        } else if (path.equals("device/register") && method.equals("POST")) {
            register(exchange, JSON.parseObject(body));
        } else if (path.equals("device/login") && method.equals("POST")) {
            login(exchange, JSON.parseObject(body));
        } else if (path.equals("follow-us")) {
            JSONObject res = new JSONObject();
            res.put("ticktokZhCN", ticktokZhCN);
            res.put("ticktokEn", ticktokEn);
            sendJson(exchange, res);
        } else if (path.equals("app/version/check") && method.equals("POST")) {
            checkVersion(exchange, JSON.parseObject(body));
        } else if (path.startsWith("files/")) {
            AppVersion version = versions.values().stream()
                    .filter(v -> path.equals(fileName(v))).findFirst().orElse(null);
            if (version == null) {
                sendError(exchange, 404, "file.notfound", path);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, version.apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(version.apk);
            }
        } else if (path.equals("service/status/guest")) {
            JSONObject request = JSON.parseObject(body);
            if (request.getLongValue("did") != -1) {
                sendError(exchange, 400, "device.did.invalid", "guest status takes did -1");
                return;
            }
            sendJson(exchange, notPaid());
        } else if (path.equals("service/status/sync")) {
            Device device = authorized(exchange, JSON.parseObject(body).getLongValue("did"));
            if (device == null) {
                return;
            }
            // Two per-request values the device sends back with its submit.
            JSONObject res = new JSONObject();
            res.put("str1", randomHex(8));
            res.put("str2", randomHex(8));
            sendJson(exchange, res);
        } else if (path.equals("service/status/submit")) {
            JSONObject request = JSON.parseObject(body);
            Device device = authorized(exchange, request.getLongValue("did"));
            if (device == null) {
                return;
            }
            if (request.getString("str1") == null || request.getString("str2") == null) {
                sendError(exchange, 400, "service.status.invalid", "str1/str2 missing");
                return;
            }
            sendJson(exchange, notPaid());
        } else if (path.equals("user/info")) {
            Device device = byToken(exchange);
            if (device == null) {
                sendError(exchange, 401, "user.token.invalid", "token invalid");
                return;
            }
            JSONObject res = new JSONObject();
            res.put("id", device.uid);
            res.put("username", device.account);
            // the account the user bound with: an e-mail address or a phone number
            res.put(device.account.contains("@") ? "email" : "phone", device.account);
            sendJson(exchange, res);
        } else {
            Matcher matcher = DEVICE_PATH.matcher(path);
            if (!matcher.matches()) {
                sendError(exchange, 404, "path.notfound", path);
                return;
            }
            long did = Long.parseLong(matcher.group(1));
            Device device = authorized(exchange, did);
            if (device == null) {
                return;
            }
            ConfigRecord record = records.get(did);
            if (matcher.group(3) != null) {
                int version = Integer.parseInt(matcher.group(3));
                if (record == null || record.version != version) {
                    sendError(exchange, 400, "device.config.version", "no record with version " + version);
                    return;
                }
                record.sync = true;
                sendJson(exchange, recordJson(device, record));
            } else if (matcher.group(2).equals("localconfig")) {
                JSONObject request = JSON.parseObject(body);
                record = records.computeIfAbsent(did, k -> new ConfigRecord());
                record.localConfig = request.getString("value");
                sendJson(exchange, recordJson(device, record));
            } else if (method.equals("GET")) {
                if (record == null || record.config == null) {
                    sendError(exchange, 404, "device.config.notfound", "no config record");
                    return;
                }
                sendJson(exchange, recordJson(device, record));
            } else {
                JSONObject request = JSON.parseObject(body);
                record = records.computeIfAbsent(did, k -> new ConfigRecord());
                record.config = JSON.toJSONString(request.get("config"));
                record.version = request.getIntValue("version");
                record.sync = request.getBooleanValue("sync");
                sendJson(exchange, recordJson(device, record));
            }
        }
    }

    private void register(HttpExchange exchange, JSONObject request) throws IOException {
        String wifiMac = request.getString("wifi_mac");
        String dname = request.getString("dname");
        if (wifiMac == null || wifiMac.isEmpty() || dname == null || dname.isEmpty()) {
            sendError(exchange, 400, "device.info.invalid", "wifi_mac and dname are required");
            return;
        }
        Device device = null;
        for (Device known : devices.values()) {
            if (known.wifiMac.equals(wifiMac)) {
                device = known;
            }
        }
        if (device == null) {
            device = new Device();
            device.did = nextDid++;
            device.wifiMac = wifiMac;
            devices.put(device.did, device);
        }
        device.dname = dname;
        // The code stays the same between polls until a login used it; registering again after a
        // login unbinds the device and gives it a new code.
        if (device.code == null || device.token != null) {
            device.code = String.format("%06d", random.nextInt(1000000));
            device.uid = 0;
            device.account = null;
            device.token = null;
        }
        JSONObject res = new JSONObject();
        res.put("code", device.code);
        res.put("wifi_mac", device.wifiMac);
        res.put("dname", device.dname);
        res.put("did", device.did);
        sendJson(exchange, res);
    }

    private void login(HttpExchange exchange, JSONObject request) throws IOException {
        Device device = devices.get(request.getLongValue("did"));
        if (device == null || !String.valueOf(device.code).equals(request.getString("code"))) {
            sendError(exchange, 404, "device.notfound", "unknown device or code");
            return;
        }
        if (device.uid == 0) {
            sendError(exchange, 400, "device.user.notbind", "no user bound this code yet");
            return;
        }
        device.token = randomHex(16);
        JSONObject res = new JSONObject();
        res.put("did", device.did);
        res.put("uid", device.uid);
        res.put("token", device.token);
        res.put("account", device.account);
        sendJson(exchange, res);
    }

    private void checkVersion(HttpExchange exchange, JSONObject request) throws IOException {
        AppVersion version = versions.get(request.getString("pgname"));
        int current = request.getIntValue("versionCode");
        JSONObject res = new JSONObject();
        if (version == null) {
            res.put("official", true);
            res.put("needUpdate", false);
            res.put("deprecated", false);
            sendJson(exchange, res);
            return;
        }
        res.put("official", version.official);
        res.put("needUpdate", version.versionCode > current);
        res.put("deprecated", current < version.minVersionCode);
        JSONObject data = new JSONObject();
        data.put("pgname", version.pgname);
        data.put("product", request.getString("product"));
        data.put("forceUpdate", current < version.minVersionCode);
        data.put("versionCode", version.versionCode);
        data.put("url", baseUrl() + fileName(version));
        data.put("md5", version.md5);
        data.put("env", "standin");
        res.put("versionData", data);
        sendJson(exchange, res);
    }

    private Device byToken(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return null;
        }
        String token = auth.startsWith("Bearer ") ? auth.substring(7) : auth;
        for (Device device : devices.values()) {
            if (token.equals(device.token)) {
                return device;
            }
        }
        return null;
    }

    /** The device owning the bearer token, if it is did; otherwise answers 401 and gives null. */
    private Device authorized(HttpExchange exchange, long did) throws IOException {
        Device device = byToken(exchange);
        if (device == null || device.did != did) {
            sendError(exchange, 401, "user.token.invalid", "token does not belong to device " + did);
            return null;
        }
        return device;
    }

    private static JSONObject notPaid() {
        JSONObject res = new JSONObject();
        res.put("pro", false);
        res.put("multi", false);
        res.put("official", true);
        res.put("expireAt", "");
        res.put("serviceId", -1);
        return res;
    }

    private static JSONObject recordJson(Device device, ConfigRecord record) {
        JSONObject res = new JSONObject();
        res.put("uid", device.uid);
        res.put("did", device.did);
        res.put("config", record.config);
        res.put("version", record.version);
        res.put("sync", record.sync);
        return res;
    }

    private static String fileName(AppVersion version) {
        return "files/" + version.pgname + "-" + version.versionCode + ".apk";
    }

    private String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        return hex(buffer);
    }

    public static String md5Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static void sendJson(HttpExchange exchange, Object json) throws IOException {
        send(exchange, 200, JSON.toJSONString(json));
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        JSONObject res = new JSONObject();
        res.put("code", code);
        res.put("message", message);
        send(exchange, status, res.toJSONString());
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
