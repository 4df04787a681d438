/*
 * Stand-in for the app's backend: the REST API the app reaches through MASAPIClient (settings, keys,
 * doors, login, device data, Telmerex registration, access events, Danalock commissioning), the
 * identity pictures, the OAuth token refresh, the backend the Telmerex SDK stand-in talks to, and the
 * Danalock firmware host. HTTPS only (JDK HttpsServer), JSON through org.json.
 *
 * Start: java -cp <classes>:<android-all jar> -Dbackend.keystore=OUT/backend.p12 server.BackendServer DATA.json 8443 [443]
 * (the keystore and the truststore for the host JVM come from stubs/server/make-cert.sh OUT; the
 * keystore password is -Dbackend.keystorePassword, default "changeit"). A second port serves the
 * same endpoints for the firmware host name, which the host JVM maps to 127.0.0.1 (left out, with a
 * message, when that port is taken).
 *
 * Data file (see example-data.json):
 *   tenants        [{tenantId, tenantName, appUsageMode?}]
 *   doors          [{lockId, doorName, description, tenantId, lockVendor (int), schedules [Schedule]}]
 *   users          [{username, forceLogout?, doors [lockId], identities [{identityId, tenantId, firstName,
 *                    lastName, isServiceEngineer, image? {type, content}}], keys (KeysV2 wire form:
 *                    Telmerex{Keys [{TenantId, Key, SubProjectId}], HasVFlag}, Danalock{Keys [{Id, LockId, Key}]},
 *                    SaltoSpace / SaltoNebula{Keys [{Id, Key, OfficeMode, TenantId, InstallationId}]})}]
 *   appVersions    [{appId (appIdentifier + "-android"), version, endOfLife}]
 *   danalock       {locks [{serial_number, enrolled, display_name, product}], enrollmentKeys [String],
 *                   PLCIRS [String], firmwareReleases [{productType, version, firmware_identifier, url, maturity}]}
 *   telmerex       {techUser, techPassword, mobileAppId}
 *   oauth          {accessTokenLifetimeSeconds, clients [{clientId, clientSecret}],
 *                   accessTokens [{token, username, expiresAt (ISO instant)}], refreshTokens [{token, username, clientId}]}
 *
 * Rules: every call but the app version and the token refresh needs a known, unexpired Bearer token
 * (else 401). A user flagged forceLogout gets 412 on every authenticated call but the login. Keys and
 * doors go only to a device id that posted its login for that user (another device id gets no keys and
 * no doors); a user's doors are those listed for him in tenants where he has an identity; HasRegistration
 * is true once a Telmerex registration of that user and device was completed and not deleted.
 * The refresh endpoint is POST /oauth/token (form grant_type=refresh_token, refresh_token, client_id,
 * client_secret); it issues a new access token and keeps the refresh token (the app may refresh from
 * several requests at once).
 * Danalock enrolment tokens travel base64-encoded, as the app decodes and encodes them: enrollment_token
 * = base64("enroll:<serial>:<nonce>"), the result token base64("result:<serial>:<nonce>") (plain also
 * taken), the confirmation token base64("confirm:<serial>:<nonce>").
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    private static final Pattern KEYS = Pattern.compile("/api/me/keys/([^/]+)");
    private static final Pattern DOORS = Pattern.compile("/api/me/doors/([^/]+)");
    private static final Pattern APP_VERSION = Pattern.compile("/api/app_versions/([^/]+)/([^/]+)");
    private static final Pattern TELMEREX_COMPLETE = Pattern.compile("/api/me/telmerex/registration/complete/([^/]+)");
    private static final Pattern DANALOCK_LOCK = Pattern.compile("/api/me/danalock/([^/]+)/(enrollment-token|enrollment-confirmation-token|enrollment-completed)");
    private static final Pattern FIRMWARE = Pattern.compile("/Firmware/v1/by-serial-number/([^/]+)/latest");
    private static final Pattern TELMEREX_SDK = Pattern.compile("/telmerex/registrations/([^/]+)(/initiate|/register|/files)?");

    private final JSONObject data;
    private final List<HttpsServer> servers = new ArrayList<>();
    private final List<ExecutorService> executors = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final String serverPublicKey = randomHex(32);

    private final Map<String, String> accessTokenUsers = new HashMap<>();
    private final Map<String, Long> accessTokenExpiry = new HashMap<>();
    private final Map<String, String[]> refreshTokens = new HashMap<>(); // token -> {username, clientId}
    private final Map<String, Set<String>> devicesByUser = new HashMap<>();
    private final Set<String> forceLogout = new HashSet<>();
    private final Map<String, Registration> registrations = new HashMap<>();
    private final Map<String, String> enrollmentNonces = new HashMap<>();
    private final Set<String> enrolledLocks = new HashSet<>();
    private final Set<String> seenEventIds = new HashSet<>();

    private final List<JSONObject> logins = new ArrayList<>();
    private final List<JSONObject> deviceUpdates = new ArrayList<>();
    private final List<JSONObject> saltoAccessEvents = new ArrayList<>();
    private final List<JSONObject> danalockAccessEvents = new ArrayList<>();
    private final List<JSONObject> enrollmentCompletions = new ArrayList<>();
    private final List<JSONObject> telmerexCompletions = new ArrayList<>();
    private final List<String> refusals = new ArrayList<>();

    private static final class Registration {
        String username, deviceId, token;
        boolean registered, completed, deleted;
    }

    private static final class HttpError extends Exception {
        final int status;
        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BackendServer(JSONObject data) throws JSONException {
        this.data = data;
        JSONObject oauth = data.optJSONObject("oauth");
        if (oauth != null) {
            for (JSONObject t : objects(oauth.optJSONArray("accessTokens"))) {
                accessTokenUsers.put(t.getString("token"), t.getString("username"));
                accessTokenExpiry.put(t.getString("token"), Instant.parse(t.getString("expiresAt")).toEpochMilli());
            }
            for (JSONObject t : objects(oauth.optJSONArray("refreshTokens"))) {
                refreshTokens.put(t.getString("token"), new String[]{t.getString("username"), t.getString("clientId")});
            }
        }
        for (JSONObject user : objects(data.optJSONArray("users"))) {
            if (user.optBoolean("forceLogout")) forceLogout.add(user.getString("username"));
        }
        JSONObject danalock = data.optJSONObject("danalock");
        for (JSONObject lock : objects(danalock == null ? null : danalock.optJSONArray("locks"))) {
            if (lock.optBoolean("enrolled")) enrolledLocks.add(lock.getString("serial_number"));
        }
    }

    // ---- start, stop, test API ----

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args[0], Integer.parseInt(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : -1);
        System.out.println("backend listening on https://localhost:" + server.getPort());
    }

    /** dataFileOrJson: a path to the data file or the data JSON itself; port 0 picks a free port. */
    public static BackendServer start(String dataFileOrJson, int port) throws Exception {
        return start(dataFileOrJson, port, -1);
    }

    /** firmwarePort: a second port (443 for the firmware host name), or -1 for none; if it is taken, getFirmwarePort() gives -1. */
    public static BackendServer start(String dataFileOrJson, int port, int firmwarePort) throws Exception {
        String text = dataFileOrJson.trim().startsWith("{") ? dataFileOrJson
                : new String(Files.readAllBytes(Paths.get(dataFileOrJson)), StandardCharsets.UTF_8);
        BackendServer server = new BackendServer(new JSONObject(text));
        SSLContext ssl = sslContext();
        server.listen(ssl, port);
        if (firmwarePort >= 0) {
            try {
                server.listen(ssl, firmwarePort);
            } catch (BindException e) {
                System.err.println("backend: firmware port " + firmwarePort + " not available: " + e.getMessage());
            }
        }
        return server;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("backend.keystorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "build/backend-cert/backend.p12"))) {
            keyStore.load(in, password);
        }
        // The JDK provider is named, as a Robolectric sandbox puts another provider first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private void listen(SSLContext ssl, int port) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-" + port);
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        executors.add(executor);
        server.start();
        servers.add(server);
    }

    public int getPort() {
        return servers.get(0).getAddress().getPort();
    }

    public int getFirmwarePort() {
        return servers.size() > 1 ? servers.get(1).getAddress().getPort() : -1;
    }

    public void stop() {
        for (HttpsServer server : servers) server.stop(0);
        for (ExecutorService executor : executors) executor.shutdownNow();
    }

    /** Makes every authenticated call of this user but the login answer 412 (or stops doing so). */
    public synchronized void setForceLogout(String username, boolean on) {
        if (on) forceLogout.add(username); else forceLogout.remove(username);
    }

    public synchronized List<JSONObject> getLogins() { return copy(logins); }
    public synchronized List<JSONObject> getDeviceUpdates() { return copy(deviceUpdates); }
    public synchronized List<JSONObject> getSaltoAccessEvents() { return copy(saltoAccessEvents); }
    public synchronized List<JSONObject> getDanalockAccessEvents() { return copy(danalockAccessEvents); }
    public synchronized List<JSONObject> getEnrollmentCompletions() { return copy(enrollmentCompletions); }
    public synchronized List<JSONObject> getTelmerexRegistrationCompletions() { return copy(telmerexCompletions); }
    /** The calls answered with an error status, each as "METHOD path status", oldest first. */
    public synchronized List<String> getRefusals() { return new ArrayList<>(refusals); }

    public synchronized Set<String> getDevices(String username) {
        return Collections.unmodifiableSet(new HashSet<>(devicesByUser.getOrDefault(username, Collections.emptySet())));
    }

    // ---- dispatch ----

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        // A request target starting with "//" parses as an authority; it is put back into the path.
        String path = ((uri.getScheme() == null && uri.getRawAuthority() != null ? "//" + uri.getRawAuthority() : "")
                + uri.getRawPath()).replaceAll("/{2,}", "/");
        int status = 200;
        String body;
        try {
            String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                body = route(exchange, method, path, requestBody);
            }
        } catch (HttpError e) {
            status = e.status;
            synchronized (this) {
                refusals.add(method + " " + path + " " + status);
            }
            body = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            body = "{\"error\":" + JSONObject.quote("bad request: " + e.getMessage()) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(HttpExchange exchange, String method, String path, String body) throws HttpError, JSONException {
        Matcher m;
        if (method.equals("POST") && path.equals("/oauth/token")) return refresh(body);
        if (method.equals("GET") && (m = APP_VERSION.matcher(path)).matches()) return appVersion(decode(m.group(1)), decode(m.group(2)));
        if ((m = TELMEREX_SDK.matcher(path)).matches()) return telmerexSdk(exchange, method, decode(m.group(1)), m.group(2), body);

        String user = authenticate(exchange);
        if ((m = FIRMWARE.matcher(path)).matches() && method.equals("GET")) return firmware(decode(m.group(1)));
        if (method.equals("POST") && path.equals("/api/me/login")) return login(user, body);
        if (forceLogout.contains(user)) throw new HttpError(412, "logout required");

        if (method.equals("GET") && path.equals("/api/identities/me/images")) return pictures(user);
        if (method.equals("GET") && path.equals("/api/me/settings")) return settings(user);
        if (method.equals("GET") && (m = KEYS.matcher(path)).matches()) return keys(user, decode(m.group(1))).toString();
        if (method.equals("GET") && (m = DOORS.matcher(path)).matches()) return doors(user, decode(m.group(1)));
        if (method.equals("PUT") && path.equals("/api/me/device")) return deviceUpdate(user, body);
        if (method.equals("POST") && path.equals("/api/me/telmerex/registration")) return telmerexRegistration(user, body);
        if (method.equals("POST") && (m = TELMEREX_COMPLETE.matcher(path)).matches()) return telmerexComplete(user, decode(m.group(1)));
        if (method.equals("POST") && path.equals("/api/salto/encrypted_access_events")) return accessEvents(user, body, "accessEvents", saltoAccessEvents);
        if (method.equals("POST") && path.equals("/api/danalock/access_events")) return accessEvents(user, body, "danalockAccessEvents", danalockAccessEvents);
        if (method.equals("POST") && path.equals("/api/me/danalock/discoveries")) return discoveries(body);
        if (method.equals("GET") && path.equals("/api/me/danalock/enrollment-keys")) return enrollmentKeys();
        if (method.equals("POST") && (m = DANALOCK_LOCK.matcher(path)).matches()) return enrollment(user, decode(m.group(1)), m.group(2), body);
        throw new HttpError(404, "no such endpoint: " + method + " " + path);
    }

    // ---- OAuth ----

    private String authenticate(HttpExchange exchange) throws HttpError {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
        String user = token == null ? null : accessTokenUsers.get(token);
        if (user == null || accessTokenExpiry.get(token) <= System.currentTimeMillis()) throw new HttpError(401, "not authenticated");
        return user;
    }

    private String refresh(String body) throws HttpError, JSONException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        if (!"refresh_token".equals(form.get("grant_type"))) throw new HttpError(400, "unsupported_grant_type");
        String[] grant = refreshTokens.get(form.get("refresh_token"));
        if (grant == null || !grant[1].equals(form.get("client_id")) || !clientSecretMatches(grant[1], form.get("client_secret"))) {
            throw new HttpError(401, "invalid_grant");
        }
        String accessToken = randomHex(24);
        long lifetime = data.getJSONObject("oauth").optLong("accessTokenLifetimeSeconds", 3600);
        accessTokenUsers.put(accessToken, grant[0]);
        accessTokenExpiry.put(accessToken, System.currentTimeMillis() + lifetime * 1000);
        return new JSONObject().put("access_token", accessToken).put("refresh_token", form.get("refresh_token"))
                .put("token_type", "bearer").put("expires_in", lifetime).toString();
    }

    private boolean clientSecretMatches(String clientId, String secret) throws JSONException {
        for (JSONObject client : objects(data.getJSONObject("oauth").optJSONArray("clients"))) {
            if (client.getString("clientId").equals(clientId)) return client.getString("clientSecret").equals(secret);
        }
        return false;
    }

    // ---- app, user data ----

    private String appVersion(String appId, String version) throws HttpError, JSONException {
        for (JSONObject v : objects(data.optJSONArray("appVersions"))) {
            if (v.getString("appId").equals(appId) && v.getString("version").equals(version)) {
                return new JSONObject().put("endOfLife", v.getString("endOfLife")).toString();
            }
        }
        throw new HttpError(404, "unknown app version");
    }

    private String login(String user, String body) throws HttpError, JSONException {
        JSONObject device = new JSONObject(body);
        String deviceId = device.optString("deviceId", "");
        if (deviceId.isEmpty()) throw new HttpError(400, "deviceId missing");
        devicesByUser.computeIfAbsent(user, k -> new HashSet<>()).add(deviceId);
        record(logins, "login", device.put("username", user).put("time", Instant.now().toString()));
        return "";
    }

    private String deviceUpdate(String user, String body) throws JSONException {
        record(deviceUpdates, "device update", new JSONObject(body).put("username", user).put("time", Instant.now().toString()));
        return "";
    }

    private JSONObject userData(String user) throws HttpError, JSONException {
        for (JSONObject u : objects(data.optJSONArray("users"))) {
            if (u.getString("username").equals(user)) return u;
        }
        throw new HttpError(403, "unknown user");
    }

    private JSONObject tenant(String tenantId) throws JSONException {
        for (JSONObject t : objects(data.optJSONArray("tenants"))) {
            if (t.getString("tenantId").equals(tenantId)) return t;
        }
        return new JSONObject();
    }

    private Set<String> tenantsOf(String user) throws HttpError, JSONException {
        Set<String> tenants = new HashSet<>();
        for (JSONObject identity : objects(userData(user).optJSONArray("identities"))) tenants.add(identity.getString("tenantId"));
        return tenants;
    }

    private String settings(String user) throws HttpError, JSONException {
        JSONArray settings = new JSONArray();
        for (String tenantId : tenantsOf(user)) {
            String mode = tenant(tenantId).optString("appUsageMode", "");
            if (!mode.isEmpty()) settings.put(new JSONObject().put("tenantId", tenantId).put("appUsageMode", mode));
        }
        return new JSONObject().put("tenantSettings", settings).toString();
    }

    private JSONObject keys(String user, String deviceId) throws HttpError, JSONException {
        boolean known = devicesByUser.getOrDefault(user, Collections.emptySet()).contains(deviceId);
        JSONObject given = userData(user).optJSONObject("keys");
        JSONObject keys = new JSONObject();
        for (String vendor : new String[]{"Telmerex", "Danalock", "SaltoSpace", "SaltoNebula"}) {
            JSONObject section = given == null ? null : given.optJSONObject(vendor);
            JSONArray list = known && section != null && section.optJSONArray("Keys") != null ? section.getJSONArray("Keys") : new JSONArray();
            keys.put(vendor, new JSONObject().put("Keys", list));
        }
        JSONObject telmerex = given == null ? null : given.optJSONObject("Telmerex");
        keys.getJSONObject("Telmerex").put("HasVFlag", known && telmerex != null && telmerex.optBoolean("HasVFlag"));
        boolean registered = false;
        for (Registration r : registrations.values()) {
            registered |= r.username.equals(user) && r.deviceId.equals(deviceId) && r.completed && !r.deleted;
        }
        keys.getJSONObject("Telmerex").put("HasRegistration", known && registered);
        return keys;
    }

    private String doors(String user, String deviceId) throws HttpError, JSONException {
        JSONObject u = userData(user);
        Set<String> tenants = tenantsOf(user);
        JSONArray doors = new JSONArray();
        if (devicesByUser.getOrDefault(user, Collections.emptySet()).contains(deviceId)) {
            Set<String> lockIds = new HashSet<>(strings(u.optJSONArray("doors")));
            for (JSONObject door : objects(data.optJSONArray("doors"))) {
                if (lockIds.contains(door.getString("lockId")) && tenants.contains(door.getString("tenantId"))) {
                    JSONObject d = new JSONObject(door.toString());
                    if (!d.has("schedules")) d.put("schedules", new JSONArray());
                    doors.put(d);
                }
            }
        }
        JSONArray identities = new JSONArray();
        for (JSONObject identity : objects(u.optJSONArray("identities"))) {
            identities.put(new JSONObject().put("tenantId", identity.getString("tenantId"))
                    .put("isServiceEngineer", identity.optBoolean("isServiceEngineer"))
                    .put("firstName", identity.optString("firstName", "")).put("lastName", identity.optString("lastName", ""))
                    .put("tenantName", tenant(identity.getString("tenantId")).optString("tenantName", "")));
        }
        return new JSONObject().put("accessibleDoors", doors).put("identities", identities).toString();
    }

    private String pictures(String user) throws HttpError, JSONException {
        JSONArray records = new JSONArray();
        for (JSONObject identity : objects(userData(user).optJSONArray("identities"))) {
            JSONObject image = identity.optJSONObject("image");
            if (image != null) {
                records.put(new JSONObject().put("identityId", identity.getInt("identityId"))
                        .put("tenantId", identity.getString("tenantId")).put("image", image));
            }
        }
        return new JSONObject().put("totalRecords", records.length()).put("totalDisplayRecords", records.length())
                .put("records", records).toString();
    }

    private String accessEvents(String user, String body, String field, List<JSONObject> recorded) throws HttpError, JSONException {
        JSONArray events = new JSONObject(body).optJSONArray(field);
        if (events == null) throw new HttpError(400, field + " missing");
        for (JSONObject event : objects(events)) {
            String eventId = field + ":" + event.optString("eventId", "");
            if (event.optString("eventId", "").isEmpty() || seenEventIds.add(eventId)) {
                record(recorded, field.equals("accessEvents") ? "Salto access event" : "Danalock access event", event.put("username", user));
            }
        }
        return "";
    }

    // ---- Telmerex ----

    private String telmerexRegistration(String user, String body) throws HttpError, JSONException {
        String deviceId = new JSONObject(body).optString("deviceId", "");
        JSONObject keys = keys(user, deviceId);
        if (!keys.getJSONObject("Telmerex").getBoolean("HasVFlag")) throw new HttpError(403, "no Telmerex access for this device");
        Registration r = new Registration();
        r.username = user;
        r.deviceId = deviceId;
        r.token = randomHex(16);
        String id = UUID.randomUUID().toString();
        registrations.put(id, r);
        return new JSONObject().put("customRegistrationId", id).put("token", r.token).toString();
    }

    private String telmerexComplete(String user, String id) throws HttpError, JSONException {
        Registration r = registrations.get(id);
        if (r == null || r.deleted || !r.username.equals(user)) throw new HttpError(404, "unknown registration");
        if (!r.registered) throw new HttpError(409, "registration not finished with the SDK backend");
        r.completed = true;
        record(telmerexCompletions, "Telmerex registration completed", new JSONObject().put("username", user).put("deviceId", r.deviceId)
                .put("customRegistrationId", id).put("time", Instant.now().toString()));
        return "true";
    }

    private String telmerexSdk(HttpExchange exchange, String method, String id, String action, String body) throws HttpError, JSONException {
        JSONObject auth = data.optJSONObject("telmerex");
        String expected = auth == null ? null : "Basic " + Base64.getEncoder().encodeToString(
                (auth.getString("techUser") + ":" + auth.getString("techPassword")).getBytes(StandardCharsets.UTF_8));
        if (expected == null || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))
                || !auth.getString("mobileAppId").equals(exchange.getRequestHeaders().getFirst("X-Mobile-App-Id"))) {
            throw new HttpError(401, "bad SDK credentials");
        }
        Registration r = registrations.get(id);
        if (r == null || r.deleted) throw new HttpError(404, "unknown registration");
        if (method.equals("POST") && "/initiate".equals(action)) return "{}";
        if (method.equals("POST") && "/register".equals(action)) {
            if (!r.token.equals(new JSONObject(body).optString("token"))) throw new HttpError(403, "wrong token");
            r.registered = true;
            return "{}";
        }
        if (method.equals("GET") && "/files".equals(action)) {
            JSONArray files = new JSONArray();
            JSONObject telmerex = userData(r.username).optJSONObject("keys");
            telmerex = telmerex == null ? null : telmerex.optJSONObject("Telmerex");
            for (JSONObject card : objects(telmerex == null ? null : telmerex.optJSONArray("Keys"))) {
                files.put(new JSONObject().put("lcProjectId", card.getLong("SubProjectId"))
                        .put("description", tenant(card.optString("TenantId")).optString("tenantName", "")));
            }
            return files.toString();
        }
        if (method.equals("DELETE") && action == null) {
            r.deleted = true;
            return "{}";
        }
        throw new HttpError(404, "no such endpoint");
    }

    // ---- Danalock ----

    private JSONObject danalock() {
        JSONObject danalock = data.optJSONObject("danalock");
        return danalock == null ? new JSONObject() : danalock;
    }

    private JSONObject lock(String serial) throws JSONException {
        for (JSONObject lock : objects(danalock().optJSONArray("locks"))) {
            if (lock.getString("serial_number").equalsIgnoreCase(serial)) return lock;
        }
        return null;
    }

    private String discoveries(String body) throws JSONException {
        JSONArray devices = new JSONArray();
        for (JSONObject requested : objects(new JSONObject(body).optJSONArray("devices"))) {
            String serial = requested.getString("serial_number");
            JSONObject lock = lock(serial);
            JSONObject device = lock == null ? new JSONObject().put("serial_number", serial) : new JSONObject(lock.toString());
            devices.put(device.put("enrolled", enrolledLocks.contains(device.getString("serial_number"))));
        }
        return new JSONObject().put("devices", devices).toString();
    }

    private String enrollmentKeys() throws JSONException {
        JSONObject danalock = danalock();
        return new JSONObject().put("keys", danalock.optJSONArray("enrollmentKeys") == null ? new JSONArray() : danalock.getJSONArray("enrollmentKeys"))
                .put("PLCIRS", danalock.optJSONArray("PLCIRS") == null ? new JSONArray() : danalock.getJSONArray("PLCIRS")).toString();
    }

    private String enrollment(String user, String serial, String step, String body) throws HttpError, JSONException {
        JSONObject lock = lock(serial);
        if (lock == null) throw new HttpError(404, "unknown lock");
        serial = lock.getString("serial_number");
        if (step.equals("enrollment-token")) {
            String nonce = randomHex(16);
            enrollmentNonces.put(serial, nonce);
            return new JSONObject().put("serial_number", serial).put("server_public_key", serverPublicKey)
                    .put("enrollment_token", base64("enroll:" + serial + ":" + nonce)).toString();
        }
        if (step.equals("enrollment-confirmation-token")) {
            String nonce = enrollmentNonces.get(serial);
            String token = new JSONObject(body).getString("enrollment_result_token");
            String expected = "result:" + serial + ":" + nonce;
            if (nonce == null || !(token.equals(expected) || expected.equals(unbase64(token)))) throw new HttpError(400, "wrong enrollment result token");
            return new JSONObject().put("serial_number", serial)
                    .put("enrollment_confirmation_token", base64("confirm:" + serial + ":" + nonce)).toString();
        }
        enrollmentNonces.remove(serial);
        enrolledLocks.add(serial);
        record(enrollmentCompletions, "enrollment completed", new JSONObject().put("username", user).put("serial_number", serial).put("time", Instant.now().toString()));
        return "";
    }

    private String firmware(String serial) throws HttpError, JSONException {
        JSONObject lock = lock(serial);
        JSONObject product = lock == null ? null : lock.optJSONObject("product");
        JSONObject latest = null;
        for (JSONObject release : objects(danalock().optJSONArray("firmwareReleases"))) {
            if (product != null && release.getString("productType").equals(product.optString("type"))
                    && (latest == null || compareVersions(release.getString("version"), latest.getString("version")) > 0)) {
                latest = release;
            }
        }
        if (latest == null) throw new HttpError(404, "no firmware for this lock");
        return new JSONObject().put("version", latest.getString("version")).put("firmware_identifier", latest.getString("firmware_identifier"))
                .put("url", latest.getString("url")).put("maturity", latest.getString("maturity")).toString();
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? Long.parseLong(x[i].replaceAll("\\D", "0")) : 0, i < y.length ? Long.parseLong(y[i].replaceAll("\\D", "0")) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    // ---- helpers ----

    /** Keeps a record and prints it, one line each, to the server's output (the start's target/backend.log). */
    private static void record(List<JSONObject> records, String kind, JSONObject record) {
        records.add(record);
        System.out.println("backend: " + kind + " " + record);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String unbase64(String text) {
        try {
            return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    private static List<JSONObject> copy(List<JSONObject> list) {
        List<JSONObject> copies = new ArrayList<>();
        try {
            for (JSONObject o : list) copies.add(new JSONObject(o.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return Collections.unmodifiableList(copies);
    }
}
