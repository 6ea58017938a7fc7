/*
 * The sign-in screen that every other screen falls back to without a session. It has three modes:
 * sign in, register and verify. Register generates the device's key pair first, sends only the
 * public JWK and saves the pair under the new user id, so the verify step (or a later sign-in)
 * finds it through Identities.ensure. A sign-in refused with EMAIL_NOT_VERIFIED switches to verify
 * mode for the same username. Demo accounts from DemoStore sign in with one tap. Network calls
 * run on one worker thread and report back through runOnUiThread.
 */
package com.dramero.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Each field below is created once in onCreate and moved in and out of form by showMode, so text
 * typed in one mode is still there in the next. For example, the username typed for register is
 * the one verify sends.
 */
public class AuthActivity extends Activity {
  /**
   * A single worker thread runs jobs one at a time in the order they were queued, so two quick
   * taps never send overlapping requests.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * One of "login", "register" or "verify". showMode sets it, and run's error handler reads it to
   * decide whether to switch to verify.
   */
  private String mode = "login";
  private LinearLayout form;
  private TextView status;
  private EditText username, displayName, email, password, referral, code;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Prefs getters need init first, and everything below, including the demo chips and the
    // network calls, reads from Prefs.
    Prefs.init(this);
    Ui.init(this);
    getWindow().setStatusBarColor(Ui.BG);
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(Ui.BG);
    LinearLayout root = Ui.column(this);
    root.setPadding(Ui.dp(this, 22), Ui.dp(this, 28), Ui.dp(this, 22), Ui.dp(this, 22));
    scroll.addView(root);
    setContentView(scroll);

