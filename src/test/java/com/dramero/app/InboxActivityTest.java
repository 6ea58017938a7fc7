/*
 * Checks the inbox's entry points and session handling against the stub server. signedIn waits
 * until the inbox has loaded. settingsItem opens the ⋯ menu and picks an entry by position: these
 * tests use 0 for the fingerprint, 1 for language, 2 for server and 3 for sign-out. The tests
 * cover the social screen, settings, sign-out, a rejected token at start, and a people list that
 * arrives after the inbox was destroyed.
 */
package com.dramero.app;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InboxActivityTest extends AppTestBase {
  private static ActivityController<InboxActivity> signedIn() throws Exception {
    signIn("aurora");
    ActivityController<InboxActivity> controller = Robolectric.buildActivity(InboxActivity.class).setup();
    // The "one-to-one thread" summary text appears only once the conversations have loaded.
    await(() -> find(controller.get(), "one-to-one thread") != null);
    return controller;
  }

  private static ShadowAlertDialog settingsItem(InboxActivity inbox, int which) throws Exception {
    find(inbox, "⋯").performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    // Picking an item may open another dialog, so the latest one is returned.
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void socialAndSettingsOpenFromTheInbox() throws Exception {
    ActivityController<InboxActivity> controller = signedIn();
    InboxActivity inbox = controller.get();
    find(inbox, "◎").performClick();
    assertEquals(SocialActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
    JSONObject jwk = DemoStore.get(RuntimeEnvironment.getApplication(), "aurora").publicJwk;
    // Every text contains "", so this returns the first visible text view of the fingerprint
    // dialog.
    TextView fingerprint = find(settingsItem(inbox, 0).getView(), "");
    assertEquals(Crypto.fingerprint(jwk.getString("x"), jwk.getString("y")), fingerprint.getText().toString());
    assertReadable(ShadowAlertDialog.getLatestAlertDialog(), fingerprint);
    assertEquals("http://127.0.0.1:" + server.port(), settingsItem(inbox, 2).getMessage().toString());
    // Item 1 of the language dialog selects Chinese, stored as "zh".
    settingsItem(inbox, 1).clickOnItem(1);
    assertEquals("zh", Prefs.getLanguage());
    // The inbox must relabel itself in Chinese, both the button and the thread-count summary.
    await(() -> find(controller.get(), "新对话") != null && find(controller.get(), "个一对一对话") != null);
  }

  @Test public void signOutClearsTheSessionAndOpensSignIn() throws Exception {
    InboxActivity inbox = signedIn().get();
    settingsItem(inbox, 3);
    await(() -> shadowOf(inbox).peekNextStartedActivity() != null);
    assertEquals(AuthActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
    // Signing out removes the stored token as well as leaving the inbox.
    assertNull(Prefs.getToken());
  }

  @Test public void expiredSessionAtStartReturnsToSignIn() throws Exception {
    signIn("aurora");
    // The stored user stays, but the token is one the server never issued, so the inbox's first
    // request is refused.
    Prefs.setToken("expired");
    InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
    await(() -> shadowOf(inbox).peekNextStartedActivity() != null);
    assertEquals(AuthActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void peopleListArrivingAfterTheInboxClosedOpensNoDialog() throws Exception {
    ActivityController<InboxActivity> controller = signedIn();
    ShadowAlertDialog.reset();
    find(controller.get(), "New chat").performClick();
    long end = System.currentTimeMillis() + 20000;
    while (shadowOf(android.os.Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(10);
    // The activity is destroyed first and the looper run afterwards, so the posted result arrives
    // after destruction and must not open a dialog.
    controller.pause().stop().destroy();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
