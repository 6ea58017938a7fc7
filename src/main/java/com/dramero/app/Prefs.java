/*
 * Keeps the app's small settings in one SharedPreferences file: the server base URL, the session
 * token, the signed-in user's JSON, the interface language and the key pair saved per user id.
 * init must run once before any getter; later calls keep the first application context.
 */
package com.dramero.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
  private static SharedPreferences prefs;

  private Prefs() {}

  public static synchronized void init(Context ctx) {
    prefs = ctx.getApplicationContext().getSharedPreferences("dramero", Context.MODE_PRIVATE);
  }

  /** The stored "server" value, or BuildConfig.DEFAULT_SERVER_URL when none was set. */
  public static String getServer() {
    String server = prefs.getString("server", null);
    return server == null || server.isEmpty() ? BuildConfig.DEFAULT_SERVER_URL : server;
  }

  public static String getToken() { return prefs.getString("token", null); }

  /** A null or empty token removes the stored one. */
  public static void setToken(String token) {
    if (token == null || token.isEmpty()) prefs.edit().remove("token").apply();
    else prefs.edit().putString("token", token).apply();
  }

  public static String getUserJson() { return prefs.getString("user", null); }

  public static void setUserJson(String json) { prefs.edit().putString("user", json).apply(); }

  /** "zh", "en" or "bi" (both), bilingual by default. */
  public static String getLanguage() { return prefs.getString("language", "bi"); }

  public static void setLanguage(String language) { prefs.edit().putString("language", language).apply(); }

  public static String getPrivateKey(String userId) { return prefs.getString("privateKey." + userId, null); }

  public static void setPrivateKey(String userId, String pkcs8) { prefs.edit().putString("privateKey." + userId, pkcs8).apply(); }

  public static String getPublicKey(String userId) { return prefs.getString("publicKey." + userId, null); }

  public static void setPublicKey(String userId, String jwk) { prefs.edit().putString("publicKey." + userId, jwk).apply(); }

  /** Drops the token and user; saved key pairs stay so the next sign-in can decrypt old messages. */
  public static void clearSession() { prefs.edit().remove("token").remove("user").apply(); }
}
