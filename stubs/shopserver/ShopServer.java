/*
 * Stands in for the shop's own server, which can't be had: the backend the app reaches through
 * GlobalContext.getRootUrl() (device, account, cart, search, item, checkout, sell and tracking calls),
 * the analytics call v2d, HockeySDK's crash reports, the photo host (GlobalContext.getPhotoUrl() = <root>photos/<key>), the sell
 * video (GlobalContext.getVideoBaseUrl() + quality + ".mp4", a placeholder) and the pages the app opens in a browser.
 * It serves what the app's request classes send and read, keeps sessions (cookie "sid"), users,
 * carts with a hold timer, coupons and orders in memory, and reads its catalogue from catalog.json
 * beside this file. Minimal HTTP/1.1 on a ServerSocket, because the JDK's HttpServer would send the
 * header as "Set-cookie" and the app only takes "Set-Cookie".
 *
 *   ShopServer server = ShopServer.start(0);   // 0 = a free port; getUrl() -> "http://127.0.0.1:<port>/"
 *   java -cp <classpath> shopserver.ShopServer [port]   (default 8080)
 */
package shopserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All request handling runs inside one synchronized block on the server, so the maps, sets and
 * lists below are read and changed by one thread at a time; only socket reading and response
 * writing run in parallel.
 */
public class ShopServer {
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Formats epoch milliseconds as UTC with milliseconds and a literal Z; for example epoch 0
     * becomes "1970-01-01T00:00:00.000Z". It is used for a cart's nowDt and expirationDt.
     */
    static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** Keys of a catalogue item that only the server uses (facets, placeholder photo). */
    static final String[] SERVER_KEYS = {"color", "wash", "photo"};
    /**
     * The filter parameters search reads, and the order in which facetResults lists its facets;
     * color and wash are also stripped from sent items by SERVER_KEYS, so only the server sees
     * them.
     */
    static final String[] FACETS = {"brand", "size", "shoe-size", "color", "wash"};
    /** TwiceVideoPlayerActivity.qualities: each is served video/sell_<quality>.mp4, the placeholder sell.mp4. */
    static final List<String> VIDEO_QUALITIES = Arrays.asList("270", "540", "720", "1080");
    /** The pages the app opens in a browser: path -> title and line. */
    static final Map<String, String[]> PAGES = Map.of(
            "video/sell", new String[]{"How selling works", "Send us your clothes, we photograph and list them, and you are paid when they sell."},
            "terms", new String[]{"Terms of Service", "By using the shop you agree to these terms."},
            "privacy", new String[]{"Privacy Policy", "We keep only what the shop needs to take and send your orders."});

    /**
     * A set of held item ids kept in insertion order, so adding an id twice keeps one copy and
     * responses list items in the order they were added. expiresAt is epoch milliseconds and only
     * matters while items is non-empty.
     */
    static class Cart {
        final LinkedHashSet<String> items = new LinkedHashSet<String>();
        long expiresAt;
        /** Items released when the hold lapsed; non-empty means "expired" until restored. */
        final List<String> lapsed = new ArrayList<String>();
    }

    /**
     * A null password marks an account made through Facebook, which password sign-in skips. orders
     * counts purchases and decides isConversion. The cart belongs to the user, so it outlives
     * sign-out and is found again on the next sign-in.
     */
    static class User {
        String email, password, fbUserID, promoCode;
        int credit, orders;
        boolean promoRedeemed;
        ObjectNode settings;
        final Cart cart = new Cart();
        final Set<String> usedCoupons = new HashSet<String>();
    }

    /**
     * Starts with no user; its own cart is used only while no one is signed in.
     */
    static class Session {
        User user;
        final Cart cart = new Cart();
    }

    /** An error the app shows: non-200 with {"message": ...}. */
    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /**
     * Per-request state: handle may set status, type and newCookie, and serve reads them back when
     * it writes the response.
     */
    static class Request {
        String method, path, dispId, newCookie, type;
        int status = 200;
        Map<String, List<String>> query;
        JsonNode body;
        Session session;
    }

