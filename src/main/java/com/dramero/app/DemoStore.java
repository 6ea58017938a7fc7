/*
 * Loads demo accounts once from the bundled "demo-identities.json" asset into a static,
 * insertion-ordered map keyed by username, and answers lookups and list requests from that map.
 * Both get and list call load first, so callers need no separate setup step. load is synchronized
 * and returns at once after the first call has created the map.
 */
package com.dramero.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class DemoStore {
  public static class DemoAccount {
    public String username;
    public String displayName;
    public String nameZh;
    public String password;
    public JSONObject publicJwk;
    public JSONObject privateJwk;
    public String avatarEmoji;
    public String avatarColor;
  }

  private static Map<String, DemoAccount> accounts;

  private DemoStore() {}

  public static synchronized void load(Context ctx) {
    // The map is assigned before parsing starts, so a failed or empty parse still counts as loaded
    // and is never retried in this process.
    if (accounts != null) return;
    accounts = new LinkedHashMap<>();
    try (BufferedReader r = new BufferedReader(
        new InputStreamReader(ctx.getAssets().open("demo-identities.json"), StandardCharsets.UTF_8))) {
      StringBuilder b = new StringBuilder();
      String line;
      while ((line = r.readLine()) != null) b.append(line).append('\n');
      JSONObject root = new JSONObject(b.toString()).optJSONObject("accounts");
      // A file without an "accounts" object leaves the store empty.
      if (root == null) return;
      Iterator<String> keys = root.keys();
      while (keys.hasNext()) {
        String u = keys.next();
        JSONObject o = root.optJSONObject(u);
        // Entries whose value is not a JSON object are skipped.
        if (o == null) continue;
        DemoAccount acc = new DemoAccount();
        acc.username = u;
        acc.displayName = o.optString("displayName", u);
        acc.nameZh = o.optString("nameZh", "");
        acc.password = o.optString("password", "DEMO_PASSWORD_PLACEHOLDER");
        acc.publicJwk = o.optJSONObject("publicKeyJwk");
        acc.privateJwk = o.optJSONObject("privateKeyJwk");
        // Three usernames get fixed avatars, and every other username falls through to the last
        // branch.
        if ("aurora".equals(u)) { acc.avatarEmoji = "🌿"; acc.avatarColor = "#72E6B8"; }
        else if ("leo".equals(u)) { acc.avatarEmoji = "🌙"; acc.avatarColor = "#A7B8FF"; }
        else if ("mei".equals(u)) { acc.avatarEmoji = "🌺"; acc.avatarColor = "#FFB18A"; }
        else { acc.avatarEmoji = "🛰️"; acc.avatarColor = "#8EDBFF"; }
        accounts.put(u, acc);
      }
    } catch (Exception e) {
      // Any read or parse error throws away entries already added, so the store is either fully
      // parsed or empty.
      accounts = new LinkedHashMap<>();
    }
  }

  public static DemoAccount get(Context ctx, String username) {
    load(ctx);
    return accounts.get(username);
  }

  public static List<DemoAccount> list(Context ctx) {
    load(ctx);
    // Returns a copy in file order, so changing the list does not change the store.
    return new ArrayList<>(accounts.values());
  }
}
