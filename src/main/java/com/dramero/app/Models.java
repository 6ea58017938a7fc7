/*
 * Plain records parsed from the server's JSON replies: a user, a conversation with its peer and
 * last message, and an encrypted message. text, failed, preview and previewFailed are filled on
 * the device after decryption and are never read from JSON.
 */
package com.dramero.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Models {
  private Models() {}

  /** optString maps a JSON null to "null", so nullable strings are read through this. */
  static String str(JSONObject o, String key) {
    return o.isNull(key) ? "" : o.optString(key, "");
  }

  public static class User {
    public String id;
    public String username;
    public String displayName;
    public JSONObject publicKeyJwk;
    public int xcoins;
    public int referralCount;
    public String bio;
    public String city;
    public boolean showCity;
    public boolean discoverable;
    public boolean allowPlazaContact;
    public boolean allowMarketContact;
    public String avatarEmoji;
    public String avatarColor;
    public String avatarImage;
    public String headline;

    public static User fromJson(JSONObject o) {
      User u = new User();
      u.id = str(o, "id");
      u.username = str(o, "username");
      u.displayName = o.isNull("displayName") ? u.username : o.optString("displayName", u.username);
      u.publicKeyJwk = o.optJSONObject("publicKeyJwk");
      u.xcoins = o.optInt("xcoins");
      u.referralCount = o.optInt("referralCount");
      u.bio = str(o, "bio");
      u.city = str(o, "city");
      u.showCity = o.optBoolean("showCity");
      u.discoverable = o.optBoolean("discoverable");
      u.allowPlazaContact = o.optBoolean("allowPlazaContact");
      u.allowMarketContact = o.optBoolean("allowMarketContact");
      u.avatarEmoji = str(o, "avatarEmoji");
      u.avatarColor = str(o, "avatarColor");
      u.avatarImage = str(o, "avatarImage");
      u.headline = str(o, "headline");
      return u;
    }
  }

  public static class Message {
    public int id;
    public String conversationId;
    public String senderId;
    public String ciphertext;
    public String iv;
    public String createdAt;
    public String readAt;
    public String text;
    public boolean failed;

    public static Message fromJson(JSONObject o) {
      if (o == null) return null;
      Message m = new Message();
      m.id = o.optInt("id");
      m.conversationId = str(o, "conversationId");
      m.senderId = str(o, "senderId");
      m.ciphertext = str(o, "ciphertext");
      m.iv = str(o, "iv");
      m.createdAt = str(o, "createdAt");
      m.readAt = str(o, "readAt");
      return m;
    }
  }

  public static class Conversation {
    public String id;
    public User peer;
    public Message lastMessage;
    public String updatedAt;
    public int unreadCount;
    public String preview;
    public boolean previewFailed;

    /** Null when the object or its peer is missing. */
    public static Conversation fromJson(JSONObject o) {
      if (o == null || o.optJSONObject("peer") == null) return null;
      Conversation c = new Conversation();
      c.id = str(o, "id");
      c.peer = User.fromJson(o.optJSONObject("peer"));
      c.lastMessage = Message.fromJson(o.optJSONObject("lastMessage"));
      c.updatedAt = str(o, "updatedAt");
      c.unreadCount = o.optInt("unreadCount");
      return c;
    }

    /** Skips entries that do not parse; a null array gives an empty list. */
    public static List<Conversation> list(JSONArray a) {
      List<Conversation> out = new ArrayList<>();
      if (a == null) return out;
      for (int i = 0; i < a.length(); i++) {
        Conversation c = fromJson(a.optJSONObject(i));
        if (c != null) out.add(c);
      }
      return out;
    }
  }
}
