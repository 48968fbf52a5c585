/*
 * The POI server, a stand-in: a small working replacement for the app's POI server, which can't be
 * had. It answers the requests the app sends (notes/poiserver.md reads them from the app's calls)
 * over HTTPS on loopback, with the self-signed localhost certificate beside it (localhost.p12), on
 * the port its starter picks. It holds in memory what the app sends, starting from data.json beside
 * it, and computes each reply from the request and what it holds. It prints one line a request.
 * This class holds the transport, the sessions, the accounts, the shop and the petrol prices;
 * PoiServerData holds the categories, groups, POIs, votes and revisions.
 */
package poiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PoiServerStandIn implements HttpHandler {

    /** The folder of the stand-in, with its data file and certificate. */
    public static final File DIR = new File("stubs/poiserver");
    static final char[] PASSWORD = "localhost".toCharArray();

    public final HttpsServer server;
    public final PoiServerData data;
    final KeyStore keys;
    final String sessionParameter;
    /** The API key (AES key and HMAC key) of each client (app key). */
    final Map<String, String> apiKeys = new HashMap<>();
    /** The AES IVs the app's call sites use; a login may come with any of them. */
    final List<String> ivs = new ArrayList<>();
    final Map<String, Session> sessions = new HashMap<>();
    final List<JSONObject> users = new ArrayList<>();
    final List<JSONObject> products = new ArrayList<>();
    final List<JSONObject> complaints = new ArrayList<>();
    final SecureRandom random = new SecureRandom();

    static final class Session {
        String apiKey;
        String checksum;
        boolean authenticated;
        JSONObject user;
    }

    /** One request: its path (slashes single), the parameters of query and form, its session. */
    static final class Call {
        String method;
        String path;
        String root;
        final Map<String, String> params = new LinkedHashMap<>();
        Session session;
        String note = "";
    }

    static final class Reply {
        final int code;
        final byte[] body;
        final String type;

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    /** Starts the stand-in on this loopback port (0: any free one). */
    public static PoiServerStandIn start(int port) throws Exception {
        return new PoiServerStandIn(port);
    }

    PoiServerStandIn(int port) throws Exception {
        JSONObject start = new JSONObject(new String(Files.readAllBytes(new File(DIR, "data.json").toPath()), StandardCharsets.UTF_8));
        sessionParameter = start.getString("session_parameter");
        JSONArray clients = start.getJSONArray("clients");
        for (int i = 0; i < clients.length(); i++) {
            apiKeys.put(clients.getJSONObject(i).getString("app_key"), clients.getJSONObject(i).getString("api_key"));
        }
        JSONArray list = start.getJSONArray("cipher_ivs");
        for (int i = 0; i < list.length(); i++) {
            ivs.add(list.getString(i));
        }
        list = start.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            users.add(list.getJSONObject(i));
        }
        list = start.getJSONArray("products");
        for (int i = 0; i < list.length(); i++) {
            products.add(list.getJSONObject(i));
        }
        data = new PoiServerData(start);

        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "localhost.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "poiserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Trusts the stand-in's certificate on this device as a user-installed one: the JVM's trust store
     * (which the app's HTTP client and URL connections use) becomes the system's authorities plus it.
     */
    public PoiServerStandIn installCertificateOnDevice() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        File system = new File(System.getProperty("java.home"), "lib/security/cacerts");
        if (system.exists()) {
            KeyStore authorities = KeyStore.getInstance(system, "changeit".toCharArray());
            for (String alias : Collections.list(authorities.aliases())) {
                trust.setCertificateEntry(alias, authorities.getCertificate(alias));
            }
        }
        trust.setCertificateEntry("user-installed-poiserver", keys.getCertificate("localhost"));
        File file = File.createTempFile("device-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Call call = new Call();
        Reply reply;
        try {
            call.method = exchange.getRequestMethod();
            String[] target = exchange.getRequestURI().toString().split("\\?", 2);
            call.path = target[0].replaceAll("/+", "/");
            call.root = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            readQuery(target.length > 1 ? target[1] : null, call.params);
            readForm(exchange, call.params);
            synchronized (this) {
                reply = answer(call);
            }
        } catch (Exception e) {
            reply = error(500, "Server_InternalException", String.valueOf(e));
        }
        StringBuilder line = new StringBuilder("poiserver: ").append(call.method).append(' ').append(call.path);
        for (Map.Entry<String, String> p : call.params.entrySet()) {
            if (!p.getKey().equals(sessionParameter)) {
                String v = p.getValue().replaceAll("\\s+", " ");
                line.append(' ').append(p.getKey()).append('=').append(v.length() > 60 ? v.substring(0, 57) + "..." : v);
            }
        }
        System.out.println(line.append(" -> ").append(reply.code).append(call.note));
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    static void readQuery(String query, Map<String, String> params) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return text;
        }
    }

    /** The fields of a multipart form (the only form the app posts). */
    static void readForm(HttpExchange exchange, Map<String, String> params) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
            return;
        }
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(part);
            if (split > 0 && m.find() && m.start() < split) {
                String value = part.substring(split + 4);
                params.put(m.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
    }

    Reply answer(Call c) throws Exception {
        String p = c.path;
        Matcher m;
        if (p.equals("/auth.json")) {
            return connect(c);
        } else if (p.equals("/auth/hash.json")) {
            return authenticate(c);
        } else if ((m = Pattern.compile("/icons/(\\d+)\\.png").matcher(p)).matches()) {
            return icon(data.colour(m.group(1)));
        } else if (p.equals("/downloads/versions.json")) {
            String name = c.params.get("name");
            JSONObject versions = new JSONObject();
            if (PoiServerData.isExport(name)) {
                versions.put(name, data.changes + 1);
            }
            return json(new JSONObject().put("versions", versions));
        }
        c.session = sessions.get(c.params.get(sessionParameter));
        if (c.session == null || !c.session.authenticated) {
            return error(401, "Session_InvalidException", "no valid session");
        }
        JSONObject user = c.session.user;
        if (p.equals("/users/auth.json")) {
            return login(c);
        } else if (p.equals("/users/get_user.json")) {
            JSONObject found = userWhere("external_id", c.params.get("external_id[cockpit_id]"));
            return found == null ? error(404, "User_NotFoundException", "no such user")
                    : json(new JSONObject().put("user", new JSONObject().put("id", found.get("id").toString())
                            .put("email", found.getString("email")).put("is_guest", found.optString("is_guest", "0"))));
        } else if (p.equals("/users/password_reset.json")) {
            boolean known = userWhere("email", c.params.get("email")) != null;
            c.note = known ? " (a reset mail would go out)" : " (unknown address)";
            return json(new JSONObject().put("reset", known ? "1" : "0"));
        } else if (p.equals("/users.json")) {
            return register(c);
        } else if ((m = Pattern.compile("/users/(\\d+)(/activations)?\\.json").matcher(p)).matches()) {
            if (user == null || !m.group(1).equals(user.get("id").toString())) {
                return error(403, "User_ForbiddenException", "not this session's user");
            } else if (m.group(2) != null) {
                // nothing is paid here: the billing stand-in answers unpaid, so no activation exists
                return json(list("activations", new JSONArray(), 0, 0, 0, null));
            } else if (c.method.equals("DELETE")) {
                return mergeGuest(c);
            } else if (c.method.equals("POST")) {
                JSONObject drawing = new JSONObject(c.params.get("user")).optJSONObject("poi_community_drawing");
                if (drawing != null) {
                    user.put("poi_community_drawing", new JSONObject().put("enabled", drawing.getInt("enabled")));
                }
                return json(new JSONObject().put("edited", drawing != null ? 1 : 0));
            }
            JSONObject view = new JSONObject(user.toString());
            view.remove("password");
            view.put("id", user.get("id").toString());
            return json(new JSONObject().put("user", view));
        } else if (p.equals("/ps/groups.json")) {
            return json(data.groups(c.root));
        } else if ((m = Pattern.compile("/ps/groups/(\\d+)/categories\\.json").matcher(p)).matches()) {
            c.params.put("groupid", m.group(1));
            return json(data.categories(c.params, c.root));
        } else if (p.equals("/ps/categories.json")) {
            return json(data.categories(c.params, c.root));
        } else if (p.equals("/ps/pois/post.json") || p.equals("/ps/pois/deleted.json")) {
            JSONObject reply = data.pois(c.params, p.endsWith("deleted.json"));
            c.note = " (" + reply.getJSONObject("list").getJSONArray("pois").length() + " of "
                    + reply.getJSONObject("list").getInt("total") + ")";
            return json(reply);
        } else if ((m = Pattern.compile("/ps/pois/speedcams(/(\\d+))?\\.json").matcher(p)).matches()) {
            Integer id = m.group(2) == null ? null : Integer.valueOf(m.group(2));
            JSONObject poi = data.report(c.params, user, id);
            if (poi == null) {
                return error(404, "Poi_NotFoundException", "no such camera");
            }
            c.note = " (poi " + poi.getInt("id") + ")";
            return json(new JSONObject().put(id == null ? "created" : "edited", 1).put("poi", new JSONObject().put("id", poi.getInt("id"))));
        } else if (p.equals("/ps/pois/votes.json")) {
            JSONObject vote = new JSONObject(c.params.get("vote"));
            boolean stored = data.vote(vote.getJSONObject("poi").getInt("id"), vote.getInt("value"), user);
            return stored ? json(new JSONObject().put("created", 1)) : error(404, "Poi_NotFoundException", "no such POI");
        } else if ((m = Pattern.compile("/ps/pois/(\\d+)\\.json").matcher(p)).matches() && c.method.equals("DELETE")) {
            boolean deleted = data.delete(Integer.parseInt(m.group(1)), c.params.get("reason"), user);
            return deleted ? json(new JSONObject().put("deleted", 1)) : error(404, "Poi_NotFoundException", "no such POI");
        } else if (p.equals("/ps/pois/revisions.json")) {
            return json(data.revisions(c.params));
        } else if (p.equals("/downloads/download.json")) {
            String name = c.params.get("name");
            if (!PoiServerData.isExport(name)) {
                return error(404, "Download_NotFoundException", "no such download");
            }
            return new Reply(200, data.exportZip(name), "application/zip");
        } else if (p.equals("/petrol/bestpetrol.json")) {
            return c.method.equals("POST") ? bestOffers(c) : bestPetrol(c);
        } else if (p.equals("/petrol/complain.json")) {
            JSONObject station = data.station(c.params.get("station_id"));
            if (station == null) {
                return error(404, "Petrol_StationNotFoundException", "no such station");
            }
            complaints.add(new JSONObject(c.params).put("created", now()));
            return json(new JSONObject().put("complaintSucceeded", 1));
        } else if (p.equals("/shop/products.json")) {
            List<String> ids = List.of(c.params.getOrDefault("productid", "").split(","));
            JSONArray found = new JSONArray();
            for (JSONObject product : products) {
                if (ids.contains(product.getString("id"))) {
                    found.put(product);
                }
            }
            return json(list("products", found, found.length(), found.length(), 0, null));
        } else if (p.equals("/shop/bonus_codes/activate.json")) {
            // a bonus code would grant a licence: always refused
            return json(new JSONObject().put("activated", 0).put("error", new JSONObject().put("code", 403)
                    .put("type", "BonusCode_RefusedException").put("message", "bonus codes are not accepted")));
        }
        return error(404, "NotFoundException", "no such resource");
    }

    Reply connect(Call c) throws Exception {
        String apiKey = apiKeys.get(c.params.get("client"));
        JSONObject client = new JSONObject().put("valid", apiKey != null ? "1" : "0");
        JSONObject reply = new JSONObject().put("client", client);
        if (apiKey != null) {
            Session session = new Session();
            session.apiKey = apiKey;
            session.checksum = token();
            String id = token();
            sessions.put(id, session);
            client.put("auth", new JSONObject().put("resource", c.root + "auth/hash.json"));
            reply.put("checksum", session.checksum).put("session", new JSONObject().put("id", id).put("parameter", sessionParameter));
        }
        return json(reply);
    }

    /** The auth resource: the hash must be the HMAC of the session's checksum with the client's API key. */
    Reply authenticate(Call c) throws Exception {
        Session session = sessions.get(c.params.get(sessionParameter));
        if (session == null || !hmac(session.apiKey, session.checksum).equals(c.params.get("hash"))) {
            return error(403, "Auth_InvalidHashException", "wrong hash");
        }
        session.authenticated = true;
        return json(new JSONObject().put("authenticated", "1").put("users", new JSONObject()
                .put("resource", c.root + "users.json")
                .put("auth", new JSONObject().put("required", "0").put("resource", c.root + "users/auth.json"))));
    }

    Reply login(Call c) throws Exception {
        JSONObject user = account(c.session.apiKey, c.params.get("email"), c.params.get("password"));
        if (user == null) {
            return error(401, "User_UnauthorizedException", "wrong e-mail or password");
        }
        String orderId = c.params.get("external_id[cockpit_id]");
        if (orderId != null && !orderId.isEmpty()) {
            user.put("external_id", orderId);
        }
        c.session.user = user;
        c.note = " (user " + user.get("id") + ")";
        return json(new JSONObject().put("authenticated", "1").put("user", new JSONObject()
                .put("id", user.get("id").toString()).put("resource", c.root + "users/" + user.get("id") + ".json")));
    }

    /** The account whose e-mail and password these are, each Base64 of AES with the key and one of the IVs. */
    JSONObject account(String key, String email, String password) {
        for (String iv : ivs) {
            JSONObject user = userWhere("email", decrypt(email, key, iv));
            if (user != null) {
                return user.optString("password").equals(decrypt(password, key, iv)) ? user : null;
            }
        }
        return null;
    }

    Reply register(Call c) throws Exception {
        boolean guest = "1".equals(c.params.get("is_guest"));
        String email = c.params.getOrDefault("email", "");
        String password = c.params.getOrDefault("password", "");
        int id = 1;
        for (JSONObject u : users) {
            id = Math.max(id, u.getInt("id") + 1);
        }
        if (guest && email.isEmpty()) {
            email = "guest-" + id + "@guests.example";
        }
        if (email.isEmpty() || password.isEmpty() || userWhere("email", email) != null) {
            return error(409, "User_RegistrationException", "e-mail missing or taken, or no password");
        }
        JSONObject user = new JSONObject().put("id", id).put("email", email).put("password", password)
                .put("firstname", c.params.getOrDefault("firstname", "")).put("lastname", c.params.getOrDefault("lastname", ""))
                .put("telephone", c.params.getOrDefault("telephone", "")).put("lang", c.params.getOrDefault("lang", "de"))
                .put("is_guest", guest ? "1" : "0").put("poi_community_drawing", new JSONObject().put("enabled", 0));
        if (c.params.containsKey("external_id[cockpit_id]")) {
            user.put("external_id", decode(c.params.get("external_id[cockpit_id]")));
        }
        users.add(user);
        c.note = " (user " + id + ")";
        return json(new JSONObject().put("registered", "1").put("user", new JSONObject().put("id", String.valueOf(id)).put("email", email)));
    }

    /** A guest's login is deleted and what it did goes to the account named (e-mail and password encrypted). */
    Reply mergeGuest(Call c) throws Exception {
        JSONObject guest = c.session.user;
        JSONObject target = account(c.session.apiKey, c.params.get("transfer_to_user[email]"), c.params.get("transfer_to_user[password]"));
        if (!"1".equals(guest.optString("is_guest"))) {
            return error(403, "User_ForbiddenException", "only a guest is merged");
        } else if (target == null) {
            return error(401, "User_UnauthorizedException", "wrong e-mail or password");
        }
        data.transfer(guest.getInt("id"), target.getInt("id"));
        users.remove(guest);
        c.session.user = null;
        return json(new JSONObject().put("deleted", 1));
    }

    /** The price of the asked fuel (petrolsort 1 diesel, 2 E5, 3 E10) at the station, and its date. */
    Reply bestPetrol(Call c) throws Exception {
        JSONObject station = data.station(c.params.get("mdmid"));
        if (station == null) {
            return error(404, "Petrol_StationNotFoundException", "no such station");
        }
        JSONObject prices = station.getJSONObject("petrol");
        String[] fuels = {null, "diesel", "e5", "e10"};
        int sort = Integer.parseInt(c.params.getOrDefault("petrolsort", "0"));
        JSONObject reply = new JSONObject().put("priceDate", "");
        if (sort > 0 && sort < fuels.length && prices.has(fuels[sort])) {
            reply.put("price", prices.getDouble(fuels[sort])).put("priceDate", prices.getString("date"));
        }
        return json(reply);
    }

    /**
     * The offers of the stations asked (mdmid, comma-separated) for the fuel sort: each station with
     * a stored price of that fuel, cheapest first. Without the detour, the cost with the distance is
     * the price itself.
     */
    Reply bestOffers(Call c) throws Exception {
        String[] fuels = {null, "diesel", "e5", "e10"};
        int sort = Integer.parseInt(c.params.getOrDefault("petrolsort", "0"));
        List<JSONObject> offers = new ArrayList<>();
        for (String mdmId : c.params.getOrDefault("mdmid", "").split(",")) {
            JSONObject station = data.station(mdmId);
            if (station != null && sort > 0 && sort < fuels.length && station.getJSONObject("petrol").has(fuels[sort])) {
                JSONObject prices = station.getJSONObject("petrol");
                offers.add(new JSONObject().put("mdm_id", mdmId).put("priceDate", prices.getString("date"))
                        .put("price", prices.getDouble(fuels[sort])).put("costWithDist", prices.getDouble(fuels[sort])));
            }
        }
        offers.sort((a, b) -> Double.compare(a.optDouble("price"), b.optDouble("price")));
        return json(new JSONObject().put("offers", new JSONArray(offers)));
    }

    JSONObject userWhere(String key, String value) {
        for (JSONObject user : users) {
            if (value != null && value.equals(user.optString(key, null))) {
                return user;
            }
        }
        return null;
    }

    String token() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    static String hmac(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** AES/CBC without padding, as the app encrypts; the zero chars it pads with are cut. Null if it fails. */
    static String decrypt(String base64, String key, String iv) {
        if (base64 == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8).replaceAll("\0+$", "");
        } catch (Exception e) {
            return null;
        }
    }

    /** Times as the app writes and reads them, e.g. 2024-05-01T12:00:00+0200. */
    static String iso(long time) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(time));
    }

    static String now() {
        return iso(System.currentTimeMillis());
    }

    /** The list envelope; a date is put in when given. */
    static JSONObject list(String key, JSONArray items, int total, int limit, int offset, String date) throws JSONException {
        JSONObject list = new JSONObject().put("total", total).put("limit", limit).put("offset", offset).put(key, items);
        if (date != null) {
            list.put("current_datetime", date);
        }
        return new JSONObject().put("list", list);
    }

    static Reply json(JSONObject body) {
        return new Reply(200, (body.toString() + "\n").getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static Reply error(int code, String type, String message) {
        try {
            JSONObject body = new JSONObject().put("error", new JSONObject().put("code", code).put("type", type).put("message", message));
            return new Reply(code, (body.toString() + "\n").getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A placeholder icon: one solid circle in the colour of the category or group. */
    static Reply icon(String colour) throws IOException {
        if (colour == null) {
            return error(404, "Icon_NotFoundException", "no such icon");
        }
        BufferedImage image = new BufferedImage(44, 44, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillOval(2, 2, 40, 40);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, png.toByteArray(), "image/png");
    }
}
