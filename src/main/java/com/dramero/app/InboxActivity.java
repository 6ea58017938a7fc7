/*
 * Shows the signed-in user's one-to-one conversations and decrypts each last message on the device
 * to build a preview line. onCreate checks the stored session and builds the view tree in code.
 * bootstrap then fetches the current user and local identity on a single background thread before
 * the first load. Background results always come back through runOnUiThread, and the conversations
 * list is replaced only on the main thread because the adapter reads it directly. While the
 * activity is resumed, a main-thread Handler runs a silent reload every 4 seconds, and dialogs
 * open chats, start new conversations or change settings.
 */
package com.dramero.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxActivity extends Activity {
    /**
     * A single worker runs network and crypto jobs one at a time in submission order. Overlapping
     * loads therefore queue rather than run in parallel.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Backs the adapter directly, so it is cleared and refilled only inside runOnUiThread
     * callbacks.
     */
    private final List<Models.Conversation> conversations = new ArrayList<>();
    /**
     * Stays null until bootstrap succeeds. loadConversations, openNewChat and showSafetyNumber all
     * return early while it is null.
     */
    private Identities.Identity identity;
    private Models.User user;
    private ConversationAdapter adapter;
    private TextView subtitle;
    private TextView emptyView;
    private TextView syncView;
    private ListView listView;
    /**
     * Blocks a second visible load while one is running. Silent polls skip this check but still
     * set and clear the flag.
     */
    private boolean loading = false;
    private boolean paused = false;

    /**
     * Reloads silently, so errors raise no toast, then re-posts itself 4000 ms later. The paused
     * check ends the chain if a run was already queued when onPause removed callbacks.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            if (paused) return;
            loadConversations(true);
            handler.postDelayed(this, 4000);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefs must be set up before the token and user JSON are read below.
        Prefs.init(this);
        Ui.init(this);
        DemoStore.load(this);

        String token = Prefs.getToken();
        String userJson = Prefs.getUserJson();
        // With no stored session, the activity goes to sign-in and returns before any view or
        // field is set up.
        if (token == null || userJson == null) {
            goAuth();
            return;
        }
        // A stored user record that no longer parses is treated the same as a missing session.
        try { user = Models.User.fromJson(new JSONObject(userJson)); }
        catch (Exception ignored) { goAuth(); return; }

        // The views are built first because bootstrap immediately calls setLoading, which toggles
        // syncView and listView.
        buildUi();
        bootstrap();
    }

    private void buildUi() {
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);

        LinearLayout root = Ui.column(this);
        // Paints a vertical gradient from a fixed colour at the top to Ui.BG at the bottom.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ Color.parseColor("#0B1116"), Ui.BG }));
        root.setPadding(Ui.dp(this, 17), Ui.dp(this, 15), Ui.dp(this, 17), Ui.dp(this, 10));
        setContentView(root);

        LinearLayout top = Ui.row(this);
        LogoView logo = new LogoView(this);
        top.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 32)));
        top.addView(Ui.space(this, 9, 1));
        LinearLayout brand = Ui.column(this);
        brand.addView(Ui.label(this, "Dramero", 18, Ui.TEXT));
        TextView brandSub = Ui.label(this, "PRIVATE MESSENGER", 6.5f, Ui.MUTED_2);
        brandSub.setLetterSpacing(0.16f);
        brand.addView(brandSub);
        top.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView social = Ui.iconButton(this, "◎", 20);
        social.setContentDescription(Ui.t("广场、集市、附近与 X 币", "Plaza, market, nearby and X coins"));
        social.setOnClickListener(v -> startActivity(new Intent(this, SocialActivity.class)));
        top.addView(social);
        top.addView(Ui.space(this, 2, 1));
        TextView settings = Ui.iconButton(this, "⋯", 20);
        settings.setOnClickListener(v -> openSettings());
        top.addView(settings);
        top.addView(Ui.space(this, 4, 1));
        TextView addBtn = Ui.iconButton(this, "＋", 20);
        addBtn.setOnClickListener(v -> openNewChat());
        top.addView(addBtn);
        root.addView(top);
        root.addView(Ui.space(this, 1, 22));

        root.addView(Ui.eyebrow(this, Ui.t("你的私密空间", "PRIVATE ROOM")));
        root.addView(Ui.space(this, 1, 6));
        LinearLayout titleRow = Ui.row(this);
        titleRow.setGravity(Gravity.BOTTOM);
        LinearLayout stack = Ui.column(this);
        TextView title = Ui.title(this, "对话", 31);
        TextView titleSub = Ui.label(this, "MESSAGES", 9, Ui.MUTED_2);
        titleSub.setLetterSpacing(0.17f);
        // In English mode the Chinese title is hidden and the small Latin subtitle is restyled
        // into the main heading. In Chinese mode the subtitle is hidden. Any other value shows
        // both lines stacked.
        if ("en".equals(Ui.lang)) {
            title.setVisibility(View.GONE);
            titleSub.setText("Messages");
            titleSub.setTextSize(30f);
            titleSub.setTypeface(Ui.SERIF);
            titleSub.setTextColor(Ui.TEXT);
            titleSub.setLetterSpacing(-0.02f);
        } else if ("zh".equals(Ui.lang)) {
            titleSub.setVisibility(View.GONE);
        }
        stack.addView(title);
        stack.addView(titleSub);
        titleRow.addView(stack, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView newBtn = Ui.button(this, Ui.t("新对话", "New chat"), false);
        newBtn.setTextSize(10);
        newBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
        newBtn.setOnClickListener(v -> openNewChat());
        titleRow.addView(newBtn);
        root.addView(titleRow);

        subtitle = Ui.text(this, "", 9.5f, Ui.MUTED_2);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = Ui.dp(this, 7);
        root.addView(subtitle, subLp);

        // Keeps the hairline at least 1 px, so a 0.6 dp height cannot round to zero on low-density
        // screens.
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Ui.dp(this, 0.6f)));
        dividerLp.topMargin = Ui.dp(this, 13);
        View divider = new View(this);
        divider.setBackgroundColor(Ui.LINE_SOFT);
        root.addView(divider, dividerLp);

        FrameLayout listFrame = new FrameLayout(this);
        // A height of 0 with weight 1 lets the list frame take all the space left between the
        // header and the footer.
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        listLp.topMargin = Ui.dp(this, 8);
        root.addView(listFrame, listLp);

        listView = new ListView(this);
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setClipToPadding(false);
        listView.setPadding(0, 0, 0, Ui.dp(this, 6));
        listView.setVerticalScrollBarEnabled(false);
        adapter = new ConversationAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            Models.Conversation conversation = adapter.getItem(position);
            if (conversation != null) openChat(conversation);
        });
        listFrame.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // emptyView and syncView are overlaid on the list in the same frame. updateHeader switches
        // between the empty text and the list, and setLoading shows or hides the sync label.
        emptyView = Ui.text(this, Ui.t("从一个名字开始\n发起一段一对一加密对话。", "Begin with a name.\nStart a one-to-one encrypted conversation."), 12f, Ui.MUTED_2);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        listFrame.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        syncView = Ui.text(this, Ui.t("正在同步对话…", "Syncing conversations…"), 10f, Ui.MINT);
        FrameLayout.LayoutParams syncLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        syncView.setVisibility(View.GONE);
        listFrame.addView(syncView, syncLp);

        LinearLayout footer = Ui.row(this);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 2));
        TextView note = Ui.text(this, "⌁ " + Ui.t("密钥留在本设备", "Keys stay on this device"), 8f, Ui.MUTED_2);
        footer.addView(note);
        root.addView(footer);
    }

    /**
     * Fetches the current user from the server. A response without a "user" object sends the app
     * back to sign-in. Identities.ensure runs on the worker with the fresh user, and the refreshed
     * user JSON is saved before the results go to the main thread.
     */
    private void bootstrap() {
        loading = true;
        setLoading(true);
        io.execute(() -> {
            try {
                JSONObject meJson = Api.me().optJSONObject("user");
                if (meJson == null) { runOnUiThread(this::goAuth); return; }
                Models.User me = Models.User.fromJson(meJson);
                Identities.Identity ident = Identities.ensure(this, me);
                Prefs.setUserJson(meJson.toString());
                runOnUiThread(() -> {
                    user = me;
                    identity = ident;
                    // loading must be cleared before loadConversations(false), or that call would
                    // hit its guard and return without loading.
                    loading = false;
                    setLoading(false);
                    loadConversations(false);
                    schedulePoll();
                });
            } catch (ApiException e) {
                // A 401 means the stored session has expired and sends the app back to sign-in. After
                // any other failed bootstrap, identity stays null, so the later polls scheduled by
                // onResume keep returning early in loadConversations.
                runOnUiThread(() -> { loading = false; setLoading(false); Ui.toast(this, Ui.errorText(e.code)); if (e.status == 401) goAuth(); });
            } catch (Exception e) {
                runOnUiThread(() -> { loading = false; setLoading(false); Ui.toast(this, Ui.errorText("NETWORK")); });
            }
        });
    }

    /**
     * Non-silent calls come from bootstrap and show the sync indicator. Silent calls come from
     * polling and onResume and pass the loading guard, so both kinds can be queued; each replaces
     * the whole list when it finishes.
     */
    private void loadConversations(boolean silent) {
        if (loading && !silent) return;
        // Nothing can be decrypted without the local identity, so loads before bootstrap finishes
        // are ignored.
        if (identity == null || user == null) return;
        loading = true;
        if (!silent) setLoading(true);
        io.execute(() -> {
            try {
                JSONArray json = Api.conversations();
                List<Models.Conversation> list = Models.Conversation.list(json);
                // Previews are decrypted on the worker before the list reaches the UI, so getView
                // only reads the fields already set.
                for (Models.Conversation c : list) decryptPreview(c);
                // Comparing b to a sorts updatedAt in descending order, newest first. If a compare
                // throws, the generic catch reports a network error and the shown list stays as it
                // was.
                Collections.sort(list, (a, b) -> b.updatedAt.compareTo(a.updatedAt));
                runOnUiThread(() -> {
                    conversations.clear();
                    conversations.addAll(list);
                    adapter.notifyDataSetChanged();
                    loading = false;
                    setLoading(false);
                    updateHeader();
                });
            } catch (ApiException e) {
                runOnUiThread(() -> {
                    loading = false;
                    setLoading(false);
                    if (!silent) {
                        // A 401 on a visible load ends the session. Silent polls swallow every
                        // error, including 401, and keep the old list.
                        if (e.status == 401) goAuth();
                        else Ui.toast(this, Ui.errorText(e.code));
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> { loading = false; setLoading(false); if (!silent) Ui.toast(this, Ui.errorText("NETWORK")); });
            }
        });
    }

    /**
     * Resets the preview fields first, so each conversation ends in exactly one of three states.
     * With no last message, preview is null and previewFailed is false, which shows the start
     * prompt. When decryption fails, previewFailed is true. Otherwise preview holds the decrypted
     * text. The AES key comes from the local private key and the peer's public key. Decryption
     * also takes the conversation id and the sender id.
     */
    private void decryptPreview(Models.Conversation c) {
        c.preview = null;
        c.previewFailed = false;
        if (c.lastMessage == null) return;
        // A peer without a published key cannot be decrypted, so the row shows the
        // encrypted-message label.
        if (c.peer.publicKeyJwk == null) { c.previewFailed = true; return; }
        try {
            // The peer's public key is rebuilt from the JWK's x and y coordinates. optString
            // yields an empty string for a missing coordinate, which then makes the import throw
            // into the catch.
            PublicKey peerKey = Crypto.importPublicJwk(c.peer.publicKeyJwk.optString("x"), c.peer.publicKeyJwk.optString("y"));
            SecretKey aes = Crypto.deriveAesKey(identity.privateKey, peerKey);
            // Newlines become spaces so the preview fits the single-line, ellipsized text view.
            c.preview = Crypto.decrypt(c.lastMessage.ciphertext, c.lastMessage.iv, c.id, c.lastMessage.senderId, aes).replace('\n', ' ');
        } catch (Exception ignored) {
            // A failure is kept to this one conversation instead of aborting the whole list.
            c.previewFailed = true;
        }
    }

    /**
     * Sums unreadCount across all conversations. For example, three threads with counts 2, 0 and 1
     * give the English text "3 one-to-one threads  ·  3 unread". A single thread uses the singular
     * "thread", and the unread part is dropped when the sum is 0.
     */
    private void updateHeader() {
        int unread = 0;
        for (Models.Conversation c : conversations) unread += c.unreadCount;
        String summary = Ui.t(conversations.size() + " 个一对一对话", conversations.size() + (conversations.size() == 1 ? " one-to-one thread" : " one-to-one threads"));
        if (unread > 0) summary += "  ·  " + Ui.t(unread + " 条未读", unread + " unread");
        subtitle.setText(summary);
        boolean empty = conversations.isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void setLoading(boolean value) {
        if (syncView != null) syncView.setVisibility(value ? View.VISIBLE : View.GONE);
        // The list is dimmed only while loading with nothing yet to show. During a refresh with
        // existing rows, it stays fully opaque.
        if (listView != null && value && conversations.isEmpty()) listView.setAlpha(0.35f); else if (listView != null) listView.setAlpha(1f);
    }

    private void schedulePoll() {
        // Removing first keeps at most one pending poll, even though both bootstrap and onResume
        // call this method.
        handler.removeCallbacks(pollRunnable);
        if (!paused) handler.postDelayed(pollRunnable, 4000);
    }

    /**
     * Passes the peer's fields as extras. The public JWK travels as its JSON string, or as an
     * empty string when the peer has none.
     */
    private void openChat(Models.Conversation c) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("conversationId", c.id);
        intent.putExtra("peerId", c.peer.id);
        intent.putExtra("peerName", c.peer.displayName);
        intent.putExtra("peerUsername", c.peer.username);
        intent.putExtra("peerEmoji", c.peer.avatarEmoji);
        intent.putExtra("peerColor", c.peer.avatarColor);
        intent.putExtra("peerImage", c.peer.avatarImage);
        intent.putExtra("peerHeadline", c.peer.headline);
        intent.putExtra("peerPublicJwk", c.peer.publicKeyJwk == null ? "" : c.peer.publicKeyJwk.toString());
        startActivity(intent);
    }

    private void openNewChat() {
        // Needs the identity to exist, so the button does nothing until bootstrap has succeeded.
        if (identity == null) return;
        Ui.toast(this, Ui.t("正在读取联系人…", "Loading people…"));
        io.execute(() -> {
            try {
                JSONArray arr = Api.users();
                List<JSONObject> userList = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                // A null array or null entries are skipped. userList and labels grow together, so
                // a dialog index picks the matching user.
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject u = arr.optJSONObject(i);
                    if (u == null) continue;
                    userList.add(u);
                    // Falls back to the username when displayName is absent. For example,
                    // {"username":"sam"} gives the label "sam  @sam".
                    labels.add(u.optString("displayName", u.optString("username")) + "  @" + u.optString("username"));
                }
                runOnUiThread(() -> {
                    // A screen left or recreated while the list loaded has no window for the dialog.
                    if (isFinishing() || isDestroyed()) return;
                    // Only a usable entry counts here, so an array of nulls also gives the "no
                    // people" message.
                    if (userList.isEmpty()) {
                        Ui.toast(this, Ui.t("还没有其他联系人。", "No other people are available."));
                        return;
                    }
                    new AlertDialog.Builder(this)
                        .setTitle(Ui.t("选择一个人", "Choose someone"))
                        .setItems(labels.toArray(new String[0]), (dialog, which) -> startConversation(userList.get(which)))
                        .setNegativeButton(Ui.t("取消", "Cancel"), null)
                        .show();
                });
            } catch (Exception e) {
                // Shows the server's error code for an API failure and the generic network message
                // for anything else.
                runOnUiThread(() -> Ui.toast(this, Ui.errorText(e instanceof ApiException ? ((ApiException) e).code : "NETWORK")));
            }
        });
    }

    /**
     * Asks the server for a conversation with the chosen user's id. optString gives an empty
     * string if the entry has no id. If fromJson yields null, no chat opens.
     */
    private void startConversation(JSONObject u) {
        io.execute(() -> {
            try {
                String id = u.optString("id");
                JSONObject convJson = Api.createConversation(id);
                Models.Conversation c = Models.Conversation.fromJson(convJson);
                runOnUiThread(() -> { if (c != null) openChat(c); });
            } catch (Exception e) {
                runOnUiThread(() -> Ui.toast(this, Ui.errorText(e instanceof ApiException ? ((ApiException) e).code : "NETWORK")));
            }
        });
    }

    private void openSettings() {
        // The dialog title needs the user's names, so the menu does nothing without a parsed user.
        if (user == null) return;
        String[] options = {
            Ui.t("安全号码", "Safety number"),
            Ui.t("语言", "Language"),
            Ui.t("服务器", "Server"),
            Ui.t("退出登录", "Sign out")
        };
        new AlertDialog.Builder(this)
            .setTitle(user.displayName + "  @" + user.username)
            .setItems(options, (dialog, which) -> {
                // Indexes follow the order of options above. Any index past 2 signs out, so a new
                // entry must be inserted before that branch.
                if (which == 0) showSafetyNumber();
                else if (which == 1) showLanguageDialog();
                else if (which == 2) showServerInfo();
                else logout();
            })
            .setNegativeButton(Ui.t("关闭", "Close"), null)
            .show();
    }

    private void showSafetyNumber() {
        if (identity == null) return;
        // Shows the local identity's fingerprint in monospace, selectable text, so it can be
        // copied or compared.
        TextView view = Ui.text(this, identity.fingerprint(), 12f, Ui.TEXT_SOFT);
        view.setTypeface(Ui.MONO);
        view.setLineSpacing(Ui.dp(this, 3), 1f);
        view.setPadding(Ui.dp(this, 22), Ui.dp(this, 16), Ui.dp(this, 22), Ui.dp(this, 16));
        view.setTextIsSelectable(true);
        new AlertDialog.Builder(this)
            .setTitle(Ui.t("你的安全号码", "Your safety number"))
            .setView(view)
            .setPositiveButton(Ui.t("关闭", "Close"), null)
            .show();
    }

    private void showLanguageDialog() {
        String[] labels = {"双语 / Bilingual", "中文", "English"};
        // Maps the current language code to a radio index. Any value other than "zh" or "en"
        // selects Bilingual.
        int checked = "zh".equals(Ui.lang) ? 1 : "en".equals(Ui.lang) ? 2 : 0;
        new AlertDialog.Builder(this)
            .setTitle(Ui.t("界面语言", "Interface language"))
            .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                // Maps the index back to a code and saves it. Ui.lang is updated for the running
                // process, and recreate rebuilds the screen, because buildUi reads Ui.lang only
                // when it builds.
                String value = which == 1 ? "zh" : which == 2 ? "en" : "bi";
                Prefs.setLanguage(value);
                Ui.lang = value;
                dialog.dismiss();
                recreate();
            })
            .setNegativeButton(Ui.t("取消", "Cancel"), null)
            .show();
    }

    private void showServerInfo() {
        new AlertDialog.Builder(this)
            .setTitle(Ui.t("服务器地址", "Server URL"))
            .setMessage(Prefs.getServer())
            .setPositiveButton(Ui.t("关闭", "Close"), null)
            .show();
    }

    private void logout() {
        io.execute(() -> {
            // The session is cleared only after the server call returns, and before navigation, so
            // the sign-in screen starts with no stored token.
            Api.logout();
            Prefs.clearSession();
            runOnUiThread(this::goAuth);
        });
    }

    private void goAuth() {
        Intent intent = new Intent(this, AuthActivity.class);
        // Clearing the task and finishing here means Back from the sign-in screen cannot return to
        // this inbox.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Refreshes silently only once an identity exists. It then restarts the poll chain that
     * onPause stopped.
     */
    @Override protected void onResume() { super.onResume(); paused = false; if (identity != null) loadConversations(true); schedulePoll(); }
    /**
     * paused is set before callbacks are removed, so any poll that still runs returns without
     * posting itself again.
     */
    @Override protected void onPause() { paused = true; handler.removeCallbacks(pollRunnable); super.onPause(); }
    /**
     * Drops every pending handler post. shutdownNow discards queued worker jobs and interrupts the
     * one that is running.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }

    /**
     * Reads the activity's conversations list live. Item ids are simply positions, and each
     * getView call builds a new row from the conversation at that position.
     */
    private class ConversationAdapter extends BaseAdapter {
        @Override public int getCount() { return conversations.size(); }
        @Override public Models.Conversation getItem(int position) { return conversations.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            Models.Conversation c = getItem(position);
            LinearLayout row = Ui.row(InboxActivity.this);
            row.setPadding(Ui.dp(InboxActivity.this, 9), Ui.dp(InboxActivity.this, 10), Ui.dp(InboxActivity.this, 9), Ui.dp(InboxActivity.this, 10));
            row.setBackground(Ui.pressable(Ui.box(Color.TRANSPARENT, Ui.dp(InboxActivity.this, 13), 1, Color.TRANSPARENT), Ui.withAlpha(Ui.MINT, 24)));

            AvatarView avatar = new AvatarView(InboxActivity.this);
            avatar.setData(c.peer.avatarEmoji, c.peer.avatarColor, c.peer.avatarImage);
            row.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(InboxActivity.this, 47), Ui.dp(InboxActivity.this, 47)));

            LinearLayout content = Ui.column(InboxActivity.this);
            LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            contentLp.leftMargin = Ui.dp(InboxActivity.this, 10);

            LinearLayout top = Ui.row(InboxActivity.this);
            TextView name = Ui.label(InboxActivity.this, c.peer.displayName, 13.5f, Ui.TEXT_SOFT);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            top.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Conversations with no last message show an empty time.
            String time = c.lastMessage == null ? "" : Ui.relativeTime(c.lastMessage.createdAt);
            TextView timeView = Ui.text(InboxActivity.this, time, 8.5f, Ui.MUTED_2);
            top.addView(timeView);
            content.addView(top);

            LinearLayout bottom = Ui.row(InboxActivity.this);
            String previewText;
            // A failed decryption takes priority. A null or empty preview shows the start prompt
            // instead of an empty line.
            if (c.previewFailed) {
                previewText = "⌑ " + Ui.t("无法解密", "Encrypted message");
            } else if (c.preview == null || c.preview.isEmpty()) {
                previewText = Ui.t("开始一段新对话", "Start the conversation");
            } else {
                // Adds "You: " when the last message came from the signed-in user, compared by id.
                // For example, if user.id is "u1" and senderId is "u1", the row reads "You: hi".
                String prefix = c.lastMessage != null && c.lastMessage.senderId.equals(user.id) ? Ui.t("你", "You") + ": " : "";
                previewText = prefix + c.preview;
            }
            // Failed previews use the peach colour so they stand apart from normal muted previews.
            TextView preview = Ui.text(InboxActivity.this, previewText, 10f, c.previewFailed ? Ui.PEACH : Ui.MUTED);
            preview.setSingleLine(true);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            bottom.addView(preview, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The badge appears only for a positive unread count. The minimum width keeps single
            // digits round, and the 99 dp radius fully rounds the pill's ends.
            if (c.unreadCount > 0) {
                TextView badge = Ui.label(InboxActivity.this, String.valueOf(c.unreadCount), 8.5f, Color.parseColor("#06100C"));
                badge.setGravity(Gravity.CENTER);
                badge.setMinWidth(Ui.dp(InboxActivity.this, 19));
                badge.setPadding(Ui.dp(InboxActivity.this, 5), Ui.dp(InboxActivity.this, 2), Ui.dp(InboxActivity.this, 5), Ui.dp(InboxActivity.this, 2));
                badge.setBackground(Ui.box(Ui.MINT, Ui.dp(InboxActivity.this, 99), 0, 0));
                LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeLp.leftMargin = Ui.dp(InboxActivity.this, 6);
                bottom.addView(badge, badgeLp);
            }
            content.addView(bottom);
            row.addView(content, contentLp);
            return row;
        }
    }
}
