/*
 * Stand-in for the Dramero JSON server, for local runs and tests only. It serves every endpoint
 * that com.dramero.app.Api calls under /api/dramero, keeps all state in memory and forgets it on
 * exit. Sessions travel in the dramero_session cookie. Mail stand-in: verification codes are
 * written to this server's log (and kept in outbox) instead of being mailed. Billing stand-in:
 * recharge orders stay pending and demo payment is always refused with RECHARGE_DEMO_DISABLED.
 * The demo accounts are seeded, verified, from the app's src/main/assets/demo-identities.json.
 * Avatar templates: /avatars/dramero-0N.svg is served from the plain placeholder images in stubs/avatars.
 * Start: StubServer.main [port] (default 8787); tests call start(0).
 */
package com.dramero.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
  static final String PREFIX = "/api/dramero";
  /** The paths of the eight avatar templates that the app offers; group 1 names the placeholder image. */
  static final Pattern TEMPLATE = Pattern.compile("/avatars/(dramero-0[1-8])\\.svg");
  static final String[] EMOJIS = {"🌿", "🌙", "🌺", "🛰️", "🍊", "🐋", "🌵", "⭐"};
  static final String[] COLORS = {"#72E6B8", "#A7B8FF", "#FFB18A", "#8EDBFF", "#F6D67A", "#D7A8FF"};
  static final Object[][] PACKAGES = {
      {"x10", "小额充值", "Starter", 10, 600},
      {"x50", "常用充值", "Regular", 50, 2800},
      {"x120", "大额充值", "Large", 120, 6000}};

  /** A failed request: its HTTP status and the error code the app shows. */
  static final class Fail extends Exception {
    final int status;
    final String code;
    Fail(int status, String code) { super(code); this.status = status; this.code = code; }
  }

  static final class User {
    String id, username, displayName, email, passwordHash, code = "", referralCode, referredBy;
    String bio = "", city = "", headline = "", avatarEmoji, avatarColor, avatarImage = "";
    JSONObject publicKeyJwk;
    boolean verified, showCity = true, discoverable, allowPlazaContact = true, allowMarketContact = true;
    long codeSentAt;
    int xcoins, referralCount;
    Double lat, lng;
    final List<JSONObject> transactions = new ArrayList<>();
  }

  static final class Message {
    int id;
    String conversationId, senderId, ciphertext, iv, clientNonce, createdAt, readAt;
    JSONObject json() throws Exception {
      return new JSONObject().put("id", id).put("conversationId", conversationId).put("senderId", senderId)
          .put("ciphertext", ciphertext).put("iv", iv).put("createdAt", createdAt).put("readAt", readAt == null ? JSONObject.NULL : readAt);
    }
  }

  private final HttpServer http;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, User> users = new LinkedHashMap<>();
  private final Map<String, String> sessions = new HashMap<>();
  private final Set<String> friendships = new HashSet<>();
  private final Map<String, JSONObject> friendRequests = new LinkedHashMap<>();
  private final List<JSONObject> posts = new ArrayList<>();
  private final Map<String, String[]> conversations = new LinkedHashMap<>();
  private final Map<String, String> conversationUpdated = new HashMap<>();
  private final List<Message> messages = new ArrayList<>();
  private final Map<String, JSONObject> listings = new LinkedHashMap<>();
  private final Map<String, JSONObject> trades = new LinkedHashMap<>();
  private final Map<String, JSONObject> recharges = new LinkedHashMap<>();
  /** Every verification mail the stand-in would have sent, as "username code". */
  public final List<String> outbox = Collections.synchronizedList(new ArrayList<>());
  private int sequence = 0;

  private StubServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::handle);
    http.createContext("/avatars/", this::avatar);
  }

  public static StubServer start(int port) throws Exception {
    StubServer server = new StubServer(port);
    server.seed(new String(Files.readAllBytes(Paths.get("src/main/assets/demo-identities.json")), StandardCharsets.UTF_8));
    server.http.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
    System.out.println("Dramero stub server on http://127.0.0.1:" + server.port());
  }

  public int port() { return http.getAddress().getPort(); }

  public void stop() { http.stop(0); }

  private void seed(String assetJson) throws Exception {
    JSONObject accounts = new JSONObject(assetJson).getJSONObject("accounts");
    for (Iterator<String> it = accounts.keys(); it.hasNext(); ) {
      String name = it.next();
      JSONObject account = accounts.getJSONObject(name);
      User user = newUser(name, account.optString("displayName", name), name + "@demo.dramero.local", account.getString("password"), account.optJSONObject("publicKeyJwk"));
      user.verified = true;
      user.xcoins = 20;
    }
  }

  // ---------------------------------------------------------------- HTTP plumbing

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    JSONObject reply;
    try {
      String path = exchange.getRequestURI().getPath();
      if (!path.startsWith(PREFIX)) throw new Fail(404, "NOT_FOUND");
      JSONObject body = readBody(exchange.getRequestBody());
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      synchronized (this) {
        reply = route(exchange, exchange.getRequestMethod(), path.substring(PREFIX.length()), body, query);
      }
      if (reply.has("_status")) status = (Integer) reply.remove("_status");
    } catch (Fail fail) {
      status = fail.status;
      reply = new JSONObject(Collections.singletonMap("error", fail.code));
    } catch (Exception error) {
      status = 400;
      reply = new JSONObject(Collections.singletonMap("error", "INVALID_REQUEST"));
    }
    send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** The eight avatar templates: /avatars/dramero-0N.svg answers with the placeholder stubs/avatars/dramero-0N.png. */
  private void avatar(HttpExchange exchange) throws IOException {
    Matcher m = TEMPLATE.matcher(exchange.getRequestURI().getPath());
    if (m.matches()) send(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs/avatars/" + m.group(1) + ".png")));
    else send(exchange, 404, "image/png", new byte[0]);
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }

  private static JSONObject readBody(InputStream in) throws Exception {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    in.transferTo(buffer);
    String text = buffer.toString(StandardCharsets.UTF_8.name()).trim();
    return text.isEmpty() ? new JSONObject() : new JSONObject(text);
  }

  private static Map<String, String> query(String raw) throws Exception {
    Map<String, String> out = new HashMap<>();
    if (raw == null) return out;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return out;
  }

  private static boolean match(String method, String path, String wantMethod, String pattern, String[] groups) {
    if (!method.equals(wantMethod)) return false;
    Matcher m = Pattern.compile(pattern).matcher(path);
    if (!m.matches()) return false;
    for (int i = 0; i < m.groupCount(); i++) groups[i] = m.group(i + 1);
    return true;
  }

  private JSONObject route(HttpExchange exchange, String method, String path, JSONObject body, Map<String, String> q) throws Exception {
    String[] g = new String[2];
    if (match(method, path, "POST", "/auth/register", g)) return register(body);
    if (match(method, path, "POST", "/auth/verify", g)) return verify(exchange, body);
    if (match(method, path, "POST", "/auth/resend", g)) return resend(body);
    if (match(method, path, "POST", "/auth/login", g)) return login(exchange, body);
    String token = cookie(exchange);
    if (match(method, path, "POST", "/auth/logout", g)) { if (token != null) sessions.remove(token); return ok(); }
    User me = token == null ? null : users.get(sessions.get(token));
    if (me == null) throw new Fail(401, "UNAUTHORIZED");
    if (match(method, path, "GET", "/me", g)) return withUser(new JSONObject(), me);
    if (match(method, path, "PUT", "/keys", g)) return updateKeys(me, body);
    if (match(method, path, "GET", "/users", g)) return listUsers(me);
    if (match(method, path, "GET", "/friends", g)) return friends(me);
    if (match(method, path, "GET", "/friends/search", g)) return search(me, q.getOrDefault("q", ""));
    if (match(method, path, "POST", "/friends", g)) return addFriend(me, body.optString("userId"));
    if (match(method, path, "GET", "/friends/requests", g)) return requests(me);
    if (match(method, path, "POST", "/friends/requests/([^/]+)/actions", g)) return requestAction(me, g[0], body.optString("action"));
    if (match(method, path, "GET", "/plaza", g)) return plaza(me, q);
    if (match(method, path, "POST", "/plaza", g)) return createPost(me, body);
    if (match(method, path, "GET", "/conversations", g)) return listConversations(me);
    if (match(method, path, "POST", "/conversations", g)) return new JSONObject().put("conversation", conversationJson(me, openConversation(me, body.optString("peerId"))));
    if (match(method, path, "GET", "/conversations/([^/]+)/messages", g)) return messagePage(me, g[0], q);
    if (match(method, path, "POST", "/conversations/([^/]+)/messages", g)) return sendMessage(me, g[0], body);
    if (match(method, path, "GET", "/distance", g)) return distance(me, q.get("peerId"));
    if (match(method, path, "GET", "/market", g)) return market(me);
    if (match(method, path, "POST", "/market", g)) return createListing(me, body);
    if (match(method, path, "POST", "/market/([^/]+)/buy", g)) return buy(me, g[0]);
    if (match(method, path, "GET", "/trades", g)) return listTrades(me);
    if (match(method, path, "POST", "/trades/([^/]+)/actions", g)) return tradeAction(me, g[0], body.optString("action"));
    if (match(method, path, "GET", "/nearby", g)) return nearby(me);
    if (match(method, path, "POST", "/nearby", g)) return shareLocation(me, body);
    if (match(method, path, "GET", "/wallet", g)) return wallet(me);
    if (match(method, path, "GET", "/wallet/recharge", g)) return packages();
    if (match(method, path, "GET", "/wallet/recharge/orders", g)) return rechargeOrders(me, q);
    if (match(method, path, "POST", "/wallet/recharge", g)) return createRecharge(me, body.optString("packageCode"));
    if (match(method, path, "POST", "/wallet/recharge/([^/]+)/(demo-pay|cancel)", g)) return rechargeAction(me, g[0], g[1]);
    if (match(method, path, "POST", "/avatar", g)) return setAvatar(me, body.optString("avatarImage"));
    if (match(method, path, "DELETE", "/avatar", g)) { me.avatarImage = ""; return withUser(new JSONObject(), me); }
    if (match(method, path, "PUT", "/profile", g)) return updateProfile(me, body);
    throw new Fail(404, "NOT_FOUND");
  }

  private static String cookie(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    if (header == null) return null;
    for (String part : header.split(";")) {
      String p = part.trim();
      if (p.startsWith("dramero_session=")) return p.substring("dramero_session=".length());
    }
    return null;
  }

  // ---------------------------------------------------------------- helpers

  private String nextId(String prefix) { return prefix + (++sequence); }

  private static String now() { return Instant.now().toString(); }

  private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

  private static JSONObject created(JSONObject reply) throws Exception { return reply.put("_status", 201); }

  private static String hash(String password) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
  }

  private static String hex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  private static String pairKey(String a, String b) { return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a; }

  private boolean friends(String a, String b) { return friendships.contains(pairKey(a, b)); }

  private User userByName(String name) {
    for (User u : users.values()) if (u.username.equals(name) || u.email.equalsIgnoreCase(name)) return u;
    return null;
  }

  private User other(User me, String id) throws Fail {
    User user = id == null ? null : users.get(id);
    if (user == null || !user.verified || user == me) throw new Fail(404, "ACCOUNT_NOT_FOUND");
    return user;
  }

  private User newUser(String username, String displayName, String email, String password, JSONObject jwk) throws Exception {
    User user = new User();
    user.id = nextId("u");
    user.username = username;
    user.displayName = displayName;
    user.email = email;
    user.passwordHash = hash(password);
    user.publicKeyJwk = jwk;
    user.referralCode = "DR" + Integer.toString(1000 + sequence * 37, 36).toUpperCase(Locale.ROOT);
    user.avatarEmoji = EMOJIS[users.size() % EMOJIS.length];
    user.avatarColor = COLORS[users.size() % COLORS.length];
    users.put(user.id, user);
    return user;
  }

  /** What others see of a user; an empty headline or bio and a hidden or empty city are left out. */
  private static JSONObject publicJson(User u) throws Exception {
    return new JSONObject().put("id", u.id).put("username", u.username).put("displayName", u.displayName)
        .put("publicKeyJwk", u.publicKeyJwk == null ? JSONObject.NULL : u.publicKeyJwk)
        .put("avatarEmoji", u.avatarEmoji).put("avatarColor", u.avatarColor).put("avatarImage", u.avatarImage)
        .putOpt("headline", u.headline.isEmpty() ? null : u.headline).putOpt("bio", u.bio.isEmpty() ? null : u.bio)
        .putOpt("city", u.showCity && !u.city.isEmpty() ? u.city : null);
  }

  /** The account owner's own view, with balance and privacy settings. */
  private static JSONObject selfJson(User u) throws Exception {
    return publicJson(u).put("email", u.email).put("xcoins", u.xcoins).put("referralCount", u.referralCount)
        .put("city", u.city).put("showCity", u.showCity).put("discoverable", u.discoverable)
        .put("allowPlazaContact", u.allowPlazaContact).put("allowMarketContact", u.allowMarketContact);
  }

  private static JSONObject withUser(JSONObject reply, User u) throws Exception { return reply.put("user", selfJson(u)); }

  private static void record(User u, String type, int amount, String memo) throws Exception {
    u.xcoins += amount;
    u.transactions.add(0, new JSONObject().put("type", type).put("amount", amount).put("memo", memo).put("createdAt", now()));
  }

  private JSONObject startSession(HttpExchange exchange, User user) throws Exception {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    String token = hex(bytes);
    sessions.put(token, user.id);
    exchange.getResponseHeaders().add("Set-Cookie", "dramero_session=" + token + "; Path=/; HttpOnly");
    return withUser(new JSONObject(), user);
  }

  private void sendCode(User user) {
    user.code = String.format("%06d", random.nextInt(1_000_000));
    user.codeSentAt = System.currentTimeMillis();
    outbox.add(user.username + " " + user.code);
    System.out.println("[mail stand-in] to " + user.email + " (@" + user.username + "): verification code " + user.code);
  }

  private static double km(User a, User b) {
    double dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
    double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLng / 2), 2);
    return Math.round(2 * 6371 * Math.asin(Math.sqrt(h)) * 10) / 10.0;
  }

  // ---------------------------------------------------------------- auth

  private JSONObject register(JSONObject body) throws Exception {
    String username = body.optString("username").trim();
    String displayName = body.optString("displayName").trim();
    String email = body.optString("email").trim();
    String password = body.optString("password");
    if (!username.matches("[a-z0-9_]{3,24}")) throw new Fail(400, "INVALID_USERNAME");
    if (displayName.isEmpty() || displayName.length() > 40) throw new Fail(400, "INVALID_DISPLAY_NAME");
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "INVALID_EMAIL");
    if (password.length() < 8) throw new Fail(400, "INVALID_PASSWORD");
    for (User u : users.values()) {
      if (u.username.equals(username)) throw new Fail(409, "USERNAME_TAKEN");
      if (u.email.equalsIgnoreCase(email)) throw new Fail(409, "EMAIL_TAKEN");
    }
    String referral = body.optString("referralCode").trim();
    User referrer = null;
    if (!referral.isEmpty()) {
      for (User u : users.values()) if (u.verified && u.referralCode.equalsIgnoreCase(referral)) referrer = u;
      if (referrer == null) throw new Fail(400, "INVALID_REFERRAL_CODE");
    }
    User user = newUser(username, displayName, email, password, body.optJSONObject("publicKeyJwk"));
    user.referredBy = referrer == null ? null : referrer.id;
    sendCode(user);
    return created(withUser(new JSONObject(), user).put("verificationRequired", true));
  }

  private JSONObject verify(HttpExchange exchange, JSONObject body) throws Exception {
    User user = userByName(body.optString("username").trim().toLowerCase(Locale.ROOT));
    if (user == null) throw new Fail(404, "ACCOUNT_NOT_FOUND");
    if (user.verified) throw new Fail(409, "EMAIL_ALREADY_VERIFIED");
    if (System.currentTimeMillis() - user.codeSentAt > 15 * 60_000L) throw new Fail(400, "CODE_EXPIRED");
    if (!user.code.equals(body.optString("code").trim())) throw new Fail(400, "INVALID_CODE");
    user.verified = true;
    user.code = "";
    User referrer = user.referredBy == null ? null : users.get(user.referredBy);
    if (referrer != null) {
      referrer.referralCount++;
      record(referrer, "REFERRAL", 1, "@" + user.username);
    }
    return startSession(exchange, user);
  }

  private JSONObject resend(JSONObject body) throws Exception {
    User user = userByName(body.optString("identifier").trim().toLowerCase(Locale.ROOT));
    if (user == null) throw new Fail(404, "ACCOUNT_NOT_FOUND");
    if (user.verified) throw new Fail(409, "EMAIL_ALREADY_VERIFIED");
    if (System.currentTimeMillis() - user.codeSentAt < 60_000L) throw new Fail(429, "CODE_RECENTLY_SENT");
    sendCode(user);
    return ok();
  }

  private JSONObject login(HttpExchange exchange, JSONObject body) throws Exception {
    User user = userByName(body.optString("username").trim().toLowerCase(Locale.ROOT));
    if (user == null || !user.passwordHash.equals(hash(body.optString("password")))) throw new Fail(403, "INVALID_CREDENTIALS"); // not 401: the JDK's HttpURLConnection throws on a 401 to a streamed POST
    if (!user.verified) throw new Fail(403, "EMAIL_NOT_VERIFIED");
    return startSession(exchange, user);
  }

  private JSONObject updateKeys(User me, JSONObject body) throws Exception {
    JSONObject jwk = body.optJSONObject("publicKeyJwk");
    if (jwk == null || jwk.optString("x").isEmpty() || jwk.optString("y").isEmpty()) throw new Fail(400, "INVALID_KEY");
    me.publicKeyJwk = jwk;
    return withUser(new JSONObject(), me);
  }

  // ---------------------------------------------------------------- people

  private JSONObject listUsers(User me) throws Exception {
    JSONArray out = new JSONArray();
    for (User u : users.values()) if (u.verified && u != me) out.put(publicJson(u));
    return new JSONObject().put("users", out);
  }

  private JSONObject friends(User me) throws Exception {
    JSONArray out = new JSONArray();
    for (User u : users.values()) if (friends(me.id, u.id)) out.put(publicJson(u));
    return new JSONObject().put("friends", out);
  }

  private JSONObject search(User me, String q) throws Exception {
    String needle = q.trim().toLowerCase(Locale.ROOT);
    JSONArray out = new JSONArray();
    if (needle.isEmpty()) return new JSONObject().put("users", out);
    for (User u : users.values()) {
      if (!u.verified || u == me) continue;
      if (u.username.contains(needle) || u.displayName.toLowerCase(Locale.ROOT).contains(needle)) out.put(publicJson(u).put("friend", friends(me.id, u.id)));
    }
    return new JSONObject().put("users", out);
  }

  private JSONObject addFriend(User me, String userId) throws Exception {
    User peer = other(me, userId);
    if (friends(me.id, peer.id)) return new JSONObject().put("status", "accepted");
    for (JSONObject request : friendRequests.values()) {
      if (!"pending".equals(request.getString("status"))) continue;
      // A request the other side already sent is accepted by asking back.
      if (request.getString("from").equals(peer.id) && request.getString("to").equals(me.id)) {
        request.put("status", "accepted");
        friendships.add(pairKey(me.id, peer.id));
        return new JSONObject().put("status", "accepted");
      }
      if (request.getString("from").equals(me.id) && request.getString("to").equals(peer.id)) return new JSONObject().put("status", "pending");
    }
    String id = nextId("fr");
    friendRequests.put(id, new JSONObject().put("id", id).put("from", me.id).put("to", peer.id).put("status", "pending").put("createdAt", now()));
    return created(new JSONObject().put("status", "pending"));
  }

  private JSONObject requests(User me) throws Exception {
    JSONArray incoming = new JSONArray();
    for (JSONObject r : friendRequests.values()) {
      if (r.getString("to").equals(me.id) && "pending".equals(r.getString("status"))) {
        incoming.put(new JSONObject().put("id", r.getString("id")).put("user", publicJson(users.get(r.getString("from")))).put("createdAt", r.getString("createdAt")));
      }
    }
    return new JSONObject().put("incoming", incoming);
  }

  private JSONObject requestAction(User me, String id, String action) throws Exception {
    JSONObject request = friendRequests.get(id);
    if (request == null || !request.getString("to").equals(me.id) || !"pending".equals(request.getString("status"))) throw new Fail(404, "REQUEST_NOT_FOUND");
    if ("accept".equals(action)) {
      request.put("status", "accepted");
      friendships.add(pairKey(me.id, request.getString("from")));
    } else if ("decline".equals(action)) {
      request.put("status", "declined");
    } else throw new Fail(400, "INVALID_ACTION");
    return new JSONObject().put("status", request.getString("status"));
  }

  // ---------------------------------------------------------------- plaza

  private JSONObject plaza(User me, Map<String, String> q) throws Exception {
    boolean friendsOnly = "friends".equals(q.get("scope"));
    String authorId = q.get("authorId");
    JSONArray out = new JSONArray();
    for (int i = posts.size() - 1; i >= 0; i--) {
      JSONObject post = posts.get(i);
      String author = post.getString("authorId");
      if (authorId != null && !authorId.equals(author)) continue;
      if (friendsOnly && !author.equals(me.id) && !friends(me.id, author)) continue;
      out.put(postJson(me, post));
    }
    return new JSONObject().put("posts", out);
  }

  private JSONObject postJson(User me, JSONObject post) throws Exception {
    User author = users.get(post.getString("authorId"));
    return new JSONObject().put("id", post.getString("id")).put("author", publicJson(author)).put("content", post.getString("content"))
        .put("city", post.get("city")).put("createdAt", post.getString("createdAt"))
        .put("canContact", author != me && author.allowPlazaContact);
  }

  private JSONObject createPost(User me, JSONObject body) throws Exception {
    String content = body.optString("content").trim();
    if (content.isEmpty() || content.length() > 500) throw new Fail(400, "INVALID_POST");
    String city = body.isNull("city") ? "" : body.optString("city").trim();
    JSONObject post = new JSONObject().put("id", nextId("p")).put("authorId", me.id).put("content", content)
        .put("city", city.isEmpty() || !me.showCity ? JSONObject.NULL : city).put("createdAt", now());
    posts.add(post);
    return created(new JSONObject().put("post", postJson(me, post)));
  }

  // ---------------------------------------------------------------- conversations

  private String peerOf(User me, String conversationId) throws Fail {
    String[] pair = conversations.get(conversationId);
    if (pair == null || (!pair[0].equals(me.id) && !pair[1].equals(me.id))) throw new Fail(404, "CONVERSATION_NOT_FOUND");
    return pair[0].equals(me.id) ? pair[1] : pair[0];
  }

  private String openConversation(User me, String peerId) throws Exception {
    User peer = other(me, peerId);
    for (Map.Entry<String, String[]> e : conversations.entrySet()) {
      String[] pair = e.getValue();
      if (pairKey(pair[0], pair[1]).equals(pairKey(me.id, peer.id))) return e.getKey();
    }
    String id = nextId("c");
    conversations.put(id, new String[]{me.id, peer.id});
    conversationUpdated.put(id, now());
    return id;
  }

  private JSONObject conversationJson(User me, String id) throws Exception {
    String peerId = peerOf(me, id);
    Message last = null;
    int unread = 0;
    for (Message m : messages) {
      if (!m.conversationId.equals(id)) continue;
      last = m;
      if (m.senderId.equals(peerId) && m.readAt == null) unread++;
    }
    return new JSONObject().put("id", id).put("peer", publicJson(users.get(peerId)))
        .put("lastMessage", last == null ? JSONObject.NULL : last.json())
        .put("updatedAt", conversationUpdated.get(id)).put("unreadCount", unread);
  }

  private JSONObject listConversations(User me) throws Exception {
    JSONArray out = new JSONArray();
    for (Map.Entry<String, String[]> e : conversations.entrySet()) {
      if (e.getValue()[0].equals(me.id) || e.getValue()[1].equals(me.id)) out.put(conversationJson(me, e.getKey()));
    }
    return new JSONObject().put("conversations", out);
  }

  /** Returns the messages after the cursor and marks the peer's messages read by the caller. */
  private JSONObject messagePage(User me, String id, Map<String, String> q) throws Exception {
    String peerId = peerOf(me, id);
    int after = q.containsKey("after") ? Integer.parseInt(q.get("after")) : 0;
    JSONArray page = new JSONArray(), receipts = new JSONArray();
    for (Message m : messages) {
      if (!m.conversationId.equals(id)) continue;
      if (m.id > after) page.put(m.json());
      if (m.senderId.equals(peerId) && m.readAt == null) m.readAt = now();
      else if (m.senderId.equals(me.id) && m.readAt != null) receipts.put(new JSONObject().put("messageId", m.id).put("readAt", m.readAt));
    }
    return new JSONObject().put("messages", page).put("receipts", receipts);
  }

  private JSONObject sendMessage(User me, String id, JSONObject body) throws Exception {
    peerOf(me, id);
    String ciphertext = body.optString("ciphertext"), iv = body.optString("iv"), nonce = body.optString("clientNonce");
    if (ciphertext.isEmpty() || iv.isEmpty()) throw new Fail(400, "INVALID_MESSAGE");
    for (Message m : messages) {
      if (!nonce.isEmpty() && nonce.equals(m.clientNonce) && m.senderId.equals(me.id)) return new JSONObject().put("message", m.json());
    }
    Message m = new Message();
    m.id = messages.size() + 1;
    m.conversationId = id;
    m.senderId = me.id;
    m.ciphertext = ciphertext;
    m.iv = iv;
    m.clientNonce = nonce;
    m.createdAt = now();
    messages.add(m);
    conversationUpdated.put(id, m.createdAt);
    return created(new JSONObject().put("message", m.json()));
  }

  private JSONObject distance(User me, String peerId) throws Exception {
    User peer = other(me, peerId);
    boolean known = me.lat != null && peer.lat != null && peer.discoverable;
    return new JSONObject().put("distanceKm", known ? (Object) km(me, peer) : JSONObject.NULL);
  }

  // ---------------------------------------------------------------- market and trades

  private JSONObject listingJson(User me, JSONObject listing) throws Exception {
    User seller = users.get(listing.getString("sellerId"));
    boolean mine = seller == me;
    return new JSONObject(listing.toString()).put("mine", mine).put("friend", friends(me.id, seller.id))
        .put("canContact", !mine && seller.allowMarketContact).put("seller", publicJson(seller));
  }

  private JSONObject market(User me) throws Exception {
    JSONArray out = new JSONArray();
    List<JSONObject> all = new ArrayList<>(listings.values());
    for (int i = all.size() - 1; i >= 0; i--) out.put(listingJson(me, all.get(i)));
    return new JSONObject().put("listings", out);
  }

  private JSONObject createListing(User me, JSONObject body) throws Exception {
    String title = body.optString("title").trim();
    if (title.isEmpty() || title.length() > 80) throw new Fail(400, "INVALID_TITLE");
    if (!(body.opt("price") instanceof Number)) throw new Fail(400, "INVALID_PRICE");
    int price = body.optInt("price");
    if (price < 1 || price > 100000) throw new Fail(400, "INVALID_PRICE");
    String id = nextId("l");
    String category = body.optString("category").trim();
    String emoji = body.optString("emoji").trim();
    JSONObject listing = new JSONObject().put("id", id).put("sellerId", me.id).put("title", title)
        .put("description", body.optString("description").trim()).put("price", price)
        .put("category", category.isEmpty() ? "Lifestyle" : category).put("emoji", emoji.isEmpty() ? "📦" : emoji)
        .put("color", COLORS[listings.size() % COLORS.length]).put("city", body.isNull("city") ? "" : body.optString("city"))
        .put("status", "active").put("createdAt", now());
    listings.put(id, listing);
    return created(new JSONObject().put("listing", listingJson(me, listing)));
  }

  private JSONObject buy(User me, String id) throws Exception {
    JSONObject listing = listings.get(id);
    if (listing == null || !"active".equals(listing.getString("status"))) throw new Fail(409, "LISTING_NOT_AVAILABLE");
    if (listing.getString("sellerId").equals(me.id)) throw new Fail(400, "CANNOT_BUY_OWN");
    int price = listing.getInt("price");
    if (me.xcoins < price) throw new Fail(402, "INSUFFICIENT_COINS");
    record(me, "TRADE_ESCROW", -price, listing.getString("title"));
    listing.put("status", "sold");
    String orderId = nextId("t");
    JSONObject order = new JSONObject().put("id", orderId).put("orderNo", String.format(Locale.ROOT, "DR%06d", sequence))
        .put("listingId", id).put("buyerId", me.id).put("sellerId", listing.getString("sellerId"))
        .put("amount", price).put("status", "escrow").put("createdAt", now());
    trades.put(orderId, order);
    return new JSONObject().put("xcoins", me.xcoins).put("order", tradeJson(me, order));
  }

  private JSONObject tradeJson(User me, JSONObject order) throws Exception {
    JSONObject listing = listings.get(order.getString("listingId"));
    return new JSONObject().put("id", order.getString("id")).put("orderNo", order.getString("orderNo"))
        .put("status", order.getString("status")).put("amount", order.getInt("amount"))
        .put("role", order.getString("buyerId").equals(me.id) ? "buyer" : "seller").put("createdAt", order.getString("createdAt"))
        .put("listing", new JSONObject().put("id", listing.getString("id")).put("title", listing.getString("title")).put("emoji", listing.getString("emoji")));
  }

  private JSONObject listTrades(User me) throws Exception {
    JSONArray out = new JSONArray();
    List<JSONObject> all = new ArrayList<>(trades.values());
    for (int i = all.size() - 1; i >= 0; i--) {
      JSONObject o = all.get(i);
      if (o.getString("buyerId").equals(me.id) || o.getString("sellerId").equals(me.id)) out.put(tradeJson(me, o));
    }
    return new JSONObject().put("orders", out);
  }

  /** Moves an escrow trade along; coins go back to the buyer or on to the seller at the end. */
  private JSONObject tradeAction(User me, String id, String action) throws Exception {
    JSONObject order = trades.get(id);
    boolean buyer = order != null && order.getString("buyerId").equals(me.id);
    if (order == null || (!buyer && !order.getString("sellerId").equals(me.id))) throw new Fail(404, "ORDER_NOT_FOUND");
    String status = order.getString("status");
    String next = null;
    if (!buyer && "escrow".equals(status) && "ship".equals(action)) next = "shipped";
    else if ("escrow".equals(status) && "cancel".equals(action)) next = "cancelled";
    else if (!buyer && "shipped".equals(status) && "deliver".equals(action)) next = "delivered";
    else if (!buyer && "refund_requested".equals(status) && "refund_accept".equals(action)) next = "refunded";
    else if (!buyer && "refund_requested".equals(status) && "refund_reject".equals(action)) next = order.getString("before");
    else if (buyer && ("escrow".equals(status) || "shipped".equals(status) || "delivered".equals(status)) && "refund_request".equals(action)) next = "refund_requested";
    else if (buyer && ("shipped".equals(status) || "delivered".equals(status)) && "confirm".equals(action)) next = "completed";
    else if (buyer && "refund_requested".equals(status) && "dispute".equals(action)) next = "disputed";
    if (next == null) throw new Fail(409, "INVALID_TRADE_ACTION");
    JSONObject listing = listings.get(order.getString("listingId"));
    int amount = order.getInt("amount");
    if ("cancelled".equals(next) || "refunded".equals(next)) {
      record(users.get(order.getString("buyerId")), "TRADE_REFUND", amount, listing.getString("title"));
      listing.put("status", "active");
    } else if ("completed".equals(next)) {
      record(users.get(order.getString("sellerId")), "TRADE_RELEASE", amount, listing.getString("title"));
    }
    if ("refund_requested".equals(next)) order.put("before", status);
    order.put("status", next);
    return new JSONObject().put("order", tradeJson(me, order));
  }

  // ---------------------------------------------------------------- nearby

  private JSONObject nearby(User me) throws Exception {
    JSONArray out = new JSONArray();
    if (me.lat == null) return new JSONObject().put("nearby", out).put("locationRequired", true);
    List<User> near = new ArrayList<>();
    for (User u : users.values()) if (u != me && u.verified && u.discoverable && u.lat != null && km(me, u) <= 50) near.add(u);
    near.sort((a, b) -> Double.compare(km(me, a), km(me, b)));
    for (User u : near) out.put(new JSONObject().put("user", publicJson(u)).put("distanceKm", km(me, u)).put("canContact", true));
    return new JSONObject().put("nearby", out).put("locationRequired", false);
  }

  /** Stores the position rounded to three decimals, roughly 0.1 km. */
  private JSONObject shareLocation(User me, JSONObject body) throws Exception {
    double lat = body.optDouble("latitude", Double.NaN), lng = body.optDouble("longitude", Double.NaN);
    if (!(lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180)) throw new Fail(400, "INVALID_LOCATION");
    me.lat = Math.round(lat * 1000) / 1000.0;
    me.lng = Math.round(lng * 1000) / 1000.0;
    me.discoverable = body.optBoolean("discoverable", me.discoverable);
    return withUser(new JSONObject(), me);
  }

  // ---------------------------------------------------------------- wallet and recharge

  private JSONObject wallet(User me) throws Exception {
    JSONObject wallet = new JSONObject().put("xcoins", me.xcoins).put("referralCode", me.referralCode)
        .put("referralCount", me.referralCount).put("transactions", new JSONArray(me.transactions));
    return withUser(new JSONObject().put("wallet", wallet), me);
  }

  private static JSONObject packages() throws Exception {
    JSONArray out = new JSONArray();
    for (Object[] p : PACKAGES) out.put(new JSONObject().put("code", p[0]).put("nameZh", p[1]).put("nameEn", p[2]).put("coins", p[3]).put("priceCents", p[4]));
    return new JSONObject().put("packages", out);
  }

  private JSONObject rechargeOrders(User me, Map<String, String> q) throws Exception {
    int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 100;
    JSONArray out = new JSONArray();
    List<JSONObject> all = new ArrayList<>(recharges.values());
    for (int i = all.size() - 1; i >= 0 && out.length() < limit; i--) if (all.get(i).getString("userId").equals(me.id)) out.put(all.get(i));
    return new JSONObject().put("orders", out);
  }

  private JSONObject createRecharge(User me, String code) throws Exception {
    if (code.isEmpty()) throw new Fail(400, "RECHARGE_PACKAGE_REQUIRED");
    Object[] pack = null;
    for (Object[] p : PACKAGES) if (p[0].equals(code)) pack = p;
    if (pack == null) throw new Fail(404, "RECHARGE_PACKAGE_NOT_FOUND");
    int pending = 0;
    for (JSONObject o : recharges.values()) if (o.getString("userId").equals(me.id) && "pending".equals(o.getString("status"))) pending++;
    if (pending >= 3) throw new Fail(429, "TOO_MANY_PENDING_RECHARGES");
    String id = nextId("r");
    JSONObject order = new JSONObject().put("id", id).put("reference", String.format(Locale.ROOT, "RC%06d", sequence)).put("userId", me.id)
        .put("packageCode", code).put("packageNameZh", pack[1]).put("packageNameEn", pack[2]).put("coins", pack[3])
        .put("amountCents", pack[4]).put("status", "pending").put("createdAt", now());
    recharges.put(id, order);
    return created(new JSONObject().put("order", order).put("mode", "demo"));
  }

  /** The billing stand-in never takes a payment: demo pay is refused, cancel works on a pending order. */
  private JSONObject rechargeAction(User me, String id, String action) throws Exception {
    JSONObject order = recharges.get(id);
    if (order == null || !order.getString("userId").equals(me.id)) throw new Fail(404, "RECHARGE_ORDER_NOT_FOUND");
    if (!"pending".equals(order.getString("status"))) throw new Fail(409, "RECHARGE_ORDER_NOT_PENDING");
    if ("demo-pay".equals(action)) throw new Fail(403, "RECHARGE_DEMO_DISABLED");
    order.put("status", "cancelled");
    return new JSONObject().put("order", order);
  }

  // ---------------------------------------------------------------- profile

  private JSONObject setAvatar(User me, String image) throws Exception {
    boolean template = TEMPLATE.matcher(image).matches();
    if (!template && !(image.startsWith("data:image/") && image.length() <= 400_000)) throw new Fail(400, "INVALID_AVATAR");
    me.avatarImage = image;
    return withUser(new JSONObject(), me);
  }

  private JSONObject updateProfile(User me, JSONObject body) throws Exception {
    String bio = body.isNull("bio") ? "" : body.optString("bio").trim();
    String city = body.isNull("city") ? "" : body.optString("city").trim();
    if (bio.length() > 160 || city.length() > 40) throw new Fail(400, "INVALID_PROFILE");
    me.bio = bio;
    me.city = city;
    me.discoverable = body.optBoolean("discoverable", me.discoverable);
    me.showCity = body.optBoolean("showCity", me.showCity);
    me.allowPlazaContact = body.optBoolean("allowPlazaContact", me.allowPlazaContact);
    me.allowMarketContact = body.optBoolean("allowMarketContact", me.allowMarketContact);
    return withUser(new JSONObject(), me);
  }
}
