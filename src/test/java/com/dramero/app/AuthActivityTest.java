/*
 * Drives the sign-in screen against the stub server. Each test reaches AuthActivity the way a user
 * does, through the redirect from an inbox opened without a session. The tests check a one-tap
 * demo sign-in, a wrong password, and the whole register path: a rejected email, a mailed code, a
 * refused resend, a refused sign-in that switches to verify, a wrong code, and finally the right
 * code.
 */
package com.dramero.app;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest extends AppTestBase {
  /**
   * startServer stores only the server and language, so no token exists. The inbox must therefore
   * redirect to sign-in, and that redirect intent starts AuthActivity.
   */
  private AuthActivity launch() {
    InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
    Intent next = shadowOf(inbox).getNextStartedActivity();
    assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(AuthActivity.class, next).setup().get();
  }

  @Test public void demoAccountSignsInAndOpensInbox() throws Exception {
    AuthActivity auth = launch();
    find(auth, "@aurora").performClick();
    // login runs on the worker thread, so the test polls until finishWith starts the inbox.
    await(() -> shadowOf(auth).peekNextStartedActivity() != null);
    assertEquals(InboxActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    assertNotNull(Prefs.getToken());
    assertEquals("aurora", Models.User.fromJson(new org.json.JSONObject(Prefs.getUserJson())).username);
  }

  @Test public void wrongPasswordShowsItsError() throws Exception {
    AuthActivity auth = launch();
    // In sign-in mode the only fields in the tree are username (index 0) and password (index 1).
    java.util.List<EditText> fields = views(auth.getWindow().getDecorView(), EditText.class);
    fields.get(0).setText("aurora");
    fields.get(1).setText("not-the-password");
    click(auth, "Sign in");
    await(() -> find(auth, Ui.errorText("INVALID_CREDENTIALS")) != null);
  }

  @Test public void registerThenVerifyWithTheMailedCode() throws Exception {
    AuthActivity auth = launch();
    click(auth, "No account? Register");
    java.util.List<EditText> fields = views(auth.getWindow().getDecorView(), EditText.class);
    fields.get(0).setText("mira");
    fields.get(1).setText("Mira");
    // The server rejects this address, and the form stays in register mode with every field still
    // filled. That lets the test fix only the email and press Register again.
    fields.get(2).setText("not-an-email");
    fields.get(3).setText("mira-pass-2026");
    click(auth, "Register");
    await(() -> find(auth, Ui.errorText("INVALID_EMAIL")) != null);
    fields.get(2).setText("mira@example.com");
    click(auth, "Register");
    await(() -> find(auth, "Verify your email") != null);
    // Exactly one mail is expected after the successful register. Its entry holds the code used
    // further down.
    assertEquals(1, server.outbox.size());

    click(auth, "Resend code");
    // An immediate resend is refused with CODE_RECENTLY_SENT. The form stays in verify mode.
    await(() -> find(auth, Ui.errorText("CODE_RECENTLY_SENT")) != null);
    click(auth, "Back to sign in");
    fields = views(auth.getWindow().getDecorView(), EditText.class);
    fields.get(1).setText("mira-pass-2026");
    click(auth, "Sign in");
    // The refused sign-in switches the form to verify with the same name. Verify shows username
    // and code, so index 1 is the code field.
    await(() -> find(auth, Ui.errorText("EMAIL_NOT_VERIFIED")) != null);
    EditText code = views(auth.getWindow().getDecorView(), EditText.class).get(1);
    // The code is the second space-separated word of the mailed entry. The test types whichever of
    // the two constants differs from it, to get a guaranteed wrong code.
    code.setText("000000".equals(server.outbox.get(0).split(" ")[1]) ? "111111" : "000000");
    click(auth, "Verify");
    await(() -> find(auth, Ui.errorText("INVALID_CODE")) != null);
    code.setText(server.outbox.get(0).split(" ")[1]);
    click(auth, "Verify");
    await(() -> shadowOf(auth).peekNextStartedActivity() != null);
    String id = Models.User.fromJson(new org.json.JSONObject(Prefs.getUserJson())).id;
    // The key pair saved at register time under the new user's id must still be there after
    // verification.
    assertNotNull(Prefs.getPrivateKey(id));
  }
}