    final ServerSocket socket;
    /**
     * Daemon threads, so open connections don't keep the JVM alive; each accepted socket becomes
     * one task.
     */
    final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "shopserver"); t.setDaemon(true); return t; });
    final Thread acceptor;
    final JsonNode catalog;
    /**
     * Built once from the catalogue and then changed in place: a purchase sets listingStatus here,
     * so later item lookups return the sold status.
     */
    final Map<String, ObjectNode> items = new LinkedHashMap<String, ObjectNode>(); // id -> item as sent
    final Map<String, JsonNode> itemData = new LinkedHashMap<String, JsonNode>();  // id -> catalogue entry, in "most-popular" order
    final Map<String, JsonNode> brands = new LinkedHashMap<String, JsonNode>();
    /**
     * Keyed by the upper-cased code, so every lookup upper-cases the code the app sent.
     */
    final Map<String, JsonNode> coupons = new HashMap<String, JsonNode>();
    /**
     * Photo name to JPEG bytes, plus the shared brand logo under "logo".
     */
    final Map<String, byte[]> photos = new HashMap<String, byte[]>();
    final List<User> users = new ArrayList<User>();
    /**
     * Sessions are only ever added, never removed, so a cookie stays valid for as long as the
     * server runs.
     */
    final Map<String, Session> sessions = new HashMap<String, Session>();
    /**
     * Which cart holds each item; an id should be here exactly while it sits in that cart's items,
     * and every add, remove, lapse, merge and sale updates both together.
     */
    final Map<String, Cart> holds = new HashMap<String, Cart>();
    final Set<String> sold = new HashSet<String>();
    final Set<String> redeemedGifts = new HashSet<String>();
    /**
     * Device ids that have already been given the install promo; this set stops a second account
     * on the same device from getting it again.
     */
    final Set<String> promoDevices = new HashSet<String>();
    final Map<String, JsonNode> devices = new HashMap<String, JsonNode>();
    final List<JsonNode> orders = new ArrayList<JsonNode>(), sellOrders = new ArrayList<JsonNode>(), feedback = new ArrayList<JsonNode>(),
            events = new ArrayList<JsonNode>(), resetRequests = new ArrayList<JsonNode>(), deviceHits = new ArrayList<JsonNode>(),
            crashes = new ArrayList<JsonNode>();
    final long holdMs;

    /**
     * Binds the socket and starts accepting before it returns; port 0 lets the system pick a free
     * port, which getPort reports.
     */
    public static ShopServer start(int port) throws IOException {
        return new ShopServer(port);
    }

    public static void main(String[] args) throws Exception {
        ShopServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shop server listening on " + server.getUrl());
        // All server threads are daemons, so joining the acceptor is what keeps the process
        // running.
        server.acceptor.join();
    }

    ShopServer(int port) throws IOException {
        // The catalogue must be read first: holdMs, brands, coupons, items and users are all built
        // from it, and items look up their brand, so brands are filled before items.
        catalog = JSON.readTree(read("catalog.json"));
        holdMs = catalog.path("holdSeconds").asLong(900) * 1000L;
        for (JsonNode b : catalog.get("brands")) brands.put(b.get("canName").asText(), b);
        for (JsonNode c : catalog.get("coupons")) coupons.put(c.get("code").asText().toUpperCase(Locale.ROOT), c);
        for (JsonNode i : catalog.get("items")) {
            ObjectNode item = ((ObjectNode) i).deepCopy();
            // Drops the server-only keys from the copy the app receives; itemData keeps the full
            // entry for facets and photos.
            item.remove(Arrays.asList(SERVER_KEYS));
            JsonNode brand = brands.get(i.get("brand").asText());
            // Replaces the brand's name string with an object holding the display name, canonical
            // name and a logo path that the logos/ route serves.
            item.putObject("brand").put("dispName", brand.get("dispName").asText()).put("canName", brand.get("canName").asText())
                    .put("logoURL", "logos/" + brand.get("canName").asText() + ".jpg");
            items.put(i.get("id").asText(), item);
            itemData.put(i.get("id").asText(), i);
            // Collects each distinct photo name first, so below each photo file is read once
            // however many items share it.
            photos.put(i.get("photo").asText(), null);
        }
        for (String colour : new ArrayList<String>(photos.keySet())) photos.put(colour, read("photo-" + colour + ".jpg"));
        photos.put("logo", read("logo.jpg"));
        for (JsonNode u : catalog.get("users")) {
            User user = newUser(u.get("email").asText(), u.get("password").asText());
            // A missing creditBalance gives 0.
            user.credit = u.path("creditBalance").asInt();
            if (u.has("checkoutSettings")) user.settings = (ObjectNode) u.get("checkoutSettings").deepCopy();
        }
        // Listens on the loopback address only, with a backlog of 50 pending connections.
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    // Once stop() closes the socket, accept throws and the loop condition then
                    // ends the thread.
                    final Socket s = socket.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "shopserver-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() { return socket.getLocalPort(); }

    public String getUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    /**
     * Closing the socket ends the acceptor loop; shutdownNow interrupts the worker threads that
     * are still serving.
     */
    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        pool.shutdownNow();
    }

    /** The data files: from the classpath beside this class, else from stubs/shopserver/. */
    static byte[] read(String name) throws IOException {
        // A relative resource name resolves inside this class's package, so catalog.json is looked
        // up as shopserver/catalog.json on the classpath; the fallback directory can be changed
        // with the system property shopserver.dir.
        InputStream in = ShopServer.class.getResourceAsStream(name);
        if (in != null) try (InputStream i = in) { return i.readAllBytes(); }
        return Files.readAllBytes(Paths.get(System.getProperty("shopserver.dir", "stubs/shopserver"), name));
    }

    // ---------------------------------------------------------------- HTTP

    void serve(Socket s) {
        try (Socket sock = s) {
            // A client that stalls for 30 seconds makes a read throw, and the connection is then
            // closed without a reply.
            sock.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            String line = readLine(in);
            // An empty connection gets no response at all.
            if (line == null || line.isEmpty()) return;
            String[] requestLine = line.split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            // Header names are lower-cased so lookups ignore case; if a header repeats, the last
            // value wins.
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            // A client that sends Expect: 100-continue waits for this interim reply before sending
            // its body, so reading the body below would otherwise stall until the timeout.
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            // Reads exactly Content-Length bytes, or fewer if the stream ends first; with no
            // Content-Length the body is empty.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));

            Request r = new Request();
            r.method = requestLine[0];
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            int q = target.indexOf('?');
            // Leading slashes are stripped, so "/ajax/shop/item?id=5" gives the path
            // "ajax/shop/item" that the cases in handle compare against.
            r.path = (q < 0 ? target : target.substring(0, q)).replaceFirst("^/+", "");
            r.query = parseQuery(q < 0 ? "" : target.substring(q + 1));
            r.dispId = headers.get("dispid");
            int status = 200;
            String type = "application/json; charset=utf-8";
            byte[] bytes;
            try {
                // An empty body becomes {} so handlers can read fields without null checks. A form
                // body becomes an object of string arrays, so "a=1&a=2" gives {"a":["1","2"]}.
                // Malformed JSON throws a Jackson exception, which is an IOException and so is
                // answered with 400.
                r.body = body.length == 0 ? JSON.createObjectNode() : headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")
                        ? JSON.valueToTree(parseQuery(new String(body, StandardCharsets.UTF_8))) : JSON.readTree(body);
                Object result;
                // Only handle runs under the lock; parsing and writing happen outside it.
                synchronized (this) {
                    result = handle(r, cookie(headers.get("cookie"), "sid"));
                }
                status = r.status;
                if (result instanceof byte[]) {
                    // A byte-array result is sent raw; handlers set r.type for video and HTML, and
                    // photos and logos fall back to image/jpeg.
                    type = r.type != null ? r.type : "image/jpeg";
                    bytes = (byte[]) result;
                } else {
                    // Every other result is serialized as JSON, so a NullNode is sent as the body
                    // "null".
                    bytes = JSON.writeValueAsBytes(result);
                }
            } catch (Fail f) {
                status = f.status;
                bytes = JSON.writeValueAsBytes(JSON.createObjectNode().put("message", f.getMessage()));
            } catch (Exception e) {
                status = e instanceof IOException ? 400 : 500;
                bytes = JSON.writeValueAsBytes(JSON.createObjectNode().put("message", "The shop server could not handle that request: " + e));
            }
            // Only 200, 201, 400 and 404 get their own reason phrase; any other status is labelled
            // Internal Server Error.
            String reason = status == 200 ? "OK" : status == 201 ? "Created" : status == 400 ? "Bad Request" : status == 404 ? "Not Found" : "Internal Server Error";
            StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\n")
                    .append("Content-Type: ").append(type).append("\r\n")
                    .append("Content-Length: ").append(bytes.length).append("\r\n")
                    .append("Connection: close\r\n");
            // The cookie is sent only when handle created a new session; Max-Age keeps it for one
            // year.
            if (r.newCookie != null) head.append("Set-Cookie: sid=").append(r.newCookie).append("; Path=/; Max-Age=31536000\r\n");
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    /**
     * Reads byte by byte up to LF and drops one trailing CR. It returns null only at end of stream
     * with nothing read, so a final line without LF is still returned.
     */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') line.write(c);
        if (c == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.ISO_8859_1).replaceFirst("\r$", "");
    }

    /**
     * A trailing "[]" is stripped from keys, so "brand[]=a&brand[]=b" and "brand=a&brand=b" both
     * give brand -> [a, b]. A key without "=" gets "", empty pairs are skipped, and URLDecoder
     * turns "+" into a space.
     */
    static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key.replaceFirst("\\[\\]$", ""), k -> new ArrayList<String>()).add(value);
        }
        return params;
    }

    static String cookie(String header, String name) {
        // Takes the first cookie with this name; the value keeps any further "=" because the split
        // stops at two parts.
        if (header != null) for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    static String param(Request r, String key) {
        List<String> values = r.query.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** All values of a parameter, whether sent as repeated keys or comma-joined. */
    static Set<String> values(Request r, String key) {
        Set<String> out = new LinkedHashSet<String>();
        for (String v : r.query.getOrDefault(key, new ArrayList<String>()))
            for (String part : v.split(",")) if (!part.trim().isEmpty()) out.add(part.trim());
        return out;
    }

    static String text(JsonNode node, String key) {
        JsonNode v = node == null ? null : node.get(key);
        // A missing field or a JSON null gives null; any other node gives asText, so a number
        // comes back as its digits.
        return v == null || v.isNull() ? null : v.asText();
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    static int toInt(String s, int fallback) {
        try {
            // A null argument throws inside the try as well, so null, blank and non-numeric input
            // all return the fallback.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    static ObjectNode obj() { return JSON.createObjectNode(); }

    // ---------------------------------------------------------------- endpoints

    Object handle(Request r, String sid) throws Exception {
        String p = r.path;
        // Static content, analytics and crash reports are answered before any session lookup, so
        // these requests never create a session or send a cookie.
        if (p.startsWith("photos/")) return photo(p.substring("photos/".length()));
        // Every known brand's "logos/<canName>.jpg" returns the same logo bytes; any other logos/
        // path falls through and ends in the 404 at the bottom.
        if (p.startsWith("logos/") && brands.containsKey(p.substring(6).replaceFirst("\\.jpg$", ""))) return photos.get("logo");
        // "video/sell_" is 11 characters, so "video/sell_720.mp4" yields "720"; every listed
        // quality returns the same sell.mp4 bytes.
        if (p.matches("video/sell_\\d+\\.mp4") && VIDEO_QUALITIES.contains(p.substring(11, p.length() - 4))) {
            r.type = "video/mp4";
            return read("sell.mp4");
        }
        if (PAGES.containsKey(p)) {
            String[] page = PAGES.get(p);
            r.type = "text/html; charset=utf-8";
            return ("<!DOCTYPE html>\n<html><head><title>" + page[0] + "</title></head>\n<body><h1>" + page[0] + "</h1>\n<p>" + page[1]
                    + "</p></body></html>\n").getBytes(StandardCharsets.UTF_8);
        }
        if (p.equals("v2d") || p.endsWith("/v2d")) {
            // Analytics: answered without a session, so no Set-Cookie overwrites the app's session cookie.
            deviceHits.add(JSON.valueToTree(r.query));
            return obj();
        }
        if (r.method.equals("POST") && p.matches("api/2/apps/\\w+/crashes/")) {
            // Crash reports, as HockeySDK sends them (form fields raw, userID, contact, description, sdk, sdk_version); 201 = received.
            crashes.add(r.body);
            r.status = 201;
            return obj();
        }
        // A missing cookie or an unknown sid creates a fresh session, whose id handle returns as
        // newCookie.
        r.session = sid == null ? null : sessions.get(sid);
        if (r.session == null) {
            r.newCookie = UUID.randomUUID().toString().replace("-", "");
            r.session = new Session();
            sessions.put(r.newCookie, r.session);
        }
        User user = r.session.user;
        JsonNode b = r.body;
        switch (r.method + " " + p) {
            case "POST mobile/device":
                if (r.dispId != null) devices.put(r.dispId, b);
                // The promo is offered unless this device id has already redeemed it; a request
                // without a dispid header is always offered it.
                return obj().put("shouldShowInstallationPromo", !promoDevices.contains(r.dispId));
            case "GET mobile/heartbeat":
                return obj();
            case "GET mobile/android/current-user":
                // Signed out, the body is JSON null.
                if (user == null) return NullNode.getInstance();
                ObjectNode current = obj().put("email", user.email).put("creditBalance", user.credit);
                if (user.promoCode != null) current.put("installationPromoCouponCode", user.promoCode);
                return current;
            case "GET ajax/user/checkout-settings":
                return user == null || user.settings == null ? obj() : user.settings.deepCopy();
            case "POST mobile/ensure-correct-cart":
                ensureCorrectCart(r.session);
                return obj();
            case "GET ajax/shopping-cart":
                // cart(r) applies the hold timer first, so an overdue cart is reported as expired.
                return cartResponse(cart(r));
            case "POST ajax/shopping-cart":
                // The id to add comes from the JSON body, while the id to remove comes from the
                // query string.
                addToCart(cart(r), text(b, "id"));
                return obj();
            case "DELETE ajax/shopping-cart":
                removeFromCart(cart(r), param(r, "id"));
                return obj();
            case "POST ajax/shopping-cart/extend":
                return extend(cart(r));
            case "POST ajax/shopping-cart/restore":
                return restore(cart(r));
            case "POST ajax/shopping-cart/set-cart-expiration": {
                Cart cart = cart(r);
                // Sets the expiry to now plus the given seconds, then runs lapse at once, so
                // "seconds": 0 expires a non-empty cart immediately. An empty cart is left
                // unchanged.
                if (!cart.items.isEmpty()) cart.expiresAt = System.currentTimeMillis() + b.path("seconds").asLong() * 1000L;
                lapse(cart);
                return obj();
            }
            case "GET mobile/android/search_v2":
                return search(r);
            case "GET ajax/shop/item": {
                // The id is trimmed; a blank id becomes "", which matches no item and so gives
                // 404.
                ObjectNode item = items.get(blank(param(r, "id")) ? "" : param(r, "id").trim());
                if (item == null) throw new Fail(404, "Sorry, we couldn't find that item.");
                return item;
            }
            case "GET mobile/brands-list": {
                ArrayNode list = JSON.createArrayNode();
                for (JsonNode brand : brands.values())
                    list.addObject().put("dispName", brand.get("dispName").asText()).put("canName", brand.get("canName").asText())
                            .put("isAccepted", brand.path("isAccepted").asBoolean());
                return list;
            }
            case "GET ajax/sell/brand-category-offers": {
                ObjectNode offers = obj();
                offers.set("categories", catalog.get("categories"));
                ObjectNode byBrand = offers.putObject("brands");
                // Only brands with a non-empty offers array are listed under brands.
                for (JsonNode brand : brands.values())
                    if (brand.path("offers").size() > 0)
                        byBrand.putObject(brand.get("canName").asText()).put("dispName", brand.get("dispName").asText()).set("categories", brand.get("offers"));
                return offers;
            }
            case "POST ajax/sell/sell-order":
                if (blank(text(b, "email")) || blank(text(b, "shippingStreet")) || blank(text(b, "shippingZip")))
                    throw new Fail(400, "Please enter your e-mail and shipping address.");
                sellOrders.add(b);
                return obj();
            case "POST ajax/user/sign-in":
                return signIn(r, false);
            case "POST mobile/installation-promo/sign-in":
                return signIn(r, true);
            case "POST ajax/user/create":
                return createAccount(r, false);
            case "POST mobile/installation-promo/create-account":
                return createAccount(r, true);
            case "POST ajax/user/merge-accounts":
                return mergeAccounts(r, false);
            case "POST mobile/installation-promo/merge-accounts":
                return mergeAccounts(r, true);
            case "POST ajax/user/sign-out":
                // Only detaches the user: the user's cart stays with the account, and the
                // session's own anonymous cart is used again.
                r.session.user = null;
                return obj();
            case "POST ajax/user/reset-password-request":
                if (blank(text(b, "email")) || !text(b, "email").contains("@")) throw new Fail(400, "Please enter your e-mail address.");
                resetRequests.add(b);
                return obj();
            case "POST ajax/checkout/bonus-code":
                return bonusCode(r, text(b, "bonus_code"));
            case "POST ajax/checkout/purchase-order":
                return purchase(r);
            case "POST mobile/feedback":
                feedback.add(b);
                return obj();
            case "POST mobile/ax/event":
                events.add(b);
                return obj();
            default:
                throw new Fail(404, "Not found: " + r.method + " /" + p);
        }
    }

    Object photo(String key) {
        // The key must end in ".jpg" and start with an item's photoSetID followed by "-"; the
        // first such item in catalogue order wins, and its shared photo is returned whatever the
        // rest of the key says.
        if (key.endsWith(".jpg"))
            for (JsonNode item : itemData.values())
                if (key.startsWith(item.get("photoSetID").asText() + "-")) return photos.get(item.get("photo").asText());
        throw new Fail(404, "No such photo: " + key);
    }

    // ---------------------------------------------------------------- accounts

    User newUser(String email, String password) {
        // The e-mail is trimmed but not checked for duplicates; callers do that before creating a
        // user.
        User user = new User();
        user.email = email.trim();
        user.password = password;
        users.add(user);
        return user;
    }

    /** The password account with this e-mail (case-insensitive), or null. */
    User passwordUser(String email) {
        // Accounts with a null password are skipped, and a null e-mail finds no one.
        for (User u : users) if (u.password != null && email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User facebookUser(String fbUserID) {
        for (User u : users) if (fbUserID != null && fbUserID.equals(u.fbUserID)) return u;
        return null;
    }

    User checkPassword(JsonNode b) {
        User user = passwordUser(text(b, "email"));
        // An unknown e-mail and a wrong password give the same message. passwordUser only returns
        // users that have a password, so equals here is never called on null.
        if (user == null || !user.password.equals(text(b, "password"))) throw new Fail(400, "The e-mail or password you entered is incorrect.");
        return user;
    }

    static String facebookId(JsonNode fb) {
        if (blank(text(fb, "userID"))) throw new Fail(400, "Facebook didn't tell us who you are - please try again.");
        return text(fb, "userID");
    }

    ObjectNode signIn(Request r, boolean promo) {
        JsonNode fb = r.body.get("facebook_auth_response");
        User user;
        if (fb != null && fb.isObject()) {
            // A known Facebook id signs in. Otherwise a password account with the same e-mail gets
            // the merge prompt without signing in, and if there is none a new Facebook-only
            // account is created and signed in.
            user = facebookUser(facebookId(fb));
            if (user == null) {
                // A password account with the same e-mail: the app offers to merge or create.
                if (passwordUser(text(fb, "email")) != null) return obj().put("showMergeAccountPopup", true);
                user = newUser(blank(text(fb, "email")) ? "" : text(fb, "email"), null);
                user.fbUserID = text(fb, "userID");
            }
        } else {
            user = checkPassword(r.body);
        }
        return signedIn(r, user, promo, obj());
    }

    ObjectNode createAccount(Request r, boolean promo) {
        JsonNode fb = r.body.get("facebook_auth_response");
        User user;
        if (fb != null && fb.isObject()) {
            if (facebookUser(facebookId(fb)) != null) throw new Fail(400, "There is already an account for this Facebook user - please sign in.");
            user = newUser(blank(text(fb, "email")) ? "" : text(fb, "email"), null);
            user.fbUserID = text(fb, "userID");
        } else {
            String email = text(r.body, "email");
            if (blank(email) || !email.contains("@")) throw new Fail(400, "Please enter a valid e-mail address.");
            if (blank(text(r.body, "password"))) throw new Fail(400, "Please choose a password.");
            // E-mails are compared case-insensitively, and the first match decides. A
            // Facebook-only match creates nothing and signs no one in.
            for (User u : users) if (u.email.equalsIgnoreCase(email.trim())) {
                // The e-mail of a Facebook-only account: the password is added once the owner follows the link e-mailed to it.
                if (u.password == null) return obj().put("needsVerification", true);
                throw new Fail(400, "An account with that e-mail already exists.");
            }
            user = newUser(email, text(r.body, "password"));
        }
        return signedIn(r, user, promo, obj().put("needsVerification", false));
    }

    ObjectNode mergeAccounts(Request r, boolean promo) {
        // Needs both a Facebook id and a correct password; the id is then attached to the password
        // account, replacing any id it had.
        String fbUserID = facebookId(r.body.path("facebook_auth_response"));
        User user = checkPassword(r.body);
        user.fbUserID = fbUserID;
        return signedIn(r, user, promo, obj());
    }

    /** Signs the session in; the install-promo calls also grant the promo coupon once per user and device. */
    ObjectNode signedIn(Request r, User user, boolean promo, ObjectNode response) {
        r.session.user = user;
        if (promo) {
            // The promo counts as already redeemed if this user has ever redeemed it or this
            // device has, so a second account on the same device gets alreadyRedeemed true and no
            // code.
            boolean already = user.promoRedeemed || (r.dispId != null && promoDevices.contains(r.dispId));
            if (!already) {
                user.promoRedeemed = true;
                user.promoCode = catalog.get("installPromoCode").asText();
                if (r.dispId != null) promoDevices.add(r.dispId);
            }
            response.put("alreadyRedeemed", already);
        }
        return response;
    }

    // ---------------------------------------------------------------- carts

    Cart cart(Request r) {
        // Signed in, the user's cart is used, otherwise the session's; lapse runs first, so every
        // caller sees the current hold state.
        Cart cart = r.session.user != null ? r.session.user.cart : r.session.cart;
        lapse(cart);
        return cart;
    }

    /** Releases the held items once the hold timer has run out; the cart reads "expired" until restored. */
    void lapse(Cart cart) {
        // With holdMs 900000, an item added at time t makes expiresAt t+900000; the first cart
        // read at or after that moves the items to lapsed and frees their holds. An empty cart
        // never lapses, and lapsed is replaced, not appended to.
        if (!cart.items.isEmpty() && System.currentTimeMillis() >= cart.expiresAt) {
            cart.lapsed.clear();
            cart.lapsed.addAll(cart.items);
            for (String id : cart.items) holds.remove(id);
            cart.items.clear();
        }
    }

    boolean available(String id, Cart cart) {
        Cart holder = holds.get(id);
        // Holds expire lazily: another cart's overdue hold is released here before the check, so
        // the item becomes available again without that cart being read.
        if (holder != null && holder != cart) lapse(holder);
        holder = holds.get(id);
        // False for an unknown id, a sold item, or one held by another cart whose hold is still
        // running; an item already in this cart counts as available.
        return items.containsKey(id) && !sold.contains(id) && (holder == null || holder == cart);
    }

    void hold(Cart cart, String id) {
        // The timer starts only when the first item goes in: first item at t=0 gives expiry at 900
        // s, and a second item added at 600 s leaves it at 900 s.
        if (cart.items.isEmpty()) cart.expiresAt = System.currentTimeMillis() + holdMs;
        cart.items.add(id);
        holds.put(id, cart);
    }

    ObjectNode cartResponse(Cart cart) {
        ObjectNode response = obj();
        response.putArray("unavailableItems");
        long now = System.currentTimeMillis();
        // Runs before the status is chosen, so a cart whose lapsed items were all taken elsewhere
        // reports no cart at all. available may itself lapse other carts.
        cart.lapsed.removeIf(id -> !available(id, cart));
        if (!cart.items.isEmpty() || !cart.lapsed.isEmpty()) {
            // status is "expired" when nothing is held but something could be restored; an expired
            // cart's expirationDt is the past expiry and its items list is empty.
            ObjectNode c = response.putObject("cart").put("status", cart.items.isEmpty() ? "expired" : "active")
                    .put("nowDt", TIMESTAMP.format(Instant.ofEpochMilli(now))).put("expirationDt", TIMESTAMP.format(Instant.ofEpochMilli(cart.expiresAt)));
            ArrayNode list = c.putArray("items");
            for (String id : cart.items) list.add(items.get(id));
        }
        return response;
    }

    void addToCart(Cart cart, String id) {
        if (id == null || !items.containsKey(id)) throw new Fail(404, "Sorry, we couldn't find that item.");
        // The checks run in order, so an unknown id gets 404, while a sold item or one in another
        // cart gets 400 with its own message.
        if (sold.contains(id)) throw new Fail(400, "Sorry, that item has already been sold.");
        if (!available(id, cart)) throw new Fail(400, "Sorry, that item is in someone else's cart right now.");
        // Adding to an expired cart starts a new one.
        cart.lapsed.clear();
        hold(cart, id);
    }

    void removeFromCart(Cart cart, String id) {
        // Releases the hold only if the item was in this cart. Removing the last item leaves a
        // stale expiresAt, which is unused until hold sets a new one.
        if (id != null && cart.items.remove(id)) holds.remove(id);
    }

    ObjectNode extend(Cart cart) {
        if (cart.items.isEmpty()) throw new Fail(400, cart.lapsed.isEmpty() ? "Your cart is empty." : "Your cart has already expired.");
        // Resets the hold to the full holdMs from now rather than adding to the time left.
        cart.expiresAt = System.currentTimeMillis() + holdMs;
        return obj();
    }

    ObjectNode restore(Cart cart) {
        ObjectNode response = obj();
        ArrayNode restored = response.putArray("restoredItems"), unavailable = response.putArray("unavailableItems");
        for (String id : cart.lapsed) {
            // Each lapsed item is checked again. The first one restored goes into an empty cart,
            // so hold starts a fresh timer; for example lapsed [a, b] with b since sold gives
            // restored [a] and unavailable [b].
            if (available(id, cart)) {
                hold(cart, id);
                restored.add(items.get(id));
            } else {
                unavailable.add(items.get(id));
            }
        }
        // Cleared either way, so a restore can be done only once per lapse.
        cart.lapsed.clear();
        return response;
    }

    /** On sign-in the anonymous session cart is merged into the user's cart; signed out, the session's own cart is used. */
    void ensureCorrectCart(Session session) {
        if (session.user == null) return;
        Cart from = session.cart, to = session.user.cart;
        // Both carts are lapsed first, so only items still held move across.
        lapse(from);
        lapse(to);
        if (from.items.isEmpty()) return;
        // An empty user cart takes the session cart's expiry, otherwise the later of the two; for
        // example user 10:05 and session 10:10 give 10:10.
        to.expiresAt = to.items.isEmpty() ? from.expiresAt : Math.max(to.expiresAt, from.expiresAt);
        to.lapsed.clear();
        for (String id : from.items) {
            to.items.add(id);
            // Each moved item's hold is pointed at the user's cart, so holds and items stay in
            // step.
            holds.put(id, to);
        }
        from.items.clear();
        from.lapsed.clear();
    }

    // ---------------------------------------------------------------- search

    String facetValue(JsonNode item, String facet) {
        // Size facets split by category: a shoe gives a value only for shoe-size and any other
        // item only for size. brand gives the item's canonical brand name, and other facets read
        // the catalogue field, or null when it is absent.
        boolean shoe = "shoes".equals(item.get("category").asText());
        switch (facet) {
            case "brand": return item.get("brand").asText();
            case "size": return shoe ? null : item.get("size").get("canName").asText();
            case "shoe-size": return shoe ? item.get("size").get("canName").asText() : null;
            default: return text(item, facet);
        }
    }

    /** Whether an item passes the filters; the facet named by skip (and, for sizes, both size facets) is left out. */
    boolean matches(JsonNode item, Map<String, Set<String>> filters, String skip) {
        for (String facet : new String[]{"brand", "color", "wash"})
            if (!facet.equals(skip) && !filters.get(facet).isEmpty() && !filters.get(facet).contains(facetValue(item, facet))) return false;
        if ("size".equals(skip) || "shoe-size".equals(skip) || (filters.get("size").isEmpty() && filters.get("shoe-size").isEmpty())) return true;
        String size = item.get("size").get("canName").asText();
        // Once any size is selected, a shoe must match shoe-size and any other item must match
        // size, so picking only a clothing size hides every shoe. Skipping either size facet
        // ignores both.
        return "shoes".equals(item.get("category").asText()) ? filters.get("shoe-size").contains(size) : filters.get("size").contains(size);
    }

    ObjectNode search(Request r) throws Exception {
        String category = blank(param(r, "category")) ? "all" : param(r, "category");
        String sort = blank(param(r, "sort")) ? "most-popular" : param(r, "sort");
        // Non-numeric or missing values fall back to 20 per page and page 1, and anything below 1
        // is raised to 1.
        int perPage = Math.max(1, toInt(param(r, "num-per-page"), 20)), page = Math.max(1, toInt(param(r, "page"), 1));
        Map<String, Set<String>> filters = new HashMap<String, Set<String>>();
        for (String facet : FACETS) filters.put(facet, values(r, facet));
        // clothing-size values join the size filter.
        filters.get("size").addAll(values(r, "clothing-size"));

        List<JsonNode> inCategory = new ArrayList<JsonNode>(), hits = new ArrayList<JsonNode>();
        for (JsonNode item : itemData.values())
            if (!sold.contains(item.get("id").asText()) && ("all".equals(category) || category.equals(item.get("category").asText()))) {
                inCategory.add(item);
                if (matches(item, filters, null)) hits.add(item);
            }
        // List.sort is stable, so equal prices keep catalogue order; any other sort value keeps
        // the "most-popular" catalogue order.
        if (sort.equals("lowest-price")) hits.sort(Comparator.comparingInt((JsonNode i) -> i.get("price").asInt()));
        if (sort.equals("highest-price")) hits.sort(Comparator.comparingInt((JsonNode i) -> -i.get("price").asInt()));

        ObjectNode response = obj();
        // At least one page even with no hits; 45 hits at 20 per page give 3 pages, page 3 shows
        // hits 40 to 44, and a page past the end gives an empty list through the min clamps.
        int totalPages = Math.max(1, (hits.size() + perPage - 1) / perPage);
        response.putObject("pagination").put("page", page).put("totalPages", totalPages);
        ArrayNode summary = response.putArray("itemsQuickSummary");
        for (JsonNode item : hits.subList(Math.min(hits.size(), (page - 1) * perPage), Math.min(hits.size(), page * perPage))) {
            ObjectNode sent = items.get(item.get("id").asText());
            summary.add(sent);
            // Each item on the page is also put under its own id as a JSON string, next to its
            // object form in itemsQuickSummary.
            response.put(sent.get("id").asText(), JSON.writeValueAsString(sent));
        }
        response.put("sort", sort);

        // Facets as the filter pages read them, for the facets this category's request can carry.
        ArrayNode facets = JSON.createArrayNode();
        for (String facet : FACETS) {
            boolean shoes = category.equals("shoes"), all = category.equals("all");
            // Which facets each category gets: jeans get brand, size and wash; shoes get brand,
            // shoe-size and color; "all" gets brand, size and shoe-size; other categories get
            // brand, size and color.
            if ((facet.equals("size") && shoes) || (facet.equals("shoe-size") && !shoes && !all)
                    || (facet.equals("color") && (all || category.equals("jeans"))) || (facet.equals("wash") && !category.equals("jeans"))) continue;
            ArrayNode values = facets.addObject().put("name", facet).putArray("values");
            Set<String> seen = new HashSet<String>();
            for (JsonNode item : inCategory) {
                String value = facetValue(item, facet);
                if (value == null || !seen.add(value)) continue;
                boolean isAvailable = false;
                // A value is available if some item with that value passes every other filter; the
                // facet's own filter is skipped, so choosing one brand still shows the other
                // brands as available.
                for (JsonNode other : inCategory) isAvailable |= value.equals(facetValue(other, facet)) && matches(other, filters, facet);
                // A size uses the bucketName and a shoe size the dispName of the first item that
                // has that value; color and wash use facetNames and fall back to the value itself.
                String dispName = facet.equals("brand") ? brands.get(value).get("dispName").asText()
                        : facet.equals("size") ? item.get("size").get("bucketName").asText()
                        : facet.equals("shoe-size") ? item.get("size").get("dispName").asText()
                        : catalog.path("facetNames").path(value).asText(value);
                values.addObject().put("canName", value).put("dispName", dispName).put("isAvailable", isAvailable)
                        .put("isSelected", filters.get(facet).contains(value));
            }
        }
        response.put("facetResults", JSON.writeValueAsString(facets));
        return response;
    }

    // ---------------------------------------------------------------- checkout

    /** The coupon for a code, null for codes that are not coupons (gift certificates, the e-mail, blank). */
    JsonNode coupon(String code, User user) {
        if (blank(code)) return null;
        JsonNode coupon = coupons.get(code.trim().toUpperCase(Locale.ROOT));
        if (coupon == null) {
            // An unknown code is rejected with 400, while a blank code simply means no coupon.
            throw new Fail(400, "The code " + code.trim() + " is not valid.");
        }
        if (!"coupon".equals(coupon.get("type").asText())) return null;
        // Only signed-in users are tracked, so a signed-out buyer can use the same coupon again.
        if (user != null && user.usedCoupons.contains(coupon.get("code").asText())) throw new Fail(400, "You have already used the coupon " + coupon.get("code").asText() + ".");
        return coupon;
    }

    static int discountedTotal(JsonNode coupon, int subtotal) {
        if (coupon == null) return subtotal;
        // percentOff wins when both are present and is rounded: 15% of 2999 is 449.85, so 450 off.
        // The total never goes below 0.
        int off = coupon.has("percentOff") ? (int) Math.round(subtotal * coupon.get("percentOff").asInt() / 100.0) : coupon.path("amountOff").asInt();
        return Math.max(0, subtotal - off);
    }

    int subtotal(Cart cart) {
        int subtotal = 0;
        // Only held items count; lapsed items add nothing.
        for (String id : cart.items) subtotal += items.get(id).get("price").asInt();
        return subtotal;
    }

    ObjectNode bonusCode(Request r, String code) {
        User user = r.session.user;
        if (blank(code)) throw new Fail(400, "Please enter a code.");
        JsonNode entry = coupons.get(code.trim().toUpperCase(Locale.ROOT));
        if (entry != null && "giftCertificate".equals(entry.get("type").asText())) {
            if (user == null) throw new Fail(400, "Please sign in to redeem a gift certificate.");
            // A gift certificate can be redeemed once across all users, and its amount is added to
            // the signed-in user's credit.
            if (!redeemedGifts.add(entry.get("code").asText())) throw new Fail(400, "This gift certificate has already been redeemed.");
            user.credit += entry.get("amount").asInt();
            return obj().put("bonusCodeType", "giftCertificate").put("amount", entry.get("amount").asInt());
        }
        JsonNode coupon = coupon(code, user);
        if (coupon == null) return obj().put("bonusCodeType", "none");
        // Previewing a coupon doesn't mark it used; only purchase does. On an empty cart the
        // discounted total is 0 and no items are listed.
        Cart cart = cart(r);
        ObjectNode response = obj().put("bonusCodeType", "coupon").put("isFreeShipping", coupon.path("isFreeShipping").asBoolean())
                .put("isFinalSale", coupon.path("isFinalSale").asBoolean()).put("discountedTotal", discountedTotal(coupon, subtotal(cart)));
        response.putArray("appliedCoupons").addObject().put("dispID", coupon.get("code").asText()).put("description", coupon.get("description").asText());
        ArrayNode discounted = response.putArray("discountedItems");
        for (String id : cart.items) discounted.addObject().put("id", id);
        return response;
    }

    /** An address as sent, without flexjson's "class" key and nulls. */
    static ObjectNode address(JsonNode sent) {
        ObjectNode out = obj();
        for (Iterator<Map.Entry<String, JsonNode>> it = sent.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!e.getKey().equals("class") && !e.getValue().isNull()) out.set(e.getKey(), e.getValue());
        }
        return out;
    }

    ObjectNode purchase(Request r) {
        JsonNode b = r.body;
        User user = r.session.user;
        Cart cart = cart(r);
        // The checks run in order: cart, shipping zip, e-mail (falling back to the signed-in
        // user's), payment method, then coupon validity.
        if (cart.items.isEmpty()) throw new Fail(400, cart.lapsed.isEmpty() ? "Your cart is empty." : "Your cart has expired.");
        JsonNode shipping = b.path("shipping_address");
        if (!shipping.isObject() || blank(text(shipping, "zip"))) throw new Fail(400, "Please enter a shipping address.");
        String email = blank(text(b, "email")) ? (user == null ? null : user.email) : text(b, "email");
        if (blank(email)) throw new Fail(400, "Please enter your e-mail address.");
        String cardToken = text(b, "card_token");
        boolean payPal = b.hasNonNull("pay_pal_mobile_confirmation");
        // Paid by a card's token, by PayPal, or with an empty token by the signed-in user's saved default card.
        boolean savedCard = "".equals(cardToken) && user != null && user.settings != null
                && user.settings.path("billingAddress").path("isDefaultCard").asBoolean();
        // Past this check, a non-PayPal order always has a non-null cardToken, which the
        // billing-address step relies on.
        if (blank(cardToken) && !savedCard && !payPal) throw new Fail(400, "Please choose a payment method.");
        JsonNode coupon = coupon(text(b, "coupon_code"), user);

        // The client's arithmetic (OrderSummary): coupon, shipping, tax on the discounted subtotal, store credit last.
        int subtotal = subtotal(cart), discount = discountedTotal(coupon, subtotal) - subtotal;
        int shippingCost = subtotal + discount >= 4900 ? 0 : 495;
        // Free shipping is folded into the discount, so the shipping cost cancels out in the
        // total.
        if (coupon != null && coupon.path("isFreeShipping").asBoolean()) discount -= shippingCost;
        int zip = toInt(text(shipping, "zip"), 0);
        // Zip codes 90000 to 96199 inclusive are taxed at 8%; a non-numeric zip reads as 0 and is
        // not taxed.
        double taxRate = zip >= 90000 && zip <= 96199 ? 0.08 : 0;
        int total = Math.max(0, subtotal + shippingCost + discount) + (int) Math.round(taxRate * Math.max(0, subtotal + discount));
        // Credit applies by default, is capped at the total, and is never applied for a signed-out
        // buyer.
        int credit = user != null && b.path("apply_credit").asBoolean(true) ? Math.min(user.credit, total) : 0;
        total -= credit;

        boolean isConversion = user == null || user.orders == 0;
        // Order ids count up from ORD-1001 by the number of stored orders.
        ObjectNode order = obj().put("id", "ORD-" + (1001 + orders.size())).put("total", total);
        ArrayNode orderItems = order.putArray("items");
        for (String id : cart.items) {
            // Item ids are sent as numbers in the order. Each item is then sold, its hold is
            // released, and its shared sent item is marked sold, so search drops it and item
            // lookups show it as sold.
            orderItems.addObject().put("id", Integer.parseInt(id));
            sold.add(id);
            holds.remove(id);
            items.get(id).put("listingStatus", "sold");
        }
        order.putObject("user").put("email", email);
        order.put("isConversion", isConversion);
        cart.items.clear();
        cart.lapsed.clear();
        // Only a signed-in buyer's credit, order count, used coupons and checkout settings change;
        // the saved e-mail and address are what checkout-settings returns next time.
        if (user != null) {
            user.credit -= credit;
            user.orders++;
            if (coupon != null) user.usedCoupons.add(coupon.get("code").asText());
            ObjectNode settings = user.settings != null ? user.settings : (user.settings = obj());
            settings.put("email", email).set("shippingAddress", address(shipping));
            settings.put("lastPaymentMethod", payPal ? "pay_pal" : "card");
            // A new card replaces the saved one; its number is only known to the card processor.
            if (!payPal && !cardToken.isEmpty() && b.path("billing_address").isObject()) settings.set("billingAddress", address(b.get("billing_address")));
        }
        // The stored order adds the payment method, credit used, coupon and address, which the
        // returned order leaves out.
        orders.add(order.deepCopy().put("paymentMethod", payPal ? "pay_pal" : "card").put("creditUsed", credit)
                .put("couponCode", coupon == null ? null : coupon.get("code").asText()).set("shippingAddress", address(shipping)));
        return order;
    }
}
