package com.dramero.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dramero.app.Identities.Identity;
import com.dramero.app.Models.Message;
import com.dramero.app.Models.User;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends Activity {
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<Message> messages = new ArrayList<>();
  private User user;
  private String conversationId;
  private String peerId;
  private String peerName;
  private String peerUsername;
  private String peerEmoji;
  private String peerColor;
  private String peerImage;
  private String peerHeadline;

  private JSONObject peerPublicJwk;
  private Identity identity;
  private int latestId = 0;
  private ScrollView scrollView;
  private LinearLayout messageContainer;
  private EditText input;
  private TextView send;
  private TextView distanceView;
  private TextView syncView;
  private boolean paused = false;
  private boolean sending = false;
  private boolean initialLoaded = false;

  private final Runnable pollRunnable = new Runnable() {
    @Override public void run() {
      if (paused) return;
      if (!initialLoaded) { loadInitial(); return; }
      pollMessages();
      handler.postDelayed(this, 3000);
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Prefs.init(this);
    Ui.init(this);
    DemoStore.load(this);
    String json = Prefs.getUserJson();
    if (Prefs.getToken() == null || json == null) { goAuth(); return; }
    try { user = User.fromJson(new JSONObject(json)); } catch (Exception ex) { goAuth(); return; }

    Intent intent = getIntent();
    conversationId = intent.getStringExtra("conversationId");
    peerId = intent.getStringExtra("peerId");
    peerName = intent.getStringExtra("peerName");
    peerUsername = intent.getStringExtra("peerUsername");
    peerEmoji = intent.getStringExtra("peerEmoji");
    peerColor = intent.getStringExtra("peerColor");
    peerImage = intent.getStringExtra("peerImage");
    peerHeadline = intent.getStringExtra("peerHeadline");
    try {
      String raw = intent.getStringExtra("peerPublicJwk");
      peerPublicJwk = raw == null || raw.isEmpty() ? null : new JSONObject(raw);
    } catch (Exception ignored) { peerPublicJwk = null; }
    buildUi();
    loadInitial();
  }

  private void buildUi() {
    getWindow().setStatusBarColor(Ui.BG);
    getWindow().setNavigationBarColor(Ui.BG);
    LinearLayout root = Ui.column(this);
    root.setBackgroundColor(Ui.BG);
    setContentView(root);

    LinearLayout top = Ui.row(this);
    top.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
    top.setBackgroundColor(Color.parseColor("#080D11"));
    TextView back = Ui.iconButton(this, "‹", 26);
    back.setOnClickListener(v -> finish());
    top.addView(back);

    AvatarView avatar = new AvatarView(this);
    avatar.setData(peerEmoji, peerColor, peerImage);
    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40));
    ap.leftMargin = Ui.dp(this, 4);
    top.addView(avatar, ap);
    LinearLayout names = Ui.column(this);
    LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    np.leftMargin = Ui.dp(this, 10);
    names.addView(Ui.label(this, peerName == null ? "Dramero" : peerName, 15, Ui.TEXT));
    names.addView(Ui.text(this, "🔒 " + Ui.t("端到端加密", "End-to-end encrypted"), 8.5f, Ui.MUTED));
    distanceView = Ui.text(this, "", 8, Ui.MINT);
    distanceView.setVisibility(View.GONE);
    names.addView(distanceView);
    top.addView(names, np);
    TextView verify = Ui.smallButton(this, Ui.t("验证", "Verify"));
    verify.setTextSize(9);
    verify.setOnClickListener(v -> showVerification());
    top.addView(verify);
    root.addView(top);
    root.addView(Ui.divider(this));

    FrameLayout list = new FrameLayout(this);
    root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    scrollView = new ScrollView(this);
    scrollView.setFillViewport(true);
    scrollView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#0B1116"), Ui.BG}));
    scrollView.setVerticalScrollBarEnabled(false);
    messageContainer = Ui.column(this);
    messageContainer.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 14));
    scrollView.addView(messageContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    list.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    syncView = Ui.text(this, Ui.t("正在解密消息…", "Decrypting messages…"), 10, Ui.MINT);
    FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    list.addView(syncView, sp);

    root.addView(composer());
  }

  private LinearLayout composer() {
    LinearLayout wrap = Ui.column(this);
    wrap.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
    wrap.setBackgroundColor(Color.parseColor("#080D11"));
    LinearLayout row = Ui.row(this);
    row.setBackground(Ui.box(Ui.PANEL_3, Ui.dp(this, 16), 1, Ui.LINE));
    row.setPadding(Ui.dp(this, 5), Ui.dp(this, 4), Ui.dp(this, 5), Ui.dp(this, 4));
    input = new EditText(this);
    input.setHint(Ui.t("写下只属于你们的话…", "Write something only they will read…"));
    input.setTextSize(13);
    input.setTextColor(Ui.TEXT);
    input.setHintTextColor(Ui.MUTED_2);
    input.setTypeface(Ui.SANS);
    input.setBackgroundColor(Color.TRANSPARENT);
    input.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    input.setMaxLines(4);
    input.setImeOptions(EditorInfo.IME_ACTION_SEND);
    input.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_SEND) { sendMessage(); return true; }
      return false;
    });
    row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    send = Ui.label(this, "➤", 18, Color.parseColor("#06100C"));
    send.setGravity(Gravity.CENTER);
    send.setBackground(Ui.box(Ui.MINT, Ui.dp(this, 12), 0, 0));
    send.setOnClickListener(v -> sendMessage());
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40));
    sp.leftMargin = Ui.dp(this, 4);
    row.addView(send, sp);
    wrap.addView(row);
    TextView tip = Ui.text(this, Ui.t("消息在离开此设备前已加密", "Encrypted before it leaves this device"), 8, Ui.MUTED_2);
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tp.topMargin = Ui.dp(this, 5);
    tp.leftMargin = Ui.dp(this, 5);
    wrap.addView(tip, tp);
    return wrap;
  }

  private void loadInitial() {
    setSendingEnabled(false);
    io.execute(() -> {
      try {
        identity = Identities.ensure(this, user);
        JSONObject page = Api.messagePage(conversationId, 0);
        List<Message> decrypted = decrypt(page.optJSONArray("messages"));
        applyReceipts(decrypted, page.optJSONArray("receipts"));
        JSONObject distance = null;
        try { distance = Api.distance(peerId); } catch (Exception ignored) {}
        JSONObject finalDistance = distance;
        runOnUiThread(() -> {
          messages.clear();
          messages.addAll(decrypted);
          latestId = 0;
          for (Message m : messages) latestId = Math.max(latestId, m.id);
          showDistance(finalDistance);
          renderAll();
          syncView.setVisibility(View.GONE);
          initialLoaded = true;
          setSendingEnabled(true);
          schedulePoll();
        });
      } catch (ApiException error) {
        runOnUiThread(() -> {
          // Only the first attempt, while the sync text still shows, reports the failure; the
          // retries that schedulePoll starts stay silent like the polls.
          if (syncView.getVisibility() == View.VISIBLE) Ui.toast(this, Ui.errorText(error.code));
          syncView.setVisibility(View.GONE);
          setSendingEnabled(identity != null && peerPublicJwk != null);
          schedulePoll();
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          // As above, only the first attempt reports the failure.
          if (syncView.getVisibility() == View.VISIBLE) Ui.toast(this, Ui.errorText("NETWORK"));
          syncView.setVisibility(View.GONE);
          setSendingEnabled(identity != null && peerPublicJwk != null);
          schedulePoll();
        });
      }
    });
  }

  private List<Message> decrypt(JSONArray raw) {
    List<Message> out = new ArrayList<>();
    if (raw == null) return out;
    SecretKey key = null;
    if (peerPublicJwk != null && identity != null) {
      try {
        PublicKey peer = Crypto.importPublicJwk(peerPublicJwk.optString("x"), peerPublicJwk.optString("y"));
        key = Crypto.deriveAesKey(identity.privateKey, peer);
      } catch (Exception ignored) {}
    }
    for (int i = 0; i < raw.length(); i++) {
      Message message = Message.fromJson(raw.optJSONObject(i));
      if (message == null) continue;
      try {
        if (key == null) throw new IllegalStateException("NO_KEY");
        message.text = Crypto.decrypt(message.ciphertext, message.iv, message.conversationId, message.senderId, key);
        message.failed = false;
      } catch (Exception ignored) {
        message.failed = true;
      }
      out.add(message);
    }
    return out;
  }

  private void pollMessages() {
    io.execute(() -> {
      try {
        JSONObject payload = Api.messagePage(conversationId, latestId);
        JSONArray rawMessages = payload.optJSONArray("messages");
        JSONArray rawReceipts = payload.optJSONArray("receipts");
        boolean hasMessages = rawMessages != null && rawMessages.length() > 0;
        boolean hasReceipts = rawReceipts != null && rawReceipts.length() > 0;
        if (!hasMessages && !hasReceipts) return;
        List<Message> decrypted = decrypt(rawMessages);
        applyReceipts(decrypted, rawReceipts);
        runOnUiThread(() -> {
          for (Message message : decrypted) {
            boolean exists = false;
            for (Message saved : messages) if (saved.id == message.id) { exists = true; break; }
            if (!exists) messages.add(message);
            latestId = Math.max(latestId, message.id);
          }
          applyReceipts(messages, rawReceipts);
          renderAll();
        });
      } catch (Exception ignored) {}
    });
  }


  private JSONObject parseLocation(String text) {
    String prefix = "dramero:location";
    if (text == null || !text.startsWith(prefix)) return null;
    try {
      JSONObject obj = new JSONObject(text.substring(prefix.length()));
      double lat = obj.optDouble("lat", Double.NaN);
      double lng = obj.optDouble("lng", Double.NaN);
      if (!Double.isFinite(lat) || !Double.isFinite(lng) || lat < -90 || lat > 90 || lng < -180 || lng > 180) return null;
      return obj;
    } catch (Exception ignored) { return null; }
  }

  private void applyReceipts(List<Message> targetMessages, JSONArray rawReceipts) {
    if (targetMessages == null || rawReceipts == null) return;
    for (int i = 0; i < rawReceipts.length(); i++) {
      JSONObject receipt = rawReceipts.optJSONObject(i);
      if (receipt == null) continue;
      int messageId = receipt.optInt("messageId", 0);
      String readAt = receipt.optString("readAt", "");
      for (Message message : targetMessages) {
        if (message.id == messageId) { message.readAt = readAt; break; }
      }
    }
  }

  private void applyReceipts(JSONArray rawReceipts) {
    applyReceipts(messages, rawReceipts);
  }

  private void showDistance(JSONObject payload) {
    if (distanceView == null) return;
    double km = payload == null ? -1 : payload.optDouble("distanceKm", -1);
    if (!Double.isFinite(km) || km < 0) {
      distanceView.setVisibility(View.GONE);
      return;
    }
    distanceView.setText(String.format(Locale.US, "%.1f km ", km) + Ui.t("距你", "from you"));
    distanceView.setVisibility(View.VISIBLE);
  }

  private void renderAll() {
    messageContainer.removeAllViews();
    addIntro();
    if (messages.isEmpty()) {
      TextView empty = Ui.text(this, Ui.t("写下第一句话，它会在这台设备上被封存。", "Write the first line. It will be sealed on this device."), 10, Ui.MUTED_2);
      empty.setGravity(Gravity.CENTER);
      empty.setPadding(Ui.dp(this, 20), Ui.dp(this, 26), Ui.dp(this, 20), Ui.dp(this, 20));
      messageContainer.addView(empty);
    }
    String lastDay = null;
    for (Message message : messages) {
      if (lastDay == null || !Ui.sameDay(lastDay, message.createdAt)) addDay(message.createdAt);
      lastDay = message.createdAt;
      addBubble(message);
    }
    scrollToBottom();
  }

  private void addIntro() {
    LinearLayout intro = Ui.column(this);
    intro.setGravity(Gravity.CENTER);
    intro.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 18));
    AvatarView avatar = new AvatarView(this);
    avatar.setData(peerEmoji, peerColor, peerImage);
    intro.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 62), Ui.dp(this, 62)));
    TextView name = Ui.title(this, peerName == null ? "" : peerName, 22);
    LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    np.topMargin = Ui.dp(this, 10);
    intro.addView(name, np);
    TextView info = Ui.text(this, Ui.t((peerName == null ? "" : peerName) + " 的私密对话。只有你们的两台设备握有密钥。", "This private thread is shared only by you and " + (peerName == null ? "" : peerName) + "."), 9.5f, Ui.MUTED_2);
    info.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    ip.topMargin = Ui.dp(this, 6);
    intro.addView(info, ip);
    TextView chip = Ui.text(this, Ui.t("端到端加密", "End-to-end encrypted") + "  ·  @" + peerUsername, 8, Ui.MUTED_2);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cp.topMargin = Ui.dp(this, 7);
    intro.addView(chip, cp);
    messageContainer.addView(intro);
  }

  private void addDay(String createdAt) {
    TextView divider = Ui.label(this, Ui.dayLabel(createdAt), 8, Ui.MUTED_2);
    divider.setGravity(Gravity.CENTER);
    divider.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 8));
    messageContainer.addView(divider);
  }

  private void addBubble(Message message) {
    boolean mine = message.senderId.equals(user.id);
    LinearLayout row = Ui.row(this);
    row.setGravity(mine ? Gravity.END : Gravity.START);
    row.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 3));
    LinearLayout bubble = Ui.column(this);
    int max = (int) (getResources().getDisplayMetrics().widthPixels * 0.78f);
    bubble.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 7));
    if (mine) bubble.setBackground(Ui.gradient(new int[]{
      Ui.MINT,
      Color.parseColor("#5FD9AE"),
      Ui.MINT_DEEP
    }, Ui.dp(this, 15)));
    else bubble.setBackground(Ui.box(Ui.withAlpha(Color.WHITE, 12), Ui.dp(this, 15), 1, Ui.LINE));
    JSONObject location = message.failed ? null : parseLocation(message.text);
    TextView text = Ui.text(this, message.failed ? Ui.t("无法解密这条消息", "This message cannot be decrypted") : (location != null ? "📍 " + Ui.t("共享位置", "Shared location") + "\n" + String.format(Locale.US, "%.5f, %.5f", location.optDouble("lat"), location.optDouble("lng")) : (message.text == null ? "" : message.text)), 13, message.failed ? Ui.DANGER : (mine ? Color.parseColor("#06100C") : Ui.TEXT_SOFT));
    text.setMaxWidth(max - Ui.dp(this, 26));
    text.setTextIsSelectable(true);
    if (location != null) text.setOnClickListener(v -> {
      String uri = String.format(Locale.US, "https://www.google.com/maps/search/?api=1&query=%.6f,%.6f", location.optDouble("lat"), location.optDouble("lng"));
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    });
    bubble.addView(text);
    LinearLayout footer = Ui.row(this);
    footer.setGravity(Gravity.END);
    String mark = Ui.clock(message.createdAt);
    boolean read = message.readAt != null && !message.readAt.isEmpty();
    if (mine) mark += read ? "  ✓✓ " + Ui.t("已读", "Read") : "  ✓ " + Ui.t("未读", "Unread");
    TextView time = Ui.text(this, mark, 7.5f, mine ? Ui.withAlpha(Color.parseColor("#06100C"), 120) : Ui.MUTED_2);
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tp.topMargin = Ui.dp(this, 3);
    footer.addView(time, tp);
    bubble.addView(footer);
    row.addView(bubble);
    messageContainer.addView(row);
  }

  private void sendMessage() {
    if (sending || identity == null) return;
    String text = input.getText().toString().trim();
    if (text.isEmpty()) return;
    if (peerPublicJwk == null) {
      Ui.toast(this, Ui.errorText("PEER_HAS_NO_KEY"));
      return;
    }
    sending = true;
    setSendingEnabled(false);
    io.execute(() -> {
      try {
        PublicKey peer = Crypto.importPublicJwk(peerPublicJwk.optString("x"), peerPublicJwk.optString("y"));
        SecretKey key = Crypto.deriveAesKey(identity.privateKey, peer);
        Crypto.Encrypted encrypted = Crypto.encrypt(text, key, conversationId, user.id);
        JSONObject response = Api.sendMessage(conversationId, encrypted.ciphertext, encrypted.iv, UUID.randomUUID().toString());
        Message message = Message.fromJson(response);
        if (message == null) throw new ApiException("INVALID_RESPONSE", 0);
        message.text = text;
        message.failed = false;
        runOnUiThread(() -> {
          messages.add(message);
          latestId = Math.max(latestId, message.id);
          sending = false;
          setSendingEnabled(true);
          input.setText("");
          renderAll();
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          sending = false;
          setSendingEnabled(true);
          String code = error instanceof ApiException ? ((ApiException) error).code : "NETWORK";
          Ui.toast(this, Ui.errorText(code));
        });
      }
    });
  }

  private void setSendingEnabled(boolean enabled) {
    if (send == null) return;
    send.setEnabled(enabled);
    send.setAlpha(enabled ? 1f : 0.45f);
    if (input != null) input.setEnabled(enabled);
  }

  private void showVerification() {
    if (identity == null || peerPublicJwk == null) { Ui.toast(this, Ui.errorText("PEER_HAS_NO_KEY")); return; }
    try {
      String peer = Crypto.fingerprint(peerPublicJwk.optString("x"), peerPublicJwk.optString("y"));
      String mine = identity.fingerprint();
      TextView body = Ui.text(this, Ui.t("对方", "Them") + "\n" + peer + "\n\n" + Ui.t("你", "You") + "\n" + mine + "\n\n" + Ui.t("请在现实中或通过可信通话与对方核对。", "Compare this with them in person or over a trusted call."), 10, Ui.TEXT_SOFT);
      body.setTypeface(Ui.MONO);
      body.setLineSpacing(Ui.dp(this, 3), 1f);
      body.setPadding(Ui.dp(this, 22), Ui.dp(this, 16), Ui.dp(this, 22), Ui.dp(this, 16));
      body.setTextIsSelectable(true);
      new AlertDialog.Builder(this).setTitle(Ui.t("安全号码", "Safety number")).setView(body).setPositiveButton(Ui.t("关闭", "Close"), null).show();
    } catch (Exception error) { Ui.toast(this, Ui.t("无法生成安全号码。", "Could not create the safety number.")); }
  }

  private void scrollToBottom() { scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN)); }
  private void schedulePoll() { handler.removeCallbacks(pollRunnable); if (!paused) handler.postDelayed(pollRunnable, 3000); }
  private void goAuth() { Intent intent = new Intent(this, AuthActivity.class); intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(intent); finish(); }

  @Override protected void onResume() { super.onResume(); paused = false; if (initialLoaded || syncView.getVisibility() == View.GONE) schedulePoll(); }
  @Override protected void onPause() { paused = true; handler.removeCallbacks(pollRunnable); super.onPause(); }
  @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }
}
