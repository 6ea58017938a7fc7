/*
 * Tests the chat screen end to end against the stub server, with real encryption. The tests play
 * both demo users, switching sessions with signIn or by swapping tokens. They seal and open
 * messages themselves with keys derived from DemoStore's fixed key pairs, then check decryption,
 * read marks, Chinese labels, location distance, the safety number, a message sealed for another
 * thread, and recovery from a failed first load.
 */
package com.dramero.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.security.PublicKey;
import java.time.Duration;

import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends AppTestBase {
  /**
   * The key comes from me's private d and peer's public x and y. The tests use key("leo",
   * "aurora") for messages in both directions of the thread.
   */
  private static SecretKey key(String me, String peer) throws Exception {
    DemoStore.DemoAccount mine = DemoStore.get(RuntimeEnvironment.getApplication(), me), theirs = DemoStore.get(RuntimeEnvironment.getApplication(), peer);
    PublicKey peerKey = Crypto.importPublicJwk(theirs.publicJwk.optString("x"), theirs.publicJwk.optString("y"));
    return Crypto.deriveAesKey(Crypto.importPrivateJwk(mine.privateJwk.optString("d")), peerKey);
  }

  /** Signs leo in, opens his thread with aurora and sends her the text sealed for that thread or for sealedFor; returns the thread's id. */
  private static String leoSends(String auroraId, String text, String sealedFor) throws Exception {
    JSONObject leo = signIn("leo");
    String conversation = Api.createConversation(auroraId).getString("id");
    // The thread id and sender id are passed into encrypt. Sealing with a different id in
    // sealedFor makes the message unreadable in this thread.
    Crypto.Encrypted sealed = Crypto.encrypt(text, key("leo", "aurora"), sealedFor == null ? conversation : sealedFor, leo.getString("id"));
    Api.sendMessage(conversation, sealed.ciphertext, sealed.iv, "n1");
    return conversation;
  }

  /** Signs in as aurora, checks the inbox row's preview and taps that thread; returns the chat's intent. */
  private static Intent unreadThreadAsAurora(String preview) throws Exception {
    signIn("aurora");
    InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
    // "1 unread" shows that the inbox has loaded leo's message.
    await(() -> find(inbox, "1 unread") != null);
    ListView list = views(inbox.getWindow().getDecorView(), ListView.class).get(0);
    // The adapter builds row 0 directly, so its preview text can be checked before the row is
    // clicked.
    android.view.View row = list.getAdapter().getView(0, null, list);
    assertEquals(preview, find(row, preview).getText().toString());
    list.performItemClick(row, 0, 0);
    return shadowOf(inbox).getNextStartedActivity();
  }

  @Test public void inboxOpensChatThatDecryptsSendsAndShowsReadMarks() throws Exception {
    JSONObject aurora = signIn("aurora");
    String conversation = leoSends(aurora.getString("id"), "hello aurora", null);
    // leo's token is kept so the test can later read the thread as leo without signing in again.
    String leoToken = Prefs.getToken();

    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, unreadThreadAsAurora("hello aurora")).setup().get();
    await(() -> find(chat, "hello aurora") != null);

    EditText input = views(chat.getWindow().getDecorView(), EditText.class).get(0);
    input.setText("hi leo");
    find(chat, "➤").performClick();
    // Aurora's own reply is shown with an "Unread" mark until leo has read it.
    await(() -> find(chat, "Unread") != null && find(chat, "hi leo") != null);

    String auroraToken = Prefs.getToken();
    Prefs.setToken(leoToken);
    // The token is swapped to leo's just for this fetch and restored at once, so the open chat
    // keeps acting as aurora.
    org.json.JSONArray seen = Api.messages(conversation, 1);
    Prefs.setToken(auroraToken);
    JSONObject reply = seen.getJSONObject(0);
    assertEquals("hi leo", Crypto.decrypt(reply.getString("ciphertext"), reply.getString("iv"), conversation, aurora.getString("id"), key("leo", "aurora")));
    // The main looper's clock is advanced by four seconds so the chat's delayed callbacks run. The
    // test then waits for the read mark after leo's fetch above.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    await(() -> find(chat, "✓✓ Read") != null);
  }

  @Test public void newChatInChineseShowsDistanceSharedLocationAndSafetyNumber() throws Exception {
    JSONObject aurora = signIn("aurora");
    // Aurora is at 39.91, 116.41 and leo at 39.9, 116.4. That is 0.01° of latitude (about 1.11 km)
    // and 0.01° of longitude at 39.9° north (about 0.85 km). sqrt(1.11² + 0.85²) gives the 1.4 km
    // checked below.
    Api.shareLocation(39.91, 116.41);
    JSONObject leo = signIn("leo");
    Api.shareLocation(39.9, 116.4);
    String conversation = Api.createConversation(aurora.getString("id")).getString("id");
    // A text starting with this prefix is shown as a shared-location card, with coordinates
    // written to five decimals.
    Crypto.Encrypted sealed = Crypto.encrypt("dramero:location{\"lat\":39.9,\"lng\":116.4}", key("leo", "aurora"), conversation, leo.getString("id"));
    Api.sendMessage(conversation, sealed.ciphertext, sealed.iv, "n1");

    signIn("aurora");
    // The language is switched after signing in, so the inbox and chat built next use Chinese
    // labels.
    Prefs.setLanguage("zh");
    InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
    await(() -> find(inbox, "1 条未读") != null);
    find(inbox, "新对话").performClick();
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    ShadowAlertDialog people = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    // leo's entry is picked from the people dialog by its exact item text.
    int index = java.util.Arrays.asList(people.getItems()).indexOf("Leo Chen  @leo");
    people.clickOnItem(index);
    await(() -> shadowOf(inbox).peekNextStartedActivity() != null);
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(inbox).getNextStartedActivity()).setup().get();
    await(() -> find(chat, "📍 共享位置\n39.90000, 116.40000") != null);
    await(() -> find(chat, "1.4 km 距你") != null);

    find(chat, "验证").performClick();
    AlertDialog safety = ShadowAlertDialog.getLatestAlertDialog();
    String expected = Crypto.fingerprint(leo.getJSONObject("publicKeyJwk").getString("x"), leo.getJSONObject("publicKeyJwk").getString("y"));
    TextView fingerprints = find(shadowOf(safety).getView(), "对方");
    // The first block before the blank line is the peer's fingerprint under its label. It must
    // equal the fingerprint computed from leo's public key.
    assertEquals("对方\n" + expected, fingerprints.getText().toString().split("\n\n")[0]);
    assertReadable(safety, fingerprints);
  }

  @Test public void messageSealedForAnotherThreadIsShownAsUndecryptable() throws Exception {
    leoSends(signIn("aurora").getString("id"), "copied from elsewhere", "another-thread");

    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, unreadThreadAsAurora("⌑ Encrypted message")).setup().get();
    // The inbox preview and the chat both show this message as undecryptable instead of showing
    // its text.
    await(() -> find(chat, "This message cannot be decrypted") != null);
  }

  @Test public void chatWhoseFirstLoadFailsLoadsOnTheNextPoll() throws Exception {
    leoSends(signIn("aurora").getString("id"), "hello aurora", null);
    Intent open = unreadThreadAsAurora("hello aurora");

    android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dramero", android.content.Context.MODE_PRIVATE);
    String address = Prefs.getServer();
    // Nothing listens on port 1, so the chat's first load fails with the unreachable-server toast.
    prefs.edit().putString("server", "http://127.0.0.1:1").commit();
    // The array lets the lambda below hand the built activity back to the test.
    ChatActivity[] chat = new ChatActivity[1];
    toastAfter(() -> chat[0] = Robolectric.buildActivity(ChatActivity.class, open).setup().get(), "Cannot reach the server. Check the address and your network.");
    prefs.edit().putString("server", address).commit();
    // With the real address restored, advancing the clock lets the next poll load the message.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    await(() -> find(chat[0], "hello aurora") != null);
  }
}
