/*
 * Checks two account rules against the test server. A failed login leaves the stored session
 * alone, while a 401 from a later call clears it. A device without the registered key pair makes a
 * new one, uploads it in place of the server's copy and reuses it afterwards.
 */
package com.dramero.app;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SessionAndKeysTest extends AppTestBase {
  private interface Call { void run() throws Exception; }

  /**
   * Passes only when the call throws ApiException with this code; if the call returns, the
   * AssertionError is not an ApiException, so it escapes the catch and fails the test.
   */
  private static void expect(String code, Call call) throws Exception {
    try { call.run(); throw new AssertionError("expected " + code); }
    catch (ApiException e) { assertEquals(code, e.code); }
  }

  @Test public void failedLoginKeepsTheSessionAndA401ClearsIt() throws Exception {
    signIn("aurora");
    String session = Prefs.getToken();
    expect("INVALID_CREDENTIALS", () -> Api.login("aurora", "wrong-password"));
    assertEquals(session, Prefs.getToken());
    // After logout the old token is put back, so the client holds a session the server no longer
    // accepts and me must answer UNAUTHORIZED.
    Api.logout();
    Prefs.setToken(session);
    expect("UNAUTHORIZED", Api::me);
    assertNull(Prefs.getToken());
  }

  @Test public void ownKeysAreKeptOnThisDeviceAndUploadedWhenTheServerHoldsOthers() throws Exception {
    Identities.Generated registered = Identities.generate();
    Api.register("mira", "Mira", "mira@example.com", "mira-pass-2026", "", registered.publicJwk);
    // A second device: the registered pair was never saved here.
    JSONObject user = Api.verify("mira", server.outbox.get(0).split(" ")[1]).getJSONObject("user");
    Models.User mira = Models.User.fromJson(user);

    Identities.Identity fresh = Identities.ensure(RuntimeEnvironment.getApplication(), mira);
    JSONObject held = Api.me().getJSONObject("user").getJSONObject("publicKeyJwk");
    assertNotEquals(registered.publicJwk.getString("x"), fresh.publicJwk.getString("x"));
    assertEquals(fresh.publicJwk.getString("x"), held.getString("x"));

    Identities.Identity again = Identities.ensure(RuntimeEnvironment.getApplication(), mira);
    assertEquals(fresh.publicJwk.toString(), again.publicJwk.toString());
    assertEquals(fresh.fingerprint(), Crypto.fingerprint(held.getString("x"), held.getString("y")));
  }
}
