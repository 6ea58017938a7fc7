/*
 * Static wrappers over a JSON-over-HTTP backend. Each endpoint method builds an optional
 * JSONObject body and hands a method and path to request. request joins the path to the stored
 * server base, sends the dramero_session cookie, and reads the reply. It then saves any new session
 * token, parses the body and turns HTTP errors into ApiException. The server address and session
 * token, read and written through Prefs, are the only shared state. Many wrappers unwrap one field
 * with optJSONArray or optJSONObject, which yields null when that field is missing or has another
 * type.
 */
package com.dramero.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Api {
    /**
     * The class holds only static calls and cannot be instantiated.
     */
    private Api() {
    }

    /**
     * If login succeeds, request stores the session cookie from the reply. A 401 here keeps any
     * existing token, because request exempts this path from clearing it.
     */
    public static JSONObject login(String username, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        return request("POST", "/auth/login", body);
    }

    /**
     * referralCode is left out of the body when it is null or empty, so the server sees no key
     * rather than an empty string. publicJwk is nested as a JSON object, not a string.
     */
    public static JSONObject register(String username, String displayName, String email, String password, String referralCode, JSONObject publicJwk) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("displayName", displayName);
        body.put("email", email);
        body.put("password", password);
        if (referralCode != null && !referralCode.isEmpty()) body.put("referralCode", referralCode);
        body.put("publicKeyJwk", publicJwk);
        return request("POST", "/auth/register", body);
    }

    public static JSONObject verify(String username, String code) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("code", code);
        return request("POST", "/auth/verify", body);
    }

    public static JSONObject resend(String identifier) throws Exception {
        JSONObject body = new JSONObject();
        body.put("identifier", identifier);
        return request("POST", "/auth/resend", body);
    }

    /**
     * A null body means no Content-Type header and no request body are sent.
     */
    public static JSONObject me() throws Exception {
        return request("GET", "/me", null);
    }

    public static JSONObject updateKeys(JSONObject publicJwk) throws Exception {
        JSONObject body = new JSONObject();
        body.put("publicKeyJwk", publicJwk);
        return request("PUT", "/keys", body);
    }

    /**
     * The result is null if the reply has no "users" array, so callers must handle null. The same
     * holds for every wrapper below that unwraps a field.
     */
    public static JSONArray users() throws Exception {
        return request("GET", "/users", null).optJSONArray("users");
    }

    public static String absoluteUrl(String url) {
        if (url == null || url.isEmpty()) return "";
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("data:")) return url;
        String base = Prefs.getServer();
        return base + (url.startsWith("/") ? url : "/" + url);
    }

    public static JSONArray friends() throws Exception {
        return request("GET", "/friends", null).optJSONArray("friends");
    }

    /**
     * The query is form-encoded as UTF-8, so a space becomes "+" and "&" becomes "%26". A literal
     * "&" therefore cannot break the query string.
     */
    public static JSONArray searchFriends(String query) throws Exception {
        String encoded = URLEncoder.encode(query, StandardCharsets.UTF_8.name());
        return request("GET", "/friends/search?q=" + encoded, null).optJSONArray("users");
    }

    public static JSONObject addFriend(String userId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("userId", userId);
        return request("POST", "/friends", body);
    }

    public static JSONObject friendRequests() throws Exception {
        return request("GET", "/friends/requests", null);
    }

    public static JSONObject friendRequestAction(String id, String action) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", action);
        // id is inserted into the path as given, without encoding.
        return request("POST", "/friends/requests/" + id + "/actions", body);
    }

    /**
     * This reuses the plaza endpoint, filtered to friends and one author, and returns its "posts"
     * array.
     */
    public static JSONArray friendMoments(String friendId) throws Exception {
        String encoded = URLEncoder.encode(friendId, StandardCharsets.UTF_8.name());
        return request("GET", "/plaza?scope=friends&authorId=" + encoded, null).optJSONArray("posts");
    }

    public static JSONArray conversations() throws Exception {
        return request("GET", "/conversations", null).optJSONArray("conversations");
    }

    public static JSONObject createConversation(String peerId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("peerId", peerId);
        return request("POST", "/conversations", body).optJSONObject("conversation");
    }

    /**
     * after is appended only when it is positive, so 0 fetches with no cursor. For example, ("c1",
     * 42) requests "/conversations/c1/messages?after=42".
     */
    public static JSONObject messagePage(String conversationId, int after) throws Exception {
        String path = "/conversations/" + conversationId + "/messages";
        if (after > 0) path += "?after=" + after;
        return request("GET", path, null);
    }

    /**
     * This returns only the message array. Use messagePage when other fields of the page are
     * needed.
     */
    public static JSONArray messages(String conversationId, int after) throws Exception {
        return messagePage(conversationId, after).optJSONArray("messages");
    }

    public static JSONObject distance(String peerId) throws Exception {
        return request("GET", "/distance?peerId=" + peerId, null);
    }

    /**
     * ciphertext and iv are sent as the caller supplies them, such as the Base64 strings in a
     * Crypto.Encrypted. The "message" object of the reply is returned.
     */
    public static JSONObject sendMessage(String conversationId, String ciphertext, String iv, String clientNonce) throws Exception {
        JSONObject body = new JSONObject();
        body.put("ciphertext", ciphertext);
        body.put("iv", iv);
        body.put("clientNonce", clientNonce);
        return request("POST", "/conversations/" + conversationId + "/messages", body).optJSONObject("message");
    }

    public static JSONArray plaza() throws Exception {
        return request("GET", "/plaza", null).optJSONArray("posts");
    }

    public static JSONObject createPost(String content, String city) throws Exception {
        JSONObject body = new JSONObject();
        body.put("content", content);
        body.put("city", city);
        return request("POST", "/plaza", body).optJSONObject("post");
    }

    public static JSONArray market() throws Exception {
        return request("GET", "/market", null).optJSONArray("listings");
    }

    public static JSONObject createListing(String title, String description, int price, String category, String emoji, String city) throws Exception {
        JSONObject body = new JSONObject();
        body.put("title", title);
        body.put("description", description);
        body.put("price", price);
        body.put("category", category);
        body.put("emoji", emoji);
        body.put("city", city);
        return request("POST", "/market", body).optJSONObject("listing");
    }

    public static JSONObject buyListing(String listingId) throws Exception {
        // An empty JSONObject, not null, is passed, so request still sends "{}" with a JSON
        // Content-Type. demoPayRecharge and cancelRecharge do the same.
        return request("POST", "/market/" + listingId + "/buy", new JSONObject());
    }

    public static JSONArray trades() throws Exception {
        return request("GET", "/trades", null).optJSONArray("orders");
    }

    public static JSONObject tradeAction(String orderId, String action) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", action);
        return request("POST", "/trades/" + orderId + "/actions", body).optJSONObject("order");
    }

    public static JSONObject nearby() throws Exception {
        return request("GET", "/nearby", null);
    }

    public static JSONObject shareLocation(double latitude, double longitude) throws Exception {
        JSONObject body = new JSONObject();
        body.put("latitude", latitude);
        body.put("longitude", longitude);
        // discoverable is always sent as true with every location update.
        body.put("discoverable", true);
        return request("POST", "/nearby", body);
    }

    public static JSONObject wallet() throws Exception {
        return request("GET", "/wallet", null);
    }

    public static JSONObject rechargePackages() throws Exception {
        return request("GET", "/wallet/recharge", null);
    }

    public static JSONObject rechargeOrders() throws Exception {
        // The order list is capped at 100 entries by a fixed query parameter.
        return request("GET", "/wallet/recharge/orders?limit=100", null);
    }

    public static JSONObject createRecharge(String packageCode) throws Exception {
        JSONObject body = new JSONObject();
        body.put("packageCode", packageCode);
        return request("POST", "/wallet/recharge", body);
    }

    public static JSONObject demoPayRecharge(String orderId) throws Exception {
        return request("POST", "/wallet/recharge/" + orderId + "/demo-pay", new JSONObject());
    }

    public static JSONObject cancelRecharge(String orderId) throws Exception {
        return request("POST", "/wallet/recharge/" + orderId + "/cancel", new JSONObject());
    }

    public static JSONObject updateAvatar(String avatarImage) throws Exception {
        JSONObject body = new JSONObject();
        body.put("avatarImage", avatarImage);
        return request("POST", "/avatar", body);
    }

    public static JSONObject resetAvatar() throws Exception {
        // DELETE is sent with no body.
        return request("DELETE", "/avatar", null);
    }

    public static JSONObject updateProfile(String bio, String city, boolean discoverable, boolean showCity, boolean allowPlazaContact, boolean allowMarketContact) throws Exception {
        JSONObject body = new JSONObject();
        body.put("bio", bio);
        body.put("city", city);
        body.put("discoverable", discoverable);
        body.put("showCity", showCity);
        body.put("allowPlazaContact", allowPlazaContact);
        body.put("allowMarketContact", allowMarketContact);
        return request("PUT", "/profile", body).optJSONObject("user");
    }

    /**
     * Every exception is swallowed, including network failures and ApiException. The stored token
     * changes only if request sees a new dramero_session cookie or a 401.
     */
    public static void logout() {
        try {
            request("POST", "/auth/logout", null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Performs one blocking HTTP exchange and returns the parsed JSON object. Throws ApiException
     * for a missing server or any status of 400 or above. IOExceptions such as timeouts pass
     * straight through.
     */
    public static JSONObject request(String method, String path, JSONObject body) throws Exception {
        String server = Prefs.getServer();
        // A missing server fails with status 0 before any connection is opened.
        if (server == null || server.isEmpty()) {
            throw new ApiException("INVALID_SERVER", 0);
        }
        URL url = new URL(server + "/api/dramero" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // Connect waits up to 15 s and each read up to 20 s. Beyond that, a SocketTimeoutException
        // leaves this method.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-store");
        String token = Prefs.getToken();
        if (token != null && !token.isEmpty()) {
            // With a null or empty token, for instance after a 401 cleared it, the request goes
            // out without a cookie.
            connection.setRequestProperty("Cookie", "dramero_session=" + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Content-Length is set from the UTF-8 byte count, not the character count ("é" counts
            // as 2). This has to happen before getOutputStream.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
        }
        // Reading the status is what sends the request and waits for the reply.
        int status = connection.getResponseCode();
        // For error statuses getInputStream would throw, so the error stream is read instead.
        // getErrorStream can return null, which read turns into "".
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String text = read(stream);
        // Keep the session token the server hands back
        String setCookie = connection.getHeaderField("Set-Cookie");
        // The token is saved even on error replies, before the 401 check below. A header starting
        // with another cookie name is ignored.
        if (setCookie != null && setCookie.startsWith("dramero_session=")) {
            int semicolon = setCookie.indexOf(';');
            // For example, "dramero_session=abc; Path=/" stores "abc". Without a semicolon, the rest
            // of the header is taken.
            String value = setCookie.substring("dramero_session=".length(), semicolon < 0 ? setCookie.length() : semicolon);
            Prefs.setToken(value);
        }
        connection.disconnect();
        JSONObject response;
        try {
            // An empty or non-object body, such as a JSON array or HTML, becomes {}. Callers
            // therefore never see a JSONException from parsing.
            response = text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException ignored) {
            response = new JSONObject();
        }
        if (status >= 400) {
            // The server's "error" field becomes the exception code, with REQUEST_FAILED used when
            // it is absent.
            String code = response.optString("error", "REQUEST_FAILED");
            // A 401 on any path except login clears the token, so later calls go without a cookie.
            // A failed login keeps the current session.
            if (status == 401 && !"/auth/login".equals(path)) {
                Prefs.setToken(null);
            }
            throw new ApiException(code, status);
        }
        return response;
    }

    /**
     * Reads the whole stream as UTF-8 in chunks of up to 4096 chars. Closing the reader also
     * closes the stream.
     */
    private static String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) builder.append(buffer, 0, read);
        }
        return builder.toString();
    }
}
