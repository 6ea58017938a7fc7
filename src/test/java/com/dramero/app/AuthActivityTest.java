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
    EditText[] fields = fieldsOf(auth);
    fields[0].setText("aurora");
    fields[1].setText("not-the-password");
    clickButton(auth, "Sign in");
    await(() -> find(auth, Ui.errorText("INVALID_CREDENTIALS")) != null);
  }

  private static EditText[] fieldsOf(AuthActivity auth) {
    java.util.List<EditText> out = new java.util.ArrayList<>();
    collect(auth.getWindow().getDecorView(), out);
    return out.toArray(new EditText[0]);
  }

  private static void collect(android.view.View v, java.util.List<EditText> out) {
    if (v instanceof EditText) out.add((EditText) v);
    if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
  }

  private static void clickButton(AuthActivity auth, String text) {
    java.util.List<android.widget.TextView> all = new java.util.ArrayList<>();
    texts(auth.getWindow().getDecorView(), all);
    for (android.widget.TextView t : all) if (text.equals(t.getText().toString()) && t.hasOnClickListeners()) { t.performClick(); return; }
    throw new AssertionError("no button " + text);
  }

  private static void texts(android.view.View v, java.util.List<android.widget.TextView> out) {
    if (v instanceof android.widget.TextView) out.add((android.widget.TextView) v);
    if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) texts(((android.view.ViewGroup) v).getChildAt(i), out);
  }
}
