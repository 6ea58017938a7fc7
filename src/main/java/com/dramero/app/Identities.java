/*
 * Works out the key identity for the signed-in user from one of three sources, tried in order:
 * bundled demo keys, a key pair saved in Prefs under the user id, or a newly generated pair that
 * is saved straight away. In each branch, if the public key the server holds for the user
 * (me.publicKeyJwk) does not match the local one on x and y, Api.updateKeys uploads the local key.
 * generate and save let callers create a pair and store it as separate steps.
 */
package com.dramero.app;

import android.content.Context;

import java.security.KeyPair;
import java.security.PrivateKey;

import org.json.JSONObject;

public final class Identities {
  public static class Identity {
    public final PrivateKey privateKey;
    public final JSONObject publicJwk;
    public final boolean demo;
    Identity(PrivateKey k, JSONObject j, boolean d) { this.privateKey = k; this.publicJwk = j; this.demo = d; }

    /**
     * Any exception while computing the fingerprint gives a dash instead of propagating.
     */
    public String fingerprint() {
      try { return Crypto.fingerprint(publicJwk.optString("x"), publicJwk.optString("y")); }
      catch (Exception e) { return "—"; }
    }
  }

  public static class Generated {
    public final String privatePkcs8;
    public final JSONObject publicJwk;
    Generated(String p, JSONObject j) { this.privatePkcs8 = p; this.publicJwk = j; }
  }

  private Identities() {}

  // Demo accounts use their bundled keys; otherwise stored keys are reused or a new pair is generated.
  public static Identity ensure(Context ctx, Models.User me) throws Exception {
    DemoStore.load(ctx);
    DemoStore.DemoAccount demo = DemoStore.get(ctx, me.username);
    if (demo != null) {
      // Only the "d" member of the demo private JWK is passed to the import.
      PrivateKey pk = Crypto.importPrivateJwk(demo.privateJwk.optString("d"));
      if (!sameKey(me.publicKeyJwk, demo.publicJwk)) {
        Api.updateKeys(demo.publicJwk);
      }
      return new Identity(pk, demo.publicJwk, true);
    }

    String storedPriv = Prefs.getPrivateKey(me.id);
    String storedPub = Prefs.getPublicKey(me.id);
    // Both halves must be stored; if only one exists, the code falls through and a new pair
    // overwrites both.
    if (storedPriv != null && storedPub != null) {
      PrivateKey pk = Crypto.importPkcs8(storedPriv);
      JSONObject pub = new JSONObject(storedPub);
      if (!sameKey(me.publicKeyJwk, pub)) Api.updateKeys(pub);
      return new Identity(pk, pub, false);
    }

    Generated g = generate();
    // The pair is saved before the upload, so if updateKeys throws, the next call reuses it and
    // the sameKey check triggers the upload again.
    Prefs.setPrivateKey(me.id, g.privatePkcs8);
    Prefs.setPublicKey(me.id, g.publicJwk.toString());
    Api.updateKeys(g.publicJwk);
    return new Identity(Crypto.importPkcs8(g.privatePkcs8), g.publicJwk, false);
  }

  public static Generated generate() throws Exception {
    KeyPair kp = Crypto.generateKeyPair();
    return new Generated(Crypto.exportPkcs8(kp.getPrivate()), new JSONObject(Crypto.publicJwk(kp.getPublic())));
  }

  public static void save(String userId, Generated g) {
    Prefs.setPrivateKey(userId, g.privatePkcs8);
    Prefs.setPublicKey(userId, g.publicJwk.toString());
  }

  private static boolean sameKey(JSONObject a, JSONObject b) {
    // A missing key on either side counts as a mismatch, so a user with no server key always gets
    // an upload; only x and y are compared.
    if (a == null || b == null) return false;
    return a.optString("x").equals(b.optString("x")) && a.optString("y").equals(b.optString("y"));
  }
}
