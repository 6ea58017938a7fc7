/* Shared setup for the Robolectric tests: a fresh stub server per test and helpers to wait for the app's worker threads. */
package com.dramero.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dramero.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public abstract class AppTestBase {
  protected StubServer server;

  @Before public void startServer() throws Exception {
    server = StubServer.start(0);
    RuntimeEnvironment.getApplication().getSharedPreferences("dramero", Context.MODE_PRIVATE).edit()
        .putString("server", "http://127.0.0.1:" + server.port()).putString("language", "en").commit();
    Prefs.init(RuntimeEnvironment.getApplication());
  }

  @After public void stopServer() { server.stop(); }

  /** Signs a demo account in through the API and keeps its user as the app does; the session is replaced without a gap. */
  protected static JSONObject signIn(String name) throws Exception {
    JSONObject user = Api.login(name, name + "-demo-2026").getJSONObject("user");
    Prefs.setUserJson(user.toString());
    return user;
  }

  protected static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(20);
    }
    fail("condition not met in time");
  }

  /** Every view of the given type under root, in layout order. */
  static <T extends View> List<T> views(View root, Class<T> type) {
    List<T> out = new ArrayList<>();
    if (type.isInstance(root)) out.add(type.cast(root));
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
    return out;
  }

  /** The first text view under root that contains the text and that neither it nor a parent hides. */
  protected static TextView find(View root, String text) {
    for (TextView view : views(root, TextView.class)) if (view.getText().toString().contains(text) && !hidden(view)) return view;
    return null;
  }

  private static boolean hidden(View view) {
    for (Object at = view; at instanceof View; at = ((View) at).getParent()) if (((View) at).getVisibility() != View.VISIBLE) return true;
    return false;
  }

  protected static TextView find(Activity activity, String text) { return find(activity.getWindow().getDecorView(), text); }

  /** Clicks the clickable view whose whole text is the given one. */
  protected static void click(Activity activity, String text) {
    for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) if (text.equals(view.getText().toString()) && view.hasOnClickListeners()) { view.performClick(); return; }
    throw new AssertionError("no button " + text);
  }

  /** Fails unless the text is lighter than the background of the dialog's theme and reads against it at 4.5:1 or more. */
  protected static void assertReadable(AlertDialog dialog, TextView text) {
    TypedValue background = new TypedValue();
    dialog.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
    float light = Color.luminance(text.getCurrentTextColor()), dark = Color.luminance(background.data);
    assertTrue("contrast " + (light + 0.05) / (dark + 0.05), (light + 0.05) / (dark + 0.05) >= 4.5);
  }

  /** Runs the action and waits for the dialog it opens. */
  protected static AlertDialog dialogAfter(Runnable action) throws InterruptedException {
    ShadowAlertDialog.reset();
    action.run();
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Runs the action and waits for a toast with the given text. */
  protected static void toastAfter(Runnable action, String text) throws InterruptedException {
    ShadowToast.reset();
    action.run();
    await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
  }
}
