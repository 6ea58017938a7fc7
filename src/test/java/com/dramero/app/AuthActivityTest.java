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
  private AuthActivity launch() {
    InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
    Intent next = shadowOf(inbox).getNextStartedActivity();
    assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(AuthActivity.class, next).setup().get();
  }

  @Test public void demoAccountSignsInAndOpensInbox() throws Exception {
    AuthActivity auth = launch();
    find(auth, "@aurora").performClick();
    await(() -> shadowOf(auth).peekNextStartedActivity() != null);
    assertEquals(InboxActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    assertNotNull(Prefs.getToken());
    assertEquals("aurora", Models.User.fromJson(new org.json.JSONObject(Prefs.getUserJson())).username);
  }

  @Test public void wrongPasswordShowsItsError() throws Exception {
    AuthActivity auth = launch();
    java.util.List<EditText> fields = views(auth.getWindow().getDecorView(), EditText.class);
    fields.get(0).setText("aurora");
    fields.get(1).setText("not-the-password");
    clickButton(auth, "Sign in");
    await(() -> find(auth, Ui.errorText("INVALID_CREDENTIALS")) != null);
  }

  private static void clickButton(AuthActivity auth, String text) {
    for (android.widget.TextView t : views(auth.getWindow().getDecorView(), android.widget.TextView.class)) if (text.equals(t.getText().toString()) && t.hasOnClickListeners()) { t.performClick(); return; }
    throw new AssertionError("no button " + text);
  }
}
