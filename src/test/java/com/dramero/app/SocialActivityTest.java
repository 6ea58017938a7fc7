/*
 * Drives SocialActivity end to end under Robolectric against the test server set up by
 * AppTestBase. Each test signs in as a demo account, opens the screen and switches tabs by
 * clicking their labels. It waits for a text that proves the tab loaded, then works dialogs,
 * toasts and started intents, and checks the outcome through direct Api calls. A test acts as a
 * second person by calling signIn again before touching that person's screen. Balances are counted
 * from the 20 coins a demo account starts with, which the recharge test confirms.
 */
package com.dramero.app;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialActivityTest extends AppTestBase {
  /**
   * setup() takes the activity through create, start and resume, so it loads at once for the
   * account just signed in.
   */
  private static SocialActivity open(String name) throws Exception {
    signIn(name);
    return Robolectric.buildActivity(SocialActivity.class).setup().get();
  }

  /**
   * The label click alone does not prove the tab's data arrived; a text that only that tab shows
   * does.
   */
  private static void tab(SocialActivity social, String label, String shown) throws Exception {
    click(social, label);
    await(() -> find(social, shown) != null);
  }

  /**
   * Signs in as b first to learn b's id, sends the request as a, then accepts as b. It accepts b's
   * first incoming request, so b must have no older pending one.
   */
  private static void befriend(String a, String b) throws Exception {
    String id = signIn(b).getString("id");
    signIn(a);
    Api.addFriend(id);
    signIn(b);
    Api.friendRequestAction(Api.friendRequests().getJSONArray("incoming").getJSONObject(0).getString("id"), "accept");
  }

  private static void button(AlertDialog dialog, int which) { dialog.getButton(which).performClick(); }

  @Test public void plazaPostIsPublishedAndOthersCanContactItsAuthor() throws Exception {
    SocialActivity aurora = open("aurora");
    await(() -> find(aurora, "Publish to plaza") != null);
    EditText composer = views(aurora.getWindow().getDecorView(), EditText.class).get(0);
    // A composer holding only spaces must publish nothing; the plaza count below must be exactly
    // one.
    composer.setText("   ");
    click(aurora, "Publish to plaza");
    composer.setText("Tea walk on Sunday?");
    toastAfter(() -> click(aurora, "Publish to plaza"), "Published");
    await(() -> find(aurora, "Tea walk on Sunday?") != null);
    assertEquals(1, Api.plaza().length());

    SocialActivity leo = open("leo");
    await(() -> find(leo, "Tea walk on Sunday?") != null);
    click(leo, "Contact");
    // The chat is started after the click returns, so the test waits for the intent before taking
    // it.
    await(() -> shadowOf(leo).peekNextStartedActivity() != null);
    Intent chat = shadowOf(leo).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals("aurora", chat.getStringExtra("peerUsername"));
  }

  @Test public void contactIsSearchedRequestedAcceptedAndShowsMoments() throws Exception {
    signIn("aurora");
    Api.createPost("Morning light over the lake", "Hangzhou");
    Api.updateProfile("Tea and maps", "Hangzhou", true, false, true, true);
    SocialActivity leo = open("leo");
    tab(leo, "Contacts", "+ Add");
    AlertDialog add = dialogAfter(() -> click(leo, "+ Add"));
    EditText query = views(shadowOf(add).getView(), EditText.class).get(0);
    // An empty search sets an error on the field and leaves the dialog open, because the same
    // dialog is searched again once the text is set.
    button(add, AlertDialog.BUTTON_POSITIVE);
    assertEquals("Enter an account or name", String.valueOf(query.getError()));
    query.setText("aurora");
    ShadowAlertDialog results = shadowOf(dialogAfter(() -> button(add, AlertDialog.BUTTON_POSITIVE)));
    toastAfter(() -> results.clickOnItem(0), "Contact request sent; waiting for approval");

    SocialActivity aurora = open("aurora");
    // Verify 1 is the button for one pending request; it must vanish once the request is accepted,
    // as the wait below checks.
    tab(aurora, "Contacts", "Verify 1");
    ShadowAlertDialog requests = shadowOf(dialogAfter(() -> click(aurora, "Verify 1")));
    AlertDialog ask = dialogAfter(() -> requests.clickOnItem(0));
    toastAfter(() -> button(ask, AlertDialog.BUTTON_POSITIVE), "Contact request accepted");
    await(() -> find(aurora, "@leo") != null && find(aurora, "Verify 1") == null);
    // Guards against a missing field being shown as the word null.
    assertNull(find(aurora, "null"));
    // The expected text has blank lines where leo's profile has no values, and Private for a city
    // that is not shown.
    assertEquals("@leo\n\n\n\n\nCity  Private", shadowOf(dialogAfter(() -> click(aurora, "Leo Chen"))).getMessage().toString());

    // Back as leo, whose screen is still open; now that they are contacts, aurora's bio appears in
    // his list.
    signIn("leo");
    tab(leo, "Contacts", "Tea and maps");
    AlertDialog profile = dialogAfter(() -> click(leo, "Aurora Lin"));
    // The profile dialog's neutral button lists the author's moments, one line per post prefixed
    // with a dot.
    AlertDialog moments = dialogAfter(() -> button(profile, AlertDialog.BUTTON_NEUTRAL));
    assertEquals("· Morning light over the lake", shadowOf(moments).getMessage().toString());
  }

  @Test public void listingIsSoldThroughEscrowAndReleasedToTheSeller() throws Exception {
    befriend("aurora", "leo");
    SocialActivity aurora = open("aurora");
    tab(aurora, "Market", "+ Sell");
    AlertDialog form = dialogAfter(() -> click(aurora, "+ Sell"));
    java.util.List<EditText> fields = views(shadowOf(form).getView(), EditText.class);
    assertReadable(form, find(shadowOf(form).getView(), "List something"));
    // Field 0 is the title and field 2 the price, in the form's order.
    fields.get(0).setText("Tea set");
    fields.get(2).setText("");
    // An empty price must be refused with the INVALID_PRICE text; the values are then typed into a
    // freshly opened form.
    toastAfter(() -> button(form, AlertDialog.BUTTON_POSITIVE), Ui.errorText("INVALID_PRICE"));
    AlertDialog again = dialogAfter(() -> click(aurora, "+ Sell"));
    fields = views(shadowOf(again).getView(), EditText.class);
    fields.get(0).setText("Tea set");
    fields.get(2).setText("5");
    toastAfter(() -> button(again, AlertDialog.BUTTON_POSITIVE), "Listed");
    await(() -> find(aurora, "My listing") != null);

    SocialActivity leo = open("leo");
    tab(leo, "Market", "Escrow buy · X5");
    AlertDialog confirm = dialogAfter(() -> click(leo, "Escrow buy · X5"));
    toastAfter(() -> button(confirm, AlertDialog.BUTTON_POSITIVE), "X coins held in escrow");
    // Leo's 20 coins minus the 5 held in escrow give the X 15 balance.
    await(() -> find(leo, "Sold") != null && find(leo, "X 15") != null);

    signIn("aurora");
    ShadowAlertDialog sales = shadowOf(dialogAfter(() -> click(aurora, "Trades")));
    AlertDialog ship = dialogAfter(() -> sales.clickOnItem(0));
    // Before shipping, the seller's order still shows its amount in escrow.
    assertTrue(shadowOf(ship).getMessage().toString().endsWith("X 5  ·  In escrow"));
    dialogAfter(() -> button(ship, AlertDialog.BUTTON_POSITIVE));
    assertEquals("Trade updated", ShadowToast.getTextOfLatestToast());

    signIn("leo");
    ShadowAlertDialog purchases = shadowOf(dialogAfter(() -> click(leo, "Trades")));
    AlertDialog receive = dialogAfter(() -> purchases.clickOnItem(0));
    // Once the trade is shipped, the buyer's positive button is Confirm receipt, which completes
    // the trade and releases the coins to the seller.
    assertEquals("Confirm receipt", receive.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    dialogAfter(() -> button(receive, AlertDialog.BUTTON_POSITIVE));
    assertEquals("Trade updated", ShadowToast.getTextOfLatestToast());

    signIn("aurora");
    tab(aurora, "Profile", "Escrow released");
    // Aurora's 20 coins plus the 5 released make X 25.
    assertEquals("X 25", find(aurora, "X 2").getText().toString());
  }

  @Test public void demoLocationShowsPeopleNearbyToContact() throws Exception {
    signIn("leo");
    // Leo's shared position lies near the demo Beijing location, so he must appear once aurora
    // uses it.
    Api.shareLocation(39.91, 116.41);
    SocialActivity aurora = open("aurora");
    tab(aurora, "Nearby", "Share your location once to see who is nearby.");
    toastAfter(() -> click(aurora, "Demo · Beijing"), "Location updated");
    await(() -> find(aurora, "Leo Chen") != null);
    assertNull(find(aurora, "null"));
    click(aurora, "Contact");
    await(() -> shadowOf(aurora).peekNextStartedActivity() != null);
    assertEquals("leo", shadowOf(aurora).getNextStartedActivity().getStringExtra("peerUsername"));
  }

  @Test public void deviceLocationIsSharedOnlyOncePermissionIsGranted() throws Exception {
    signIn("leo");
    Api.shareLocation(39.91, 116.41);
    SocialActivity aurora = open("aurora");
    tab(aurora, "Nearby", "◎ Share my location");
    click(aurora, "◎ Share my location");
    org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(aurora).getLastRequestedPermission();
    // Answering both requested permissions with -1, PERMISSION_DENIED, must fall back to the
    // demo-location hint.
    toastAfter(() -> aurora.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1}), "Location permission denied. You can use the demo location.");

    // With permission granted and a GPS fix already known, the second click shares at once.
    shadowOf(aurora.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    android.location.Location shanghai = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
    shanghai.setLatitude(31.23);
    shanghai.setLongitude(121.47);
    shanghai.setTime(System.currentTimeMillis());
    shadowOf((android.location.LocationManager) aurora.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, shanghai);
    toastAfter(() -> click(aurora, "◎ Share my location"), "Location updated");
    // Shanghai is far from leo's Beijing position, so the nearby list is empty.
    await(() -> find(aurora, "No one nearby yet.") != null);
  }

  @Test public void locationFixArrivingAfterTheScreenClosedIsDropped() throws Exception {
    signIn("aurora");
    // The controller is kept so the activity can be destroyed while its location request is still
    // open.
    org.robolectric.android.controller.ActivityController<SocialActivity> controller = Robolectric.buildActivity(SocialActivity.class).setup();
    SocialActivity aurora = controller.get();
    tab(aurora, "Nearby", "◎ Share my location");
    shadowOf(aurora.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    android.location.LocationManager manager = (android.location.LocationManager) aurora.getSystemService(Context.LOCATION_SERVICE);
    // With only GPS enabled and no known fix, the click has to wait for a fix, as its toast says.
    shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
    shadowOf(manager).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
    toastAfter(() -> click(aurora, "◎ Share my location"), "Finding your location…");
    controller.pause().stop().destroy();
    android.location.Location late = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
    late.setTime(System.currentTimeMillis());
    // A fix that arrives after destroy, followed by a run of the main looper, must not throw;
    // there is no other assertion.
    shadowOf(manager).simulateLocation(late);
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  @Test public void rechargeStaysUnpaidAndItsOrderCanBeCopiedAndCancelled() throws Exception {
    SocialActivity aurora = open("aurora");
    tab(aurora, "Profile", "Top up X coins");
    ShadowAlertDialog packages = shadowOf(dialogAfter(() -> click(aurora, "Top up X coins")));
    AlertDialog order = dialogAfter(() -> packages.clickOnItem(0));
    toastAfter(() -> button(order, AlertDialog.BUTTON_POSITIVE), Ui.errorText("RECHARGE_DEMO_DISABLED"));
    // Demo payment is refused, so the balance stays at 20.
    assertEquals(20, signIn("aurora").getInt("xcoins"));

    ShadowAlertDialog orders = shadowOf(dialogAfter(() -> click(aurora, "Recharge orders")));
    AlertDialog pending = dialogAfter(() -> orders.clickOnItem(0));
    // The pending order's positive button copies its reference, which must match the first order
    // the server lists.
    toastAfter(() -> button(pending, AlertDialog.BUTTON_POSITIVE), "Reference copied");
    String reference = Api.rechargeOrders().getJSONArray("orders").getJSONObject(0).getString("reference");
    ClipboardManager clipboard = (ClipboardManager) aurora.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(reference, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    ShadowAlertDialog again = shadowOf(dialogAfter(() -> click(aurora, "Recharge orders")));
    AlertDialog cancel = dialogAfter(() -> again.clickOnItem(0));
    // The neutral button cancels the still pending order.
    toastAfter(() -> button(cancel, AlertDialog.BUTTON_NEUTRAL), "Recharge order cancelled");
    assertEquals("cancelled", Api.rechargeOrders().getJSONArray("orders").getJSONObject(0).getString("status"));
  }

  /** The colour at the middle of the avatar as drawn. */
  private static int middle(AvatarView avatar) {
    // Bitmap.createBitmap rejects a zero width or height, so the avatar must already be laid out.
    Bitmap bitmap = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
    avatar.draw(new Canvas(bitmap));
    return bitmap.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2);
  }

  /**
   * Native graphics make draw produce real pixels, which the avatar colour check needs.
   */
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void profileTabChangesAvatarCopiesInviteCodeAndSavesSettings() throws Exception {
    SocialActivity aurora = open("aurora");
    // The post is made after the screen opened, so it shows only when the Plaza tab loads again
    // below.
    Api.createPost("Morning light over the lake", "");
    tab(aurora, "Profile", "Change avatar");
    ShadowAlertDialog options = shadowOf(dialogAfter(() -> click(aurora, "Change avatar")));
    // Item 1 of the avatar menu opens the templates; item 2 there is the third template,
    // dramero-03.
    ShadowAlertDialog templates = shadowOf(dialogAfter(() -> options.clickOnItem(1)));
    toastAfter(() -> templates.clickOnItem(2), "Avatar updated");
    assertEquals("/avatars/dramero-03.svg", Api.me().getJSONObject("user").getString("avatarImage"));
    tab(aurora, "Plaza", "Morning light over the lake");
    // The wait ends when the centre pixel of the first avatar on the plaza has the expected
    // colour, which needs the template fetched and drawn.
    await(() -> middle(views(aurora.getWindow().getDecorView(), AvatarView.class).get(0)) == 0xFFFDD835);
    tab(aurora, "Profile", "Change avatar");
    ShadowAlertDialog reset = shadowOf(dialogAfter(() -> click(aurora, "Change avatar")));
    // With a custom avatar set, item 2 of the same menu restores the default, which the server
    // reports as an empty image.
    toastAfter(() -> reset.clickOnItem(2), "Default avatar restored");
    assertEquals("", Api.me().getJSONObject("user").optString("avatarImage"));

    toastAfter(() -> click(aurora, "Copy code"), "Copied");
    ClipboardManager clipboard = (ClipboardManager) aurora.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(Api.wallet().getJSONObject("wallet").getString("referralCode"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    // The first text field on the Profile tab is the bio; clicking Show my city turns that setting
    // off, as the saved showCity false confirms.
    views(aurora.getWindow().getDecorView(), EditText.class).get(0).setText("Tea and maps");
    find(aurora, "Show my city").performClick();
    toastAfter(() -> click(aurora, "Save settings"), "Settings saved");
    JSONObject me = Api.me().getJSONObject("user");
    assertEquals("Tea and maps", me.getString("bio"));
    assertEquals(false, me.getBoolean("showCity"));
  }

  @Test public void uploadedImageBecomesTheAvatar() throws Exception {
    java.io.File png = java.io.File.createTempFile("avatar", ".png");
    // A blank 400 by 300 PNG is written with desktop ImageIO, which the JVM running Robolectric
    // provides.
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
    SocialActivity aurora = open("aurora");
    tab(aurora, "Profile", "Change avatar");
    shadowOf(dialogAfter(() -> click(aurora, "Change avatar"))).clickOnItem(0);
    Intent chooser = shadowOf(aurora).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // Returning the file as the chooser's result must upload it as a JPEG data URI, whatever its
    // source format.
    toastAfter(() -> shadowOf(aurora).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png))), "Avatar updated");
    assertTrue(Api.me().getJSONObject("user").getString("avatarImage").startsWith("data:image/jpeg;base64,"));
  }
}