    LinearLayout top = Ui.row(this);
    top.addView(new LogoView(this), new LinearLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 32)));
    top.addView(Ui.space(this, 9, 1));
    top.addView(Ui.label(this, "Dramero", 20, Ui.TEXT));
    root.addView(top);
    root.addView(Ui.space(this, 1, 14));
    root.addView(Ui.text(this, Ui.t("端到端加密的私密通讯", "End-to-end encrypted private messenger"), 11, Ui.MUTED));
    root.addView(Ui.space(this, 1, 16));

    username = Ui.field(this, Ui.t("用户名", "Username"));
    displayName = Ui.field(this, Ui.t("显示名称", "Display name"));
    email = Ui.field(this, Ui.t("邮箱", "Email"));
    email.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    password = Ui.passwordField(this, Ui.t("密码", "Password"));
    referral = Ui.field(this, Ui.t("邀请码（可选）", "Invite code (optional)"));
    code = Ui.field(this, Ui.t("邮箱验证码", "Email verification code"));
    code.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
    form = Ui.column(this);
    root.addView(form);
    status = Ui.text(this, "", 10, Ui.PEACH);
    root.addView(status);

    root.addView(Ui.space(this, 1, 22));
    root.addView(Ui.eyebrow(this, Ui.t("演示账号", "Demo accounts")));
    root.addView(Ui.space(this, 1, 8));
    for (DemoStore.DemoAccount demo : DemoStore.list(this)) {
      // An account with an empty nameZh shows only its displayName. Otherwise both names go
      // through Ui.t, like every other label on the screen.
      String name = demo.nameZh.isEmpty() ? demo.displayName : Ui.t(demo.nameZh, demo.displayName);
      TextView chip = Ui.smallButton(this, demo.avatarEmoji + "  " + name + "  @" + demo.username);
      // The chip switches the form to sign-in before calling login. That way the visible form
      // matches the request, and an EMAIL_NOT_VERIFIED reply can still switch to verify, which run
      // skips only when mode is already "verify".
      chip.setOnClickListener(v -> { username.setText(demo.username); password.setText(demo.password); showMode("login"); login(); });
      root.addView(chip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      root.addView(Ui.space(this, 1, 6));
    }
    // Sign-in is the starting mode, so the form starts with just username and password.
    showMode("login");
  }

  private void showMode(String next) {
    mode = next;
    form.removeAllViews();
    status.setText("");
    boolean register = "register".equals(mode), verify = "verify".equals(mode);
    // Verify takes precedence over register in each of these ternaries, although at most one of
    // the two flags is true for a given mode.
    form.addView(Ui.title(this, verify ? Ui.t("验证邮箱", "Verify your email") : register ? Ui.t("创建账号", "Create an account") : Ui.t("登录", "Sign in"), 22));
    // Fields are added in this fixed order. Register shows username, display name, email, password
    // and invite code. Sign-in shows username and password. Verify shows username and code. The
    // tests pick fields by these positions.
    addField(username);
    if (register) { addField(displayName); addField(email); }
    if (!verify) addField(password);
    if (register) addField(referral);
    if (verify) addField(code);
    form.addView(Ui.space(this, 1, 14));
    TextView primary = Ui.button(this, verify ? Ui.t("验证", "Verify") : register ? Ui.t("注册", "Register") : Ui.t("登录", "Sign in"), true);
    // verify and register are fixed when the form is built, so a click runs the action of the mode
    // the form was built for.
    primary.setOnClickListener(v -> { if (verify) verify(); else if (register) register(); else login(); });
    form.addView(primary);
    form.addView(Ui.space(this, 1, 8));
    if (verify) {
      TextView resend = Ui.button(this, Ui.t("重新发送验证码", "Resend code"), false);
      resend.setOnClickListener(v -> resend());
      form.addView(resend);
      form.addView(Ui.space(this, 1, 8));
    }
    // From sign-in this button goes to register. From register or verify it goes back to sign-in,
    // so verify is reached only through the register reply or a refused sign-in.
    TextView other = Ui.button(this, "login".equals(mode) ? Ui.t("没有账号？注册", "No account? Register") : Ui.t("返回登录", "Back to sign in"), false);
    other.setOnClickListener(v -> showMode("login".equals(mode) ? "register" : "login"));
    form.addView(other);
  }

  private void addField(EditText field) {
    // Adding a view that already has a parent throws IllegalStateException, so the field is
    // detached first.
    if (field.getParent() != null) ((ViewGroup) field.getParent()).removeView(field);
    form.addView(Ui.space(this, 1, 10));
    form.addView(field);
  }

  /**
   * Surrounding spaces are dropped from every field read this way; the password fields are read
   * directly instead.
   */
  private static String value(EditText field) { return field.getText().toString().trim(); }

  private void login() {
    // Lowercasing with Locale.ROOT gives the same result on every device locale. For example,
    // "Aurora" becomes "aurora" even where the locale maps "I" to a dotless letter.
    String name = value(username).toLowerCase(java.util.Locale.ROOT);
    // The password is read untrimmed, so leading or trailing spaces count as part of it.
    String pass = password.getText().toString();
    // The lowercased name goes to run so that, if the server answers EMAIL_NOT_VERIFIED, the
    // verify form is filled with exactly the name that was sent.
    run(() -> finishWith(Api.login(name, pass)), name);
  }

  private void register() {
    String name = value(username).toLowerCase(java.util.Locale.ROOT);
    String display = value(displayName), mail = value(email), pass = password.getText().toString(), invite = value(referral);
    run(() -> {
      // Keys are generated on the worker thread before the request. Only keys.publicJwk leaves the
      // device.
      Identities.Generated keys = Identities.generate();
      JSONObject reply = Api.register(name, display, mail, pass, invite, keys.publicJwk);
      JSONObject raw = reply.optJSONObject("user");
      // The pair is stored under the returned id even when verification is still required, so a
      // later verify or sign-in finds it.
      if (raw != null) Identities.save(raw.optString("id"), keys);
      // A reply with a user and no verificationRequired flag signs in at once. A missing user, or
      // a true flag, falls through to the verify form.
      if (raw != null && !reply.optBoolean("verificationRequired")) { finishWith(reply); return; }
      // Views may only be touched on the UI thread. showMode clears status, so the message is set
      // after it.
      runOnUiThread(() -> { showMode("verify"); status.setText(Ui.t("验证码已发送到你的邮箱。", "A code was sent to your email.")); });
    }, name);
  }

  private void verify() {
    String name = value(username).toLowerCase(java.util.Locale.ROOT), digits = value(code);
    // The code is trimmed, so pasted digits with spaces around them still match.
    run(() -> finishWith(Api.verify(name, digits)), name);
  }

  private void resend() {
    String name = value(username);
    run(() -> { Api.resend(name); runOnUiThread(() -> status.setText(Ui.t("验证码已重新发送。", "The code was sent again."))); }, name);
  }

  /** Ensures the key pair, saves the signed-in user and opens the inbox as the only screen in the task. */
  private void finishWith(JSONObject reply) throws Exception {
    JSONObject raw = reply.optJSONObject("user");
    // The screen stays open with REQUEST_FAILED when the reply has no user or no session token is
    // stored after the call.
    if (raw == null || Prefs.getToken() == null) { runOnUiThread(() -> status.setText(Ui.errorText("REQUEST_FAILED"))); return; }
    // Keys are ensured before the user JSON is saved. If ensure throws, run reports the error and
    // no signed-in user is stored.
    Identities.ensure(this, Models.User.fromJson(raw));
    Prefs.setUserJson(raw.toString());
    runOnUiThread(() -> {
      Intent intent = new Intent(this, InboxActivity.class);
      // CLEAR_TASK needs NEW_TASK alongside it. Together they leave the inbox as the only
      // activity, so Back cannot return here.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
      finish();
    });
  }

  /**
   * Unlike Runnable, this lets the lambdas passed to run call methods that throw checked
   * exceptions.
   */
  private interface Job { void run() throws Exception; }

  /**
   * The job runs on io, and its outcome is shown in status. name is kept only for the
   * EMAIL_NOT_VERIFIED switch below.
   */
  private void run(Job job, String name) {
    // The keyboard is hidden first, so the status line below the form is visible while the request
    // runs.
    Ui.hideKeyboard(this);
    status.setText(Ui.t("请稍候…", "Please wait…"));
    io.execute(() -> {
      try { job.run(); }
      catch (ApiException e) {
        runOnUiThread(() -> {
          // The switch to verify happens before the status is set, because showMode clears status.
          // Already being in verify mode skips the switch, so a wrong code keeps what the user
          // typed.
          if ("EMAIL_NOT_VERIFIED".equals(e.code) && !"verify".equals(mode)) { username.setText(name); showMode("verify"); }
          status.setText(Ui.errorText(e.code));
        });
      } catch (Exception e) { runOnUiThread(() -> status.setText(Ui.errorText("NETWORK"))); }
    });
  }

  /**
   * shutdownNow interrupts a running job and drops any queued ones once the screen is gone.
   */
  @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
