/*
 * Stand-in for the game's servers, used by the SDK in tests and demo runs. It serves the
 * config files (version file, config JSON, small web pages) from a data directory and fakes
 * the platform API: accounts (register, login, guest, Facebook, Google), binds, orders and
 * their verification, and analysis logs. All state lives in memory; nothing is persisted.
 *
 * Run from /work/main as a single-file program (port 80 may need root):
 *     java stubs/server/stubserver/StubServer.java [port] [dataDir]
 * port defaults to 80 and dataDir to stubs/server/data (relative to the working directory).
 * Every request is printed on one line to stdout: method, path, parameters, answer code.
 *
 * In-process, e.g. from JUnit:
 *     StubServer server = new StubServer(0, Path.of("stubs/server/data"));  // 0 = any free port
 *     server.start(); int port = server.getPort(); ... server.stop();
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    private static final Pattern USER_NAME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9]{5,31}$");
    private static final Pattern PASSWORD = Pattern.compile("^[^\\s]{6,32}$");
    private static final int PLATFORM = 1003, GUEST = 1001, FACEBOOK = 1, GOOGLE = 2;
    private static final DateTimeFormatter SN_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final String HTML = "text/html; charset=utf-8", JSON = "application/json; charset=utf-8";
    private static final Map<String, String> TYPES = Map.of("json", JSON, "html", HTML,
            "txt", "text/plain; charset=utf-8", "css", "text/css; charset=utf-8",
            "js", "application/javascript; charset=utf-8", "png", "image/png");

    private final int requestedPort;
    private final Path dataDir;
    private final SecureRandom random = new SecureRandom();
    private volatile HttpServer server;
    private volatile ExecutorService executor;

    // In-memory state, guarded by "this" (see api()).
    private final List<User> users = new ArrayList<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, String> redeemedTokens = new HashMap<>(); // purchase token -> OrderSN
    private final List<Map<String, String>> analysisRecords = new ArrayList<>();
    private long nextUserId = 10001;
    private int orderCounter;

    private static final class User {
        long id;
        int typeId;
        String key, name, password = "", deviceId, fbId, gpId, platformName;
    }

    private static final class Order {
        String sn, itemCode, amount, currency, channelOrderSN, token;
        long userId;
        boolean paid;
        Map<String, String> params; // GameOrderSN, ServerId, RoleId, RoleName, RoleLevel, Extra, ...
    }

    /** Thrown by the API methods to answer with a non-zero Code. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg, null, false, false);
            this.code = code;
        }
    }

    public StubServer(int port, Path dataDir) {
        this.requestedPort = port;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer stub = new StubServer(port, data);
        stub.start();
        log("Stand-in server on port " + stub.getPort() + ", data " + data.toAbsolutePath().normalize());
    }

    public void start() throws IOException {
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(requestedPort), 0); // all interfaces
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    // ---- HTTP -------------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath(), result = "500";
        Map<String, String> params = Map.of();
        try {
            params = params(ex);
            if (path.matches("/(api|pay)(/.*)?")) {
                Map<String, Object> answer = api(path, params);
                result = send(ex, 200, JSON, json(answer)) + " Code=" + answer.get("Code");
            } else {
                result = String.valueOf(serveFile(ex, path));
            }
        } catch (Exception e) {
            result = "500 " + e;
            try {
                send(ex, 500, HTML, "<Error>" + escape(e.toString()) + "</Error>");
            } catch (IOException ignored) {
                // the answer was already started, or the client went away
            }
        } finally {
            ex.close();
            log(ex.getRequestMethod() + " " + path + " " + params + " -> " + result);
        }
    }

    private int serveFile(HttpExchange ex, String path) throws IOException {
        Path base = dataDir.toAbsolutePath().normalize();
        for (String candidate : List.of(path, path + ".html")) {
            Path file = base.resolve(candidate.substring(1)).normalize();
            if (file.startsWith(base) && Files.isRegularFile(file)) {
                String name = file.getFileName().toString();
                String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                return send(ex, 200, TYPES.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(file));
            }
        }
        if (path.startsWith("/user/")) {
            String action = escape(path.substring(path.lastIndexOf('/') + 1));
            return send(ex, 200, HTML, "<html><body><h1>User centre: " + action + "</h1></body></html>");
        }
        return send(ex, 404, HTML, "<Error>Not Found</Error>");
    }

    private static int send(HttpExchange ex, int status, String type, String body) throws IOException {
        return send(ex, status, type, body.getBytes(UTF_8));
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean noBody = body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            ex.getResponseBody().write(body);
        }
        return status;
    }

    /** The query string and the form body merged; when a key repeats, the first value wins. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        boolean form = type == null || type.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded");
        String query = Objects.toString(ex.getRequestURI().getRawQuery(), "");
        for (String part : (query + "&" + (form ? body : "")).split("&")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq), value = eq < 0 ? "" : part.substring(eq + 1);
            if (!part.isEmpty()) {
                p.putIfAbsent(urlDecode(key), urlDecode(value));
            }
        }
        return p;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- API --------------------------------------------------------------------------

    private synchronized Map<String, Object> api(String path, Map<String, String> p) {
        try {
            switch (path.replaceAll("/+$", "").toLowerCase(Locale.ROOT)) {
                case "/api/user/register": return register(p);
                case "/api/user/login": return login(p);
                case "/api/user/guestlogin": return guestLogin(p);
                case "/api/user/facebooklogin": return socialLogin(p, FACEBOOK);
                case "/api/user/googlelogin": return socialLogin(p, GOOGLE);
                case "/api/user/searchbind": return searchBind(p);
                case "/api/user/savebind": return saveBind(p);
                case "/api/analysis/log": return analysisLog(p);
                case "/api/analysis/records": return analysisRecords(p);
                case "/pay/order/create": return createOrder(p);
                case "/pay/order/verify": return verifyOrder(p);
                default: throw new Fail(404, "Unknown API");
            }
        } catch (Fail f) {
            return answer(f.code, f.getMessage(), Map.of());
        }
    }

    private Map<String, Object> register(Map<String, String> p) {
        String name = p.get("UserName"), password = p.get("Password");
        checkAccount(name, password);
        check(find(u -> u.name.equals(name)) == null, 1, "The user name is already taken");
        User u = newUser(PLATFORM, name);
        u.password = password;
        u.platformName = name;
        return userAnswer(u, PLATFORM, PLATFORM);
    }

    private Map<String, Object> login(Map<String, String> p) {
        String name = p.get("UserName");
        User u = find(x -> x.platformName != null && x.platformName.equals(name));
        check(u != null && u.password.equals(p.get("Password")), 2, "Wrong user name or password");
        return userAnswer(u, PLATFORM, -1);
    }

    private Map<String, Object> guestLogin(Map<String, String> p) {
        String device = required(p, "DeviceId");
        User u = find(x -> device.equals(x.deviceId));
        boolean created = u == null;
        if (created) {
            u = newUser(GUEST, null);
            u.deviceId = device;
        }
        return userAnswer(u, u.typeId, created ? GUEST : -1);
    }

    private Map<String, Object> socialLogin(Map<String, String> p, int type) {
        String id = required(p, identityKey(type));
        User u = boundTo(type, id);
        boolean created = u == null;
        if (created) {
            u = newUser(type, null);
            setIdentity(u, type, id);
        }
        return userAnswer(u, u.typeId, created ? type : -1);
    }

    private Map<String, Object> searchBind(Map<String, String> p) {
        int type = intParam(p, "TypeId");
        User u = boundTo(type, required(p, identityKey(type)));
        check(u != null, 1, "Not bound");
        return ok("UserId", u.id);
    }

    private Map<String, Object> saveBind(Map<String, String> p) {
        User u = find(x -> x.key.equals(p.get("UserKey")));
        check(u != null, 2, "Unknown user");
        int type = intParam(p, "TypeId");
        String id = required(p, identityKey(type)), password = p.get("Password");
        if (type == PLATFORM) {
            checkAccount(id, password);
        }
        User other = type == PLATFORM ? find(x -> x.name.equals(id)) : boundTo(type, id);
        check(other == null || other == u, 1, "This account is already bound to another user");
        setIdentity(u, type, id);
        u.typeId = type;
        if (type == PLATFORM) {
            u.name = id;
            u.password = password;
        }
        return ok("UserId", u.id, "UserName", u.name, "UserSign", sign(u), "UserKey", u.key, "OnlyKey", id);
    }

    private Map<String, Object> analysisLog(Map<String, String> p) {
        Map<String, String> record = new LinkedHashMap<>(p);
        record.put("Time", Instant.now().toString());
        analysisRecords.add(record);
        StringBuilder line = new StringBuilder("ANALYSIS Action=").append(p.get("Action"));
        p.forEach((k, v) -> line.append(k.equals("Action") ? "" : " " + k + "=" + v));
        log(line.toString());
        return ok();
    }

    private Map<String, Object> analysisRecords(Map<String, String> p) {
        String action = p.get("Action"), userId = p.get("UserId");
        return ok("Records", analysisRecords.stream()
                .filter(r -> blank(action) || action.equals(r.get("Action")))
                .filter(r -> blank(userId) || userId.equals(r.get("UserId")))
                .collect(Collectors.toList()));
    }

    private Map<String, Object> createOrder(Map<String, String> p) {
        User u = find(x -> x.key.equals(p.get("UserKey")));
        check(u != null, 2, "Please log in");
        String code = p.get("ItemCode");
        Object item = code == null ? null : items().get(code);
        check(item instanceof Map, 3, "Unknown item");
        Order o = new Order();
        o.sn = "GM" + LocalDateTime.now().format(SN_TIME) + String.format("%04d", ++orderCounter % 10000);
        o.itemCode = code;
        o.amount = str(((Map<?, ?>) item).get("Amount"));
        o.currency = str(((Map<?, ?>) item).get("Currency"));
        o.userId = u.id;
        o.params = new LinkedHashMap<>(p);
        orders.put(o.sn, o);
        return ok("OrderSN", o.sn, "ItemCode", code, "Amount", o.amount, "Currency", o.currency);
    }

    private Map<String, Object> verifyOrder(Map<String, String> p) {
        Order o = orders.get(p.get("OrderSN"));
        verify(o != null, "unknown order");
        Map<String, Object> purchase;
        try {
            purchase = JsonReader.parseObject(p.get("VerifyJSON"));
        } catch (IllegalArgumentException e) {
            throw new Fail(1, "Verification failed: VerifyJSON can't be read (" + e.getMessage() + ")");
        }
        String token = p.get("PurchaseToken"), channelSN = p.get("ChannelOrderSN");
        verify(o.itemCode.equals(str(purchase.get("productId"))), "productId is not the order's " + o.itemCode);
        verify(token != null && token.equals(str(purchase.get("purchaseToken"))), "purchaseToken is not PurchaseToken");
        verify(channelSN != null && channelSN.equals(str(purchase.get("orderId"))), "orderId is not ChannelOrderSN");
        String redeemedBy = redeemedTokens.putIfAbsent(token, o.sn);
        verify(redeemedBy == null || redeemedBy.equals(o.sn), "the token was already redeemed by order " + redeemedBy);
        o.paid = true;
        o.channelOrderSN = channelSN;
        o.token = token;
        return ok("OrderSN", o.sn, "ChannelOrderSN", channelSN, "ItemCode", o.itemCode, "Amount", o.amount,
                "Currency", o.currency);
    }

    // ---- helpers ----------------------------------------------------------------------

    private User newUser(int type, String name) {
        User u = new User();
        u.id = nextUserId++;
        u.typeId = type;
        byte[] key = new byte[16];
        random.nextBytes(key);
        u.key = HexFormat.of().formatHex(key);
        u.name = name != null ? name : (type == GUEST ? "guest_" : type == FACEBOOK ? "fb_" : "gp_") + u.id;
        users.add(u);
        return u;
    }

    private User find(Predicate<User> test) {
        return users.stream().filter(test).findFirst().orElse(null);
    }

    private User boundTo(int type, String id) {
        return find(u -> id.equals(type == FACEBOOK ? u.fbId : type == GOOGLE ? u.gpId : u.platformName));
    }

    private static void setIdentity(User u, int type, String id) {
        switch (type) {
            case FACEBOOK -> u.fbId = id;
            case GOOGLE -> u.gpId = id;
            default -> u.platformName = id;
        }
    }

    /** The parameter holding the identity of a user type (Code 3 for another type). */
    private static String identityKey(int type) {
        check(type == FACEBOOK || type == GOOGLE || type == PLATFORM, 3, "Invalid TypeId");
        return type == FACEBOOK ? "FBId" : type == GOOGLE ? "GPId" : "UserName";
    }

    private static void checkAccount(String name, String password) {
        check(name != null && USER_NAME.matcher(name).matches(), 3, "Invalid user name");
        check(password != null && PASSWORD.matcher(password).matches(), 3, "Invalid password");
    }

    private static void check(boolean condition, int code, String msg) {
        if (!condition) {
            throw new Fail(code, msg);
        }
    }

    private static void verify(boolean condition, String reason) {
        check(condition, 1, "Verification failed: " + reason);
    }

    private static String required(Map<String, String> p, String key) {
        String value = p.get(key);
        check(!blank(value), 3, key + " is required");
        return value;
    }

    private static String sign(User u) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(sha256.digest((u.id + ":" + u.key + ":stand-in").getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> userAnswer(User u, int typeId, int isNewUserTypeId) {
        return ok("UserId", u.id, "UserName", u.name, "UserSign", sign(u), "UserKey", u.key,
                "TypeId", typeId, "IsNewUserTypeid", isNewUserTypeId);
    }

    /** The catalogue dataDir/items.json: {"ItemCode": {"Amount": "0.99", "Currency": "USD"}, ...}. */
    private Map<String, Object> items() {
        try {
            return JsonReader.parseObject(Files.readString(dataDir.resolve("items.json")));
        } catch (IOException | IllegalArgumentException e) {
            log("items.json can't be read: " + e);
            return Map.of();
        }
    }

    private static Map<String, Object> ok(Object... dataKeysAndValues) {
        return answer(0, "OK", map(dataKeysAndValues));
    }

    private static Map<String, Object> answer(int code, String msg, Map<String, Object> data) {
        return map("Code", code, "Msg", msg, "Data", data);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static int intParam(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void log(String line) {
        System.out.println(line.replace("\r", "\\r").replace("\n", "\\n")); // one line per entry
        System.out.flush();
    }

    // ---- JSON -------------------------------------------------------------------------

    static String json(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        }
        if (o instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (o instanceof Collection<?> list) {
            return list.stream().map(StubServer::json).collect(Collectors.joining(",", "[", "]"));
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            int k = "\"\\\n\r\t".indexOf(c);
            sb.append(k >= 0 ? "\\" + "\"\\nrt".charAt(k) : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
        }
        return sb.append('"').toString();
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers BigDecimals. */
    static final class JsonReader {
        private static final Pattern TOKEN =
                Pattern.compile("\\s*(\"(?:[^\"\\\\]++|\\\\.)*+\"|[{}\\[\\],:]|[^\\s{}\\[\\],:\"]+)\\s*");
        private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");
        private final List<String> tokens = new ArrayList<>();
        private int next;

        /** Parses one JSON object; IllegalArgumentException when the text is anything else. */
        @SuppressWarnings("unchecked")
        static Map<String, Object> parseObject(String text) {
            JsonReader r = new JsonReader();
            String s = text == null ? "" : text;
            Matcher m = TOKEN.matcher(s);
            for (int at = 0; at < s.length(); at = m.end()) {
                r.expect(m.region(at, s.length()).lookingAt(), "unexpected text at " + at);
                r.tokens.add(m.group(1));
            }
            Object value = r.value();
            r.expect(value instanceof Map && r.next == r.tokens.size(), "not one JSON object");
            return (Map<String, Object>) value;
        }

        private Object value() {
            expect(next < tokens.size(), "unexpected end");
            String t = tokens.get(next++);
            if (t.equals("{") || t.equals("[")) {
                boolean isObject = t.equals("{");
                String close = isObject ? "}" : "]";
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                if (!accept(close)) {
                    do {
                        if (isObject) {
                            String key = next < tokens.size() ? tokens.get(next++) : "";
                            expect(key.startsWith("\"") && accept(":"), "expected a key and ':'");
                            map.put(unquote(key), value());
                        } else {
                            list.add(value());
                        }
                    } while (accept(","));
                    expect(accept(close), "expected ',' or '" + close + "'");
                }
                return isObject ? map : list;
            }
            if (t.startsWith("\"")) {
                return unquote(t);
            } else if (t.equals("true") || t.equals("false")) {
                return Boolean.valueOf(t);
            }
            try {
                return t.equals("null") ? null : new BigDecimal(t);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("unexpected '" + t + "'");
            }
        }

        private boolean accept(String token) {
            boolean found = next < tokens.size() && tokens.get(next).equals(token);
            next += found ? 1 : 0;
            return found;
        }

        private void expect(boolean condition, String message) {
            if (!condition) {
                throw new IllegalArgumentException(message);
            }
        }

        private static String unquote(String token) {
            return ESCAPE.matcher(token.substring(1, token.length() - 1)).replaceAll(m -> {
                String e = m.group(1);
                int k = "nrtbf".indexOf(e);
                String c = e.length() > 1 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                        : k >= 0 ? String.valueOf("\n\r\t\b\f".charAt(k)) : e;
                return Matcher.quoteReplacement(c);
            });
        }
    }
}
