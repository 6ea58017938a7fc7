/*
 * Runs a signed-in user's discovery screen: a header with an X coin balance pill, a scrolling tab
 * strip, and one content column that each tab clears and refills. Every network call runs on the
 * single-thread executor io, so requests run one at a time in the order they are submitted. Every
 * result is posted back with runOnUiThread before any view is touched. Tab loaders drop their
 * results when activeTab no longer matches, so a slow reply cannot paint over a newer tab. The
 * cached user model feeds the balance pill, profile form and wallet, and several responses replace
 * it with a fresh user object.
 */
package com.dramero.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state is shared by all tabs through the fields below. Dialogs and loaders read and write
 * them from runOnUiThread callbacks, and a few also write them from io tasks.
 */
public class SocialActivity extends Activity {
    /**
     * The signed-in user, parsed in onCreate. Several handlers replace it from user objects in
     * responses and then redraw balancePill from its xcoins.
     */
    private Models.User user;
    private LinearLayout tabBar;
    /**
     * The single column that every tab renders into. The loaders, showLoading and showError all
     * clear it or append to it, so only one tab's views are present at a time.
     */
    private LinearLayout content;
    private TextView titleView;
    /**
     * Kept as a field so purchases, trade actions, recharges and location updates can refresh the
     * balance without rebuilding the header.
     */
    private TextView balancePill;
    /**
     * All requests share this one worker thread, so a reload queued after an action always runs
     * after that action finishes. onDestroy calls shutdownNow on it, which drops queued work.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Key of the tab last selected. Async callbacks compare it against their own tab to decide
     * whether their result is still wanted.
     */
    private String activeTab = "plaza";
    /**
     * Request code matched in onActivityResult to recognise the image picker result.
     */
    private static final int PICK_AVATAR = 71;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the location permission
     * prompt.
     */
    private static final int LOCATION_PERMISSION = 401;
    /**
     * Set only when requestLocation itself asks for permission. The permission callback then
     * resumes the location lookup once and clears the flag.
     */
    private boolean pendingLocationRequest = false;
    /** The listener of a fix still awaited, removed in onDestroy so a late fix reaches no closed screen. */
    private LocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefs, Ui and DemoStore are set up first because the token check and every view builder
        // below go through them.
        Prefs.init(this);
        Ui.init(this);
        DemoStore.load(this);
        String raw = Prefs.getUserJson();
        // A token and cached user JSON are both required. If either is missing, the user is sent
        // to sign-in and the method returns before buildUi, so fields such as content are never
        // set in that case.
        if (Prefs.getToken() == null || raw == null) { goAuth(); return; }
        // Malformed cached JSON also routes to sign-in instead of crashing.
        try { user = Models.User.fromJson(new JSONObject(raw)); } catch (Exception e) { goAuth(); return; }
        // buildUi must run before selectTab, because selectTab clears content and rebuilds tabBar.
        buildUi();
        selectTab("plaza");
    }

    /**
     * Builds the fixed frame once: the header, a divider, a horizontally scrolling tab strip 48dp
     * tall, and a vertical ScrollView whose column is stored in content.
     */
    private void buildUi() {
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        LinearLayout root = Ui.column(this); root.setBackgroundColor(Ui.BG); setContentView(root);

        LinearLayout header = Ui.row(this);
        header.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        header.setBackgroundColor(Color.parseColor("#080D11"));
        TextView back = Ui.iconButton(this, "‹", 26);
        back.setOnClickListener(v -> finish());
        header.addView(back);
        LinearLayout titles = Ui.column(this);
        // Zero width with weight 1 lets the title block take all the space left between the back
        // arrow and the balance pill.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tp.leftMargin = Ui.dp(this, 4);
        titles.addView(Ui.label(this, Ui.t("发现", "Discover"), 16, Ui.TEXT));
        titles.addView(Ui.text(this, Ui.t("广场 · 集市 · 附近 · 我的 X 币", "Plaza · Market · Nearby · X coins"), 8.5f, Ui.MUTED));
        header.addView(titles, tp);
        // The balance is shown as "X " plus the coin count, so 12 coins reads "X 12". Tapping the
        // pill jumps straight to the wallet tab.
        balancePill = Ui.label(this, "X " + user.xcoins, 11, Ui.MINT_BRIGHT);
        balancePill.setPadding(Ui.dp(this, 10), Ui.dp(this, 7), Ui.dp(this, 10), Ui.dp(this, 7));
        balancePill.setBackground(Ui.box(Ui.withAlpha(Ui.MINT, 30), Ui.dp(this, 99), 1, Ui.withAlpha(Ui.MINT, 60)));
        balancePill.setOnClickListener(v -> selectTab("wallet"));
        header.addView(balancePill);
        root.addView(header); root.addView(Ui.divider(this));

        HorizontalScrollView hsv = new HorizontalScrollView(this);
        hsv.setHorizontalScrollBarEnabled(false); hsv.setBackgroundColor(Color.parseColor("#090F13"));
        tabBar = Ui.row(this);
        tabBar.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
        hsv.addView(tabBar); root.addView(hsv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));

        ScrollView scroll = new ScrollView(this);
        // setFillViewport stretches short content, such as a single loading message, to the full
        // visible height.
        scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
        content = Ui.column(this);
        content.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 28));
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll area all the vertical space below the header and
        // tab strip.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Rebuilds every tab chip from scratch on each selection, because the highlight colours are
     * fixed when a chip is created. The chip whose key equals activeTab gets mint text on a tinted
     * pill; the others get muted text on a transparent background. The "wallet" key carries the
     * Profile label.
     */
    private void buildTabs() {
        tabBar.removeAllViews();
        String[][] tabs = {
                {"plaza", Ui.t("广场", "Plaza")},
                {"market", Ui.t("集市", "Market")},
                {"contacts", Ui.t("联系人", "Contacts")},
                {"nearby", Ui.t("附近", "Nearby")},
                {"wallet", Ui.t("我的", "Profile")}
        };
        for (String[] tab : tabs) {
            TextView b = Ui.label(this, tab[1], 11, tab[0].equals(activeTab) ? Ui.MINT : Ui.MUTED);
            b.setGravity(Gravity.CENTER);
            b.setPadding(Ui.dp(this, 13), Ui.dp(this, 8), Ui.dp(this, 13), Ui.dp(this, 8));
            b.setBackground(Ui.box(tab[0].equals(activeTab) ? Ui.withAlpha(Ui.MINT, 26) : Color.TRANSPARENT, Ui.dp(this, 99), 1, tab[0].equals(activeTab) ? Ui.withAlpha(Ui.MINT, 55) : Color.TRANSPARENT));
            // Each lambda captures its own row of the tabs array, so a chip always selects the key
            // it was built with.
            b.setOnClickListener(v -> selectTab(tab[0]));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.rightMargin = Ui.dp(this, 5); tabBar.addView(b, p);
        }
    }

    /**
     * activeTab is set before buildTabs reads it and before any loader starts, so callbacks from
     * the previous tab see the mismatch and discard their data. Any key other than plaza, market,
     * contacts or nearby, including "wallet", falls through to loadWallet.
     */
    private void selectTab(String tab) {
        activeTab = tab;
        buildTabs();
        content.removeAllViews();
        // The loading message is only a placeholder; each loader clears content again before
        // drawing its result.
        showLoading(Ui.t("正在加载…", "Loading…"));
        if ("plaza".equals(tab)) loadPlaza();
        else if ("market".equals(tab)) loadMarket();
        else if ("contacts".equals(tab)) loadContacts();
        else if ("nearby".equals(tab)) loadNearby();
        else loadWallet();
    }

    private void showLoading(String text) {
        LinearLayout layout = Ui.column(this); layout.setGravity(Gravity.CENTER); layout.setPadding(0, Ui.dp(this, 40), 0, Ui.dp(this, 20));
        TextView t = Ui.text(this, text, 10, Ui.MUTED); t.setGravity(Gravity.CENTER); layout.addView(t); content.addView(layout);
    }

    /**
     * Replaces everything in content, including any loading placeholder, with one centred message
     * in the danger colour.
     */
    private void showError(String text) {
        content.removeAllViews(); TextView t = Ui.text(this, text, 11, Ui.DANGER);
        t.setGravity(Gravity.CENTER); t.setPadding(Ui.dp(this, 20), Ui.dp(this, 40), Ui.dp(this, 20), Ui.dp(this, 20)); content.addView(t);
    }

    /**
     * Fetches plaza posts off the main thread, then rebuilds the tab as the composer, a section
     * label and one card per post. A null or empty array shows the empty-state card instead.
     */
    private void loadPlaza() {
        io.execute(() -> {
            try {
                JSONArray posts = Api.plaza();
                runOnUiThread(() -> {
                    // Drops the result if the user moved to another tab while the request was in
                    // flight.
                    if (!"plaza".equals(activeTab)) return;
                    content.removeAllViews(); content.addView(plazaComposer());
                    addSectionLabel(Ui.t("正在发生", "HAPPENING NOW"));
                    if (posts == null || posts.length() == 0) content.addView(emptyCard(Ui.t("广场还很安静，写下第一条动态。", "The plaza is quiet. Write the first post.")));
                    else for (int i = 0; i < posts.length(); i++) {
                        // Entries that are not JSON objects are skipped without a placeholder.
                        JSONObject post = posts.optJSONObject(i); if (post != null) content.addView(postCard(post));
                    }
                });
            } catch (Exception e) { runOnUiThread(() -> { if ("plaza".equals(activeTab)) showError(Ui.errorText(e instanceof ApiException ? ((ApiException) e).code : "NETWORK")); }); }
        });
    }

    /**
     * Builds a composer card with a multi-line field of up to four visible lines and a publish
     * button. Input that is empty or only whitespace is ignored.
     */
    private View plazaComposer() {
        LinearLayout card = card();
        EditText input = Ui.field(this, Ui.t("想认识什么样的人？写点什么…", "What kind of people would you like to meet?"));
        input.setSingleLine(false); input.setMaxLines(4); card.addView(input);
        TextView button = Ui.button(this, Ui.t("发布到广场", "Publish to plaza"), true);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin = Ui.dp(this, 8);
        button.setOnClickListener(v -> {
            // This local content holds the typed text and shadows the content layout field inside
            // this lambda.
            String content = input.getText().toString().trim(); if (content.isEmpty()) return;
            // The button stays disabled while the post is in flight, so a double tap cannot queue
            // two posts. On success, loadPlaza rebuilds the composer with a new enabled button; on
            // failure, the catch below re-enables this one.
            button.setEnabled(false);
            io.execute(() -> {
                // The post is tagged with the cached user's city, so editing the city in the
                // profile form changes later posts.
                try { Api.createPost(content, user.city); runOnUiThread(() -> { input.setText(""); loadPlaza(); Ui.toast(SocialActivity.this, Ui.t("已发布", "Published")); }); }
                catch (Exception e) { runOnUiThread(() -> { button.setEnabled(true); Ui.toast(SocialActivity.this, Ui.errorText(e instanceof ApiException ? ((ApiException) e).code : "NETWORK")); }); }
            });
        });
        card.addView(button, p); return card;
    }

    /**
     * Renders one post: an author row with relative time, the body text, and a footer with the
     * city and either a Contact button or a closed-contact note.
     */
    private View postCard(JSONObject post) {
        JSONObject author = post.optJSONObject("author"); LinearLayout card = card();
        card.addView(authorRow(author, post.optString("createdAt")));
        TextView text = Ui.text(this, post.optString("content"), 12, Ui.TEXT_SOFT);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); tp.topMargin = Ui.dp(this, 9); text.setLineSpacing(Ui.dp(this, 3), 1); card.addView(text, tp);
        LinearLayout bottom = Ui.row(this); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); sp.topMargin = Ui.dp(this, 10);
        // A JSON null city shows the private-city text. The footer text takes weight 1, which
        // pushes the right-hand control to the edge.
        bottom.addView(Ui.text(this, "⌖ " + (post.isNull("city") ? Ui.t("城市未公开", "City private") : post.optString("city")), 8, Ui.MUTED_2), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Contact needs both the server's canContact flag and an author object, because
        // openChatWith reads the author's id.
        if (post.optBoolean("canContact", false) && author != null) { TextView c = Ui.smallButton(this, Ui.t("联系", "Contact")); c.setTextSize(9); c.setOnClickListener(v -> openChatWith(author)); bottom.addView(c); }
        else bottom.addView(Ui.text(this, "◈ " + Ui.t("未开放联系", "Contact closed"), 8, Ui.MUTED_2)); card.addView(bottom, sp); return card;
    }

    /**
     * Loads friends and then friend requests, as two calls in sequence on the io thread. A failure
     * in either one shows the error for the whole tab.
     */
    private void loadContacts() {
        io.execute(() -> {
            try {
                JSONArray friends = Api.friends(); JSONObject requests = Api.friendRequests(); JSONArray incoming = requests.optJSONArray("incoming");
                runOnUiThread(() -> {
                    if (!"contacts".equals(activeTab)) return;
                    content.removeAllViews(); LinearLayout actions = Ui.row(this);
                    LinearLayout hint = Ui.column(this);
                    hint.addView(Ui.text(this, Ui.t("搜索账号或名称，添加好友并查看朋友圈。", "Search by account or name, add friends and see their moments."), 9, Ui.MUTED));
                    actions.addView(hint, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    TextView add = Ui.smallButton(this, "+ " + Ui.t("添加联系人", "Add"));
                    add.setOnClickListener(v -> showAddContact());
                    actions.addView(add);
                    // The Verify button appears only when incoming requests exist and shows their
                    // count, so three requests read "Verify 3". Its right margin comes from its
                    // own params, and it is added after Add.
                    if (incoming != null && incoming.length() > 0) { TextView pending = Ui.smallButton(this, Ui.t("验证 " + incoming.length(), "Verify " + incoming.length())); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); bp.rightMargin = Ui.dp(this, 5); pending.setOnClickListener(v -> showFriendRequests(incoming)); actions.addView(pending, bp); }
                    content.addView(actions);
                    addSectionLabel(Ui.t("好友 / FRIENDS", "FRIENDS"));
                    if (friends == null || friends.length() == 0) content.addView(emptyCard(Ui.t("还没有好友，搜索账号或名称添加。", "No contacts yet. Search an account or name to add one.")));
                    else for (int i = 0; i < friends.length(); i++) { JSONObject friend = friends.optJSONObject(i); if (friend != null) content.addView(contactCard(friend)); }
                });
            } catch (Exception e) { runOnUiThread(() -> { if ("contacts".equals(activeTab)) showError(errorText(e)); }); }
        });
    }

    /**
     * Builds one friend row: the avatar and the name both open the profile dialog, and a
     * right-hand column holds the Message and Moments actions.
     */
    private View contactCard(JSONObject friend) {
        LinearLayout card = card(); LinearLayout row = Ui.row(this);
        AvatarView avatar = new AvatarView(this); avatar.setData(friend.optString("avatarEmoji"), friend.optString("avatarColor"), friend.optString("avatarImage"));
        avatar.setOnClickListener(v -> showFriendProfile(friend));
        row.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46)));
        LinearLayout identity = Ui.column(this); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.leftMargin = Ui.dp(this, 10);
        TextView name = Ui.label(this, friend.optString("displayName"), 13, Ui.TEXT); name.setOnClickListener(v -> showFriendProfile(friend)); identity.addView(name);
        identity.addView(Ui.text(this, "@" + friend.optString("username"), 8.5f, Ui.MINT));
        // The headline falls back to bio only when the headline key is missing. In either case an
        // empty result hides the line.
        String headline = friend.optString("headline", friend.optString("bio", ""));
        if (!headline.isEmpty()) identity.addView(Ui.text(this, headline, 8.5f, Ui.MUTED));
        String city = friend.optString("city", "");
        // The city line is added only for a non-empty city, so a missing key leaves no pin row.
        if (!city.isEmpty()) identity.addView(Ui.text(this, "📍 " + city, 8, Ui.MUTED_2));
        row.addView(identity, lp);
        LinearLayout actions = Ui.column(this);
        TextView chat = Ui.smallButton(this, Ui.t("消息", "Message")); chat.setOnClickListener(v -> openChatWith(friend)); actions.addView(chat);
        TextView moments = Ui.smallButton(this, Ui.t("朋友圈", "Moments")); LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); mp.topMargin = Ui.dp(this, 4);
        moments.setOnClickListener(v -> showFriendMoments(friend)); actions.addView(moments, mp); row.addView(actions);
        card.addView(row); return card;
    }

    /**
     * Opens a one-field search dialog. The positive button gets a null listener at build time and
     * its real handler in onShowListener. A handler set through the builder would close the dialog
     * on every tap, so replacing it keeps the dialog open to show the empty-input error.
     */
    private void showAddContact() {
        EditText input = new EditText(this); input.setHint(Ui.t("账号或名称，例如 aurora", "Account or name, e.g. aurora")); input.setSingleLine(true);
        int padding = Ui.dp(this, 18); input.setPadding(padding, Ui.dp(this, 6), padding, Ui.dp(this, 6));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(Ui.t("添加联系人", "Add contact")).setView(input)
                .setNegativeButton(Ui.t("取消", "Cancel"), null).setPositiveButton(Ui.t("搜索", "Search"), null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String query = input.getText().toString().trim(); if (query.isEmpty()) { input.setError(Ui.t("请输入账号或名称", "Enter an account or name")); return; }
            // The add dialog closes before the search is queued; results arrive later in a
            // separate list dialog.
            dialog.dismiss(); searchContacts(query);
        }));
        dialog.show();
    }

    private void searchContacts(String query) {
        io.execute(() -> {
            try {
                JSONArray results = Api.searchFriends(query);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (results == null || results.length() == 0) { Ui.toast(this, Ui.t("没有找到匹配的用户。", "No matching users found.")); return; }
                    String[] labels = new String[results.length()];
                    for (int i = 0; i < results.length(); i++) { JSONObject u = results.optJSONObject(i); if (u != null) labels[i] = u.optString("displayName") + "  @" + u.optString("username") + (u.optBoolean("friend", false) ? "  ·  " + Ui.t("已添加", "Added") : ""); }
                    // Tapping a row re-reads the same index from results, so labels and results
                    // must stay in the same order.
                    new AlertDialog.Builder(this).setTitle(Ui.t("搜索结果", "Search results")).setItems(labels, (d, which) -> {
                        // Existing friends only get a toast; everyone else goes to addContact.
                        JSONObject u = results.optJSONObject(which); if (u == null) return; if (u.optBoolean("friend", false)) Ui.toast(this, Ui.t("已经是好友", "Already a contact")); else addContact(u);
                    }).setNegativeButton(Ui.t("关闭", "Close"), null).show();
                });
            } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, errorText(e))); }
        });
    }

    /**
     * Sends a friend request by id. The status defaults to "pending" when absent, so only an
     * explicit "accepted" reports the contact as added. In both cases the contacts tab is
     * reloaded.
     */
    private void addContact(JSONObject user) {
        io.execute(() -> {
            try { JSONObject response = Api.addFriend(user.optString("id")); String status = response.optString("status", "pending"); runOnUiThread(() -> { Ui.toast(this, "accepted".equals(status) ? Ui.t("已添加联系人", "Contact added") : Ui.t("验证请求已发送，等待对方通过", "Contact request sent; waiting for approval")); loadContacts(); }); }
            catch (Exception e) { runOnUiThread(() -> Ui.toast(this, errorText(e))); }
        });
    }

    /**
     * Lists incoming requests. A request without a user object gets an empty label but still maps
     * by index to askFriendRequest.
     */
    private void showFriendRequests(JSONArray requests) {
        if (requests == null || requests.length() == 0) return;
        String[] labels = new String[requests.length()];
        for (int i = 0; i < requests.length(); i++) { JSONObject request = requests.optJSONObject(i); JSONObject u = request == null ? null : request.optJSONObject("user"); labels[i] = u == null ? "" : u.optString("displayName") + "  @" + u.optString("username") + "\n" + Ui.t("请求添加你为好友", "wants to add you"); }
        new AlertDialog.Builder(this).setTitle(Ui.t("好友验证", "Contact requests")).setItems(labels, (d, which) -> {
            JSONObject request = requests.optJSONObject(which); if (request != null) askFriendRequest(request);
        }).setNegativeButton(Ui.t("关闭", "Close"), null).show();
    }

    /**
     * Accept and Decline both go to actFriendRequest with their action string, and Close does
     * nothing. The title falls back to generic text when the request has no user.
     */
    private void askFriendRequest(JSONObject request) {
        JSONObject u = request.optJSONObject("user");
        new AlertDialog.Builder(this).setTitle(u == null ? Ui.t("好友验证", "Contact request") : u.optString("displayName")).setMessage(Ui.t("通过后你们会成为联系人。", "Accept to become contacts."))
                .setPositiveButton(Ui.t("通过", "Accept"), (d, w) -> actFriendRequest(request, "accept")).setNegativeButton(Ui.t("拒绝", "Decline"), (d, w) -> actFriendRequest(request, "decline"))
                .setNeutralButton(Ui.t("关闭", "Close"), null).show();
    }

    /**
     * Posts accept or decline by request id, chooses the toast by comparing the action to
     * "accept", and reloads contacts so the friend list and the Verify count are refreshed.
     */
    private void actFriendRequest(JSONObject request, String action) {
        io.execute(() -> { try { Api.friendRequestAction(request.optString("id"), action); runOnUiThread(() -> { Ui.toast(this, "accept".equals(action) ? Ui.t("已通过好友验证", "Contact request accepted") : Ui.t("已拒绝好友验证", "Contact request declined")); loadContacts(); }); } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, errorText(e))); } });
    }

    /**
     * The profile text joins username, headline, bio and city, separated by blank lines. A missing
     * headline or bio key leaves an empty line, and a missing city key shows the private text.
     */
    private void showFriendProfile(JSONObject friend) {
        String message = "@" + friend.optString("username") + "\n" + friend.optString("headline", "") + "\n\n" + friend.optString("bio", "") + "\n\n" + Ui.t("城市", "City") + "  " + friend.optString("city", Ui.t("未公开", "Private"));
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(friend.optString("displayName")).setMessage(message)
                .setNegativeButton(Ui.t("关闭", "Close"), null)
                .setNeutralButton(Ui.t("朋友圈", "Moments"), (d, w) -> showFriendMoments(friend));
        // The positive button opens a chat, and the neutral button opens moments.
        builder.setPositiveButton(Ui.t("发消息", "Message"), (d, w) -> openChatWith(friend)); builder.show();
    }

    /**
     * Fetches the friend's moments and shows them in one message dialog, each prefixed with a dot
     * and followed by a blank line; trim removes the last separator. An empty or null list only
     * shows a toast.
     */
    private void showFriendMoments(JSONObject friend) {
        io.execute(() -> { try { JSONArray moments = Api.friendMoments(friend.optString("id")); runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return; if (moments == null || moments.length() == 0) { Ui.toast(this, Ui.t("这位好友还没有朋友圈动态。", "No moments from this friend yet.")); return; }
            StringBuilder text = new StringBuilder(); for (int i = 0; i < moments.length(); i++) { JSONObject moment = moments.optJSONObject(i); if (moment != null) text.append("· ").append(moment.optString("content")).append("\n\n"); }
            new AlertDialog.Builder(this).setTitle(friend.optString("displayName") + " · " + Ui.t("朋友圈", "Moments")).setMessage(text.toString().trim()).setNegativeButton(Ui.t("关闭", "Close"), null).show();
        }); } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, errorText(e))); } });
    }

    /**
     * Builds the market tab: a hint row with Trades and Sell buttons, then one card per listing,
     * or the empty card.
     */
    private void loadMarket() {
        io.execute(() -> {
            try {
                JSONArray listings = Api.market();
                runOnUiThread(() -> {
                    if (!"market".equals(activeTab)) return; content.removeAllViews();
                    LinearLayout actions = Ui.row(this); TextView hint = Ui.text(this, Ui.t("用 X 币完成交易，或先聊聊。", "Trade in X coins, or talk first."), 9, Ui.MUTED); actions.addView(hint, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    // The right margin on Trades separates it from the Sell button added after it.
                    TextView trades = Ui.smallButton(this, Ui.t("交易", "Trades")); trades.setOnClickListener(v -> showTrades()); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); tp.rightMargin = Ui.dp(this, 5); actions.addView(trades, tp);
                    TextView create = Ui.smallButton(this, "+ " + Ui.t("发布闲置", "Sell")); create.setOnClickListener(v -> showCreateListing()); actions.addView(create); content.addView(actions);
                    addSectionLabel(Ui.t("正在出售", "ON THE MARKET"));
                    if (listings == null || listings.length() == 0) content.addView(emptyCard(Ui.t("集市还没有物品。", "The market is empty.")));
                    else for (int i = 0; i < listings.length(); i++) { JSONObject listing = listings.optJSONObject(i); if (listing != null) content.addView(listingCard(listing)); }
                });
            } catch (Exception e) { runOnUiThread(() -> { if ("market".equals(activeTab)) showError(Ui.errorText(e instanceof ApiException ? ((ApiException) e).code : "NETWORK")); }); }
        });
    }

    /**
     * Builds a listing card: an emoji tile tinted by the listing colour, the title and category,
     * the price, a description capped at four lines, and a seller footer.
     */
    private View listingCard(JSONObject listing) {
        LinearLayout card = card(); LinearLayout row = Ui.row(this); TextView emoji = Ui.text(this, listing.optString("emoji", "📦"), 26, Ui.TEXT); emoji.setGravity(Gravity.CENTER);
        // Missing emoji or colour keys fall back to a box emoji and a default mint hex. The same
        // colour is used at two alpha levels, one for the fill and one for the border.
        emoji.setBackground(Ui.box(Ui.withAlpha(Ui.color(listing.optString("color", "#75EFC1")), 28), Ui.dp(this, 12), 1, Ui.withAlpha(Ui.color(listing.optString("color", "#75EFC1")), 50)));
        row.addView(emoji, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52)));
        LinearLayout body = Ui.column(this); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); bp.leftMargin = Ui.dp(this, 10);
        body.addView(Ui.label(this, listing.optString("title"), 13, Ui.TEXT)); body.addView(Ui.text(this, listing.optString("category", ""), 8, Ui.MUTED_2)); row.addView(body, bp);
        row.addView(Ui.label(this, "X " + listing.optInt("price"), 12, Ui.MINT)); card.addView(row);
        TextView desc = Ui.text(this, listing.optString("description", ""), 10, Ui.MUTED); LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); dp.topMargin = Ui.dp(this, 9); desc.setMaxLines(4); desc.setLineSpacing(Ui.dp(this, 2), 1); card.addView(desc, dp);
        LinearLayout bottom = Ui.row(this); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); sp.topMargin = Ui.dp(this, 9);
        JSONObject seller = listing.optJSONObject("seller"); AvatarView avatar = new AvatarView(this); if (seller != null) avatar.setData(seller.optString("avatarEmoji"), seller.optString("avatarColor"), seller.optString("avatarImage"));
        bottom.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24))); TextView name = Ui.text(this, seller != null ? seller.optString("displayName") : "", 8.5f, Ui.MUTED); LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); np.leftMargin = Ui.dp(this, 6); bottom.addView(name, np);
        // The footer state is chosen in order. A sold listing shows Sold. Otherwise, someone
        // else's listing from a friend gets the escrow buy button with its price, and the user's
        // own listing shows a label. An unsold listing from a non-friend shows nothing here.
        if ("sold".equals(listing.optString("status"))) bottom.addView(Ui.text(this, Ui.t("已成交", "Sold"), 8, Ui.PEACH));
        else if (!listing.optBoolean("mine", false) && listing.optBoolean("friend", false)) { TextView buy = Ui.smallButton(this, Ui.t("托管购买", "Escrow buy") + " · X" + listing.optInt("price")); buy.setOnClickListener(v -> confirmBuy(listing)); bottom.addView(buy); }
        else if (listing.optBoolean("mine", false)) bottom.addView(Ui.text(this, Ui.t("我发布的", "My listing"), 8, Ui.MUTED_2));
        // Contact does not depend on the state above, so it can appear beside Sold or the buy
        // button.
        if (listing.optBoolean("canContact", false) && seller != null) { TextView contact = Ui.smallButton(this, Ui.t("联系", "Contact")); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); cp.leftMargin = Ui.dp(this, 5); contact.setOnClickListener(v -> openChatWith(seller)); bottom.addView(contact, cp); }
        card.addView(bottom, sp); return card;
    }

    /**
     * Confirms an escrow purchase, showing the title and price. On success, the balance comes from
     * the response's xcoins, or stays as it was when that key is absent. The market then reloads
     * so the listing shows its new state.
     */
    private void confirmBuy(JSONObject listing) {
        new AlertDialog.Builder(this).setTitle(Ui.t("确认托管购买", "Confirm escrow purchase"))
                .setMessage(listing.optString("title") + "\n\nX " + listing.optInt("price") + "  ·  " + Ui.t("X 币先进入平台托管，卖家发货，你确认收货后才会放款。", "X coins enter escrow; the seller is paid only after you confirm receipt."))
                .setPositiveButton(Ui.t("用 X 币托管", "Hold in escrow"), (d, w) -> io.execute(() -> {
                    try { JSONObject response = Api.buyListing(listing.optString("id")); runOnUiThread(() -> { user.xcoins = response.optInt("xcoins", user.xcoins); balancePill.setText("X " + user.xcoins); Ui.toast(this, Ui.t("X 币已托管，等待卖家发货", "X coins held in escrow")); loadMarket(); }); }
                    catch (Exception e) { runOnUiThread(() -> Ui.toast(this, Ui.errorText(e instanceof ApiException ? ((ApiException) e).code : "NETWORK"))); }
                })).setNegativeButton(Ui.t("取消", "Cancel"), null).show();
    }

    /**
     * Lists escrow trades with order number, status label, listing title, amount and role. Any
     * role other than "buyer" is shown as selling.
     */
    private void showTrades() {
        io.execute(() -> { try { JSONArray trades = Api.trades(); runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return; if (trades == null || trades.length() == 0) { Ui.toast(this, Ui.t("还没有托管交易。", "No escrow trades yet.")); return; }
            // Null entries are skipped with continue, which leaves their label slot unset while
            // keeping the indexes aligned with trades.
            String[] labels = new String[trades.length()]; for (int i = 0; i < trades.length(); i++) { JSONObject t = trades.optJSONObject(i); if (t == null) continue; JSONObject l = t.optJSONObject("listing"); labels[i] = t.optString("orderNo") + "  " + tradeStatusLabel(t.optString("status")) + "\n" + (l == null ? "" : l.optString("title")) + "  ·  X " + t.optInt("amount") + "  ·  " + Ui.t("buyer".equals(t.optString("role")) ? "我买到的" : "我卖出的", "buyer".equals(t.optString("role")) ? "Buying" : "Selling"); }
            new AlertDialog.Builder(this).setTitle(Ui.t("平台托管交易", "Escrow trades")).setItems(labels, (d, which) -> { JSONObject trade = trades.optJSONObject(which); if (trade != null) showTradeActions(trade); }).setNegativeButton(Ui.t("关闭", "Close"), null).show();
        }); } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, Ui.errorText(e instanceof ApiException ? ((ApiException) e).code : "NETWORK"))); } });
    }

    /**
     * Picks the dialog buttons from role and status. A seller in escrow can ship or cancel; a
     * seller after shipping can mark delivered; a seller facing a refund request can approve or
     * reject. A buyer in escrow can cancel or request a refund; a buyer after shipped or delivered
     * can confirm receipt or request a refund; a buyer with a refund requested can open a dispute.
     * Any other pair, such as a completed trade, gets only Close.
     */
    private void showTradeActions(JSONObject trade) {
        String status = trade.optString("status"); boolean seller = "seller".equals(trade.optString("role"));
        JSONObject listing = trade.optJSONObject("listing");
        String message = trade.optString("orderNo") + "\n" + (listing == null ? "" : listing.optString("title")) + "\nX " + trade.optInt("amount") + "  ·  " + tradeStatusLabel(status);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(Ui.t("托管交易", "Escrow trade")).setMessage(message).setNegativeButton(Ui.t("关闭", "Close"), null);
        if (seller && "escrow".equals(status)) { builder.setPositiveButton(Ui.t("发货", "Ship"), (d,w)->performTradeAction(trade,"ship")); builder.setNeutralButton(Ui.t("取消订单", "Cancel"),(d,w)->performTradeAction(trade,"cancel")); }
        else if (seller && "shipped".equals(status)) builder.setPositiveButton(Ui.t("标记送达", "Mark delivered"),(d,w)->performTradeAction(trade,"deliver"));
        else if (seller && "refund_requested".equals(status)) { builder.setPositiveButton(Ui.t("同意退款", "Approve refund"),(d,w)->performTradeAction(trade,"refund_accept")); builder.setNeutralButton(Ui.t("拒绝退款", "Reject"),(d,w)->performTradeAction(trade,"refund_reject")); }
        else if (!seller && "escrow".equals(status)) { builder.setPositiveButton(Ui.t("取消订单", "Cancel"),(d,w)->performTradeAction(trade,"cancel")); builder.setNeutralButton(Ui.t("申请退款", "Request refund"),(d,w)->performTradeAction(trade,"refund_request")); }
        else if (!seller && ("shipped".equals(status) || "delivered".equals(status))) { builder.setPositiveButton(Ui.t("确认收货", "Confirm receipt"),(d,w)->performTradeAction(trade,"confirm")); builder.setNeutralButton(Ui.t("申请退款", "Request refund"),(d,w)->performTradeAction(trade,"refund_request")); }
        else if (!seller && "refund_requested".equals(status)) builder.setPositiveButton(Ui.t("平台介入", "Open dispute"),(d,w)->performTradeAction(trade,"dispute"));
        builder.show();
    }

    /**
     * Sends the action, then in the same io task fetches the current user through Api.me() and
     * takes xcoins from it. The balance changes only if a user object came back, and the trades
     * list is fetched and shown again.
     */
    private void performTradeAction(JSONObject trade, String action) {
        io.execute(() -> { try { Api.tradeAction(trade.optString("id"), action); JSONObject me = Api.me().optJSONObject("user"); runOnUiThread(() -> { if (me != null) { user.xcoins = me.optInt("xcoins", user.xcoins); balancePill.setText("X " + user.xcoins); } Ui.toast(this, Ui.t("交易状态已更新", "Trade updated")); showTrades(); }); } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, Ui.errorText(e instanceof ApiException ? ((ApiException) e).code : "NETWORK"))); } });
    }

    /**
     * Maps the known trade statuses to labels. An unknown status is shown as its raw string, so
     * "pending" would appear unchanged.
     */
    private String tradeStatusLabel(String status) { return "escrow".equals(status) ? Ui.t("托管中", "In escrow") : "shipped".equals(status) ? Ui.t("已发货", "Shipped") : "delivered".equals(status) ? Ui.t("已送达", "Delivered") : "completed".equals(status) ? Ui.t("已完成", "Completed") : "refund_requested".equals(status) ? Ui.t("退款申请", "Refund requested") : "refunded".equals(status) ? Ui.t("已退款", "Refunded") : "disputed".equals(status) ? Ui.t("平台处理中", "Disputed") : "cancelled".equals(status) ? Ui.t("已取消", "Cancelled") : status; }

    /**
     * Shows a listing form with title, description, a number-only price prefilled with 2, and a
     * prefilled category.
     */
    private void showCreateListing() {
        LinearLayout form = Ui.column(this); form.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 4));
        EditText title = Ui.field(this, Ui.t("物品名称", "Title")); EditText description = Ui.field(this, Ui.t("描述", "Description")); description.setSingleLine(false);
        EditText price = Ui.field(this, Ui.t("X 币价格", "X coin price")); price.setInputType(InputType.TYPE_CLASS_NUMBER); price.setText("2");
        EditText category = Ui.field(this, Ui.t("分类", "Category")); category.setText(Ui.t("生活", "Lifestyle"));
        form.addView(Ui.text(this, Ui.t("发布一件闲置", "List something"), 13, Ui.TEXT_SOFT)); form.addView(title); form.addView(description); form.addView(price); form.addView(category);
        new AlertDialog.Builder(this).setTitle(Ui.t("发布到集市", "New listing")).setView(form).setPositiveButton(Ui.t("发布", "Publish"), (d, w) -> {
            // The price must parse as an int. Empty text, or a value beyond the int range such as
            // 3000000000, shows INVALID_PRICE and sends nothing.
            int amount; try { amount = Integer.parseInt(price.getText().toString()); } catch (Exception e) { Ui.toast(this, Ui.errorText("INVALID_PRICE")); return; }
            // The emoji is always the box and the city comes from the cached user. Title,
            // description and category are sent exactly as typed.
            io.execute(() -> { try { Api.createListing(title.getText().toString(), description.getText().toString(), amount, category.getText().toString(), "📦", user.city); runOnUiThread(() -> { Ui.toast(this, Ui.t("已发布", "Listed")); loadMarket(); }); } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, Ui.errorText(e instanceof ApiException ? ((ApiException) e).code : "NETWORK"))); } });
        }).setNegativeButton(Ui.t("取消", "Cancel"), null).show();
    }

    /**
     * Builds the nearby tab. The response carries people and a locationRequired flag, and when the
     * flag is set the list is replaced by a prompt to share location even if people were sent.
     */
    private void loadNearby() {
        io.execute(() -> {
            try {
                JSONObject response = Api.nearby(); JSONArray nearby = response.optJSONArray("nearby"); boolean required = response.optBoolean("locationRequired", false);
                runOnUiThread(() -> {
                    if (!"nearby".equals(activeTab)) return; content.removeAllViews(); content.addView(nearbyIntro(required)); addSectionLabel(Ui.t("附近的人", "PEOPLE NEARBY"));
                    // Returning here skips the people list entirely, so the intro card stays the
                    // only way forward.
                    if (required) { content.addView(emptyCard(Ui.t("分享一次位置，才能看到附近的人。", "Share your location once to see who is nearby."))); return; }
                    if (nearby == null || nearby.length() == 0) { content.addView(emptyCard(Ui.t("附近暂时没有人。", "No one nearby yet."))); return; }
                    for (int i = 0; i < nearby.length(); i++) { JSONObject item = nearby.optJSONObject(i); if (item != null) content.addView(nearbyPerson(item)); }
                });
            } catch (Exception e) { runOnUiThread(() -> { if ("nearby".equals(activeTab)) showError(Ui.errorText(e instanceof ApiException ? ((ApiException) e).code : "NETWORK")); }); }
        });
    }

    /**
     * Intro card with two actions: share the device location through requestLocation, or send the
     * fixed Beijing demo coordinates straight to shareLocation, which needs no permission.
     */
    private View nearbyIntro(boolean locationRequired) {
        LinearLayout card = card(); card.addView(Ui.eyebrow(this, Ui.t("隐私优先的附近", "PRIVACY-FIRST NEARBY")));
        TextView title = Ui.title(this, Ui.t("只看距离，不看坐标。", "Distance, not coordinates."), 22); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); tp.topMargin = Ui.dp(this, 6); card.addView(title, tp);
        TextView note = Ui.text(this, Ui.t("位置以约 0.1 公里精度保存，其他用户只能看到距离和公开城市。", "Location is stored at roughly 0.1 km precision. Others only see distance and your public city."), 9, Ui.MUTED); note.setLineSpacing(Ui.dp(this, 2), 1); LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); np.topMargin = Ui.dp(this, 6); card.addView(note, np);
        LinearLayout actions = Ui.row(this); LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); ap.topMargin = Ui.dp(this, 10);
        TextView device = Ui.smallButton(this, "◎ " + Ui.t("分享我的位置", "Share my location")); device.setOnClickListener(v -> requestLocation()); actions.addView(device);
        TextView demo = Ui.smallButton(this, Ui.t("演示位置 · 北京", "Demo · Beijing")); LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); dp.leftMargin = Ui.dp(this, 6); demo.setOnClickListener(v -> shareLocation(39.9042, 116.4074)); actions.addView(demo, dp); card.addView(actions, ap); return card;
    }

    /**
     * One person card. The bio is shown unless it is JSON null, in which case the headline is
     * used. distanceKm is printed as a double, so 1.2 reads "1.2 km" and a missing value reads
     * "0.0 km".
     */
    private View nearbyPerson(JSONObject item) {
        JSONObject user = item.optJSONObject("user"); LinearLayout card = card(); LinearLayout row = Ui.row(this);
        AvatarView avatar = new AvatarView(this); if (user != null) avatar.setData(user.optString("avatarEmoji"), user.optString("avatarColor"), user.optString("avatarImage")); row.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        LinearLayout body = Ui.column(this); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); bp.leftMargin = Ui.dp(this, 10); body.addView(Ui.label(this, user == null ? "" : user.optString("displayName"), 12, Ui.TEXT_SOFT));
        body.addView(Ui.text(this, user != null ? user.optString(user.isNull("bio") ? "headline" : "bio") : "", 8.5f, Ui.MUTED));
        body.addView(Ui.text(this, "⌖ " + (user == null || user.isNull("city") ? Ui.t("城市未公开", "City private") : user.optString("city")), 8, Ui.MUTED_2)); row.addView(body, bp);
        row.addView(Ui.label(this, item.optDouble("distanceKm", 0) + " km", 9, Ui.MINT)); card.addView(row);
        if (item.optBoolean("canContact", false) && user != null) { TextView contact = Ui.smallButton(this, Ui.t("联系", "Contact")); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); cp.topMargin = Ui.dp(this, 8); contact.setOnClickListener(v -> openChatWith(user)); card.addView(contact, cp); }
        return card;
    }

    /**
     * Gets one location fix and hands it to shareLocation. Without either location permission it
     * asks for both and returns; onRequestPermissionsResult calls this method again once one is
     * granted.
     */
    private void requestLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            pendingLocationRequest = true; requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION); return;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) { Ui.toast(this, Ui.t("设备不支持定位。", "Location is unavailable on this device.")); return; }
        String provider = LocationManager.GPS_PROVIDER; Location best = null;
        // Use the most recent cached fix from either provider before asking for a new one
        for (String candidate : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // A SecurityException from one provider is swallowed, so the other provider can still
            // supply a fix.
            try { Location last = manager.getLastKnownLocation(candidate); if (last != null && (best == null || last.getTime() > best.getTime())) best = last; } catch (SecurityException ignored) {}
        }
        // Any cached fix is used at once, however old, and no live request is made.
        if (best != null) { shareLocation(best.getLatitude(), best.getLongitude()); return; }
        // GPS is the default provider, but the network provider is chosen whenever it is enabled.
        // With network off and GPS on, GPS is kept; with both off, the method stops with a toast.
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) provider = LocationManager.NETWORK_PROVIDER; if (!manager.isProviderEnabled(provider)) { Ui.toast(this, Ui.t("请打开系统定位，或使用演示位置。", "Turn on system location, or use the demo location.")); return; }
        Ui.toast(this, Ui.t("正在获取位置…", "Finding your location…"));
        // requestSingleUpdate delivers one fix on the main looper, so shareLocation is started
        // from the UI thread. The other listener methods are required by the interface and do
        // nothing.
        try { manager.requestSingleUpdate(provider, locationListener = new LocationListener() { @Override public void onLocationChanged(Location location) { shareLocation(location.getLatitude(), location.getLongitude()); } @Override public void onStatusChanged(String provider, int status, Bundle extras) {} @Override public void onProviderEnabled(String provider) {} @Override public void onProviderDisabled(String provider) {} }, Looper.getMainLooper()); }
        catch (SecurityException e) { Ui.toast(this, Ui.t("定位权限不可用。", "Location permission is not available.")); }
    }

    /**
     * Acts only for this request code and only while pendingLocationRequest is set, clearing it
     * first. One granted entry is enough, so coarse-only access still continues. An empty results
     * array, as after a cancelled prompt, counts as denied.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) { super.onRequestPermissionsResult(requestCode, permissions, results); if (requestCode == LOCATION_PERMISSION && pendingLocationRequest) { pendingLocationRequest = false; boolean granted=false; for(int value:results) if(value==PackageManager.PERMISSION_GRANTED) granted=true; if(granted) requestLocation(); else Ui.toast(this, Ui.t("定位权限被拒绝，可以使用演示位置。", "Location permission denied. You can use the demo location.")); } }

    /**
     * Uploads the coordinates. If the response includes a user, its JSON is saved through Prefs
     * and the model is replaced on the io thread before the UI callback redraws the balance and
     * reloads the nearby tab.
     */
    private void shareLocation(double latitude, double longitude) { io.execute(() -> { try { JSONObject response = Api.shareLocation(latitude, longitude); JSONObject raw = response.optJSONObject("user"); if (raw != null) { Prefs.setUserJson(raw.toString()); user = Models.User.fromJson(raw); } runOnUiThread(() -> { balancePill.setText("X " + user.xcoins); Ui.toast(this, Ui.t("位置已更新", "Location updated")); loadNearby(); }); } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, Ui.errorText(e instanceof ApiException ? ((ApiException) e).code : "NETWORK"))); } }); }

    /**
     * Fetches the wallet and its owner. The owner is saved and swapped in before renderWallet,
     * which reads user.xcoins and user.referralCount.
     */
    private void loadWallet() {
        io.execute(() -> {
            try {
                JSONObject response = Api.wallet(); JSONObject wallet = response.optJSONObject("wallet"); JSONObject ownerJson = response.optJSONObject("user");
                runOnUiThread(() -> { if (!"wallet".equals(activeTab)) return; if (ownerJson != null) { Prefs.setUserJson(ownerJson.toString()); user = Models.User.fromJson(ownerJson); balancePill.setText("X " + user.xcoins); } renderWallet(wallet); });
            } catch (Exception e) { runOnUiThread(() -> { if ("wallet".equals(activeTab)) showError(Ui.errorText(e instanceof ApiException ? ((ApiException) e).code : "NETWORK")); }); }
        });
    }

    /**
     * Draws the profile tab: a balance hero with recharge, order lookup and avatar buttons, an
     * optional invite code card, the profile form, then the coin history rows.
     */
    private void renderWallet(JSONObject wallet) {
        content.removeAllViews(); LinearLayout hero = card(); hero.setBackground(Ui.gradient(new int[]{Ui.withAlpha(Ui.MINT, 34), Ui.withAlpha(Ui.MINT, 10), Ui.withAlpha(Ui.MINT_DEEP, 18)}, Ui.dp(this, 18)));
        hero.addView(Ui.eyebrow(this, Ui.t("X 币余额", "X COIN BALANCE"))); TextView balance = Ui.title(this, "X " + user.xcoins, 42); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = Ui.dp(this, 8); hero.addView(balance, lp);
        // The invite count prefers the wallet's value and falls back to the cached user when the
        // wallet or its key is missing.
        int invited = wallet == null ? user.referralCount : wallet.optInt("referralCount", user.referralCount); hero.addView(Ui.text(this, Ui.t("已邀请 " + invited + " 人完成验证 · 每邀请 1 人获得 1 X 币", invited + " verified invites · 1 X coin each"), 9, Ui.MUTED));
        TextView rechargeButton = Ui.button(this, Ui.t("充值 X 币", "Top up X coins"), true); LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rp.topMargin = Ui.dp(this, 11); rechargeButton.setOnClickListener(v -> openRechargeDialog()); hero.addView(rechargeButton, rp);
        TextView rechargeLookup = Ui.smallButton(this, Ui.t("查询充值订单", "Recharge orders")); LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = Ui.dp(this, 7); rechargeLookup.setOnClickListener(v -> showRechargeOrders()); hero.addView(rechargeLookup, rlp);
        TextView avatar = Ui.smallButton(this, Ui.t("更换头像", "Change avatar")); LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); ap.topMargin = Ui.dp(this, 7); ap.leftMargin = Ui.dp(this, 6); avatar.setOnClickListener(v -> showAvatarOptions()); hero.addView(avatar, ap); content.addView(hero);
        // The invite card appears only when the wallet exists and its code is not JSON null. The
        // copy button puts that code on the system clipboard.
        if (wallet != null && !wallet.isNull("referralCode")) { LinearLayout code = card(); code.addView(Ui.label(this, Ui.t("邀请码 / Invite code", "Invite code"), 10, Ui.MUTED)); TextView value = Ui.label(this, wallet.optString("referralCode"), 18, Ui.MINT); value.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 7)); code.addView(value); TextView copy = Ui.smallButton(this, Ui.t("复制邀请码", "Copy code")); copy.setOnClickListener(v -> { ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); if (manager != null) manager.setPrimaryClip(ClipData.newPlainText("Dramero invite", wallet.optString("referralCode"))); Ui.toast(this, Ui.t("已复制", "Copied")); }); code.addView(copy); content.addView(code); }
        addSectionLabel(Ui.t("公开资料与隐私", "PUBLIC PROFILE & PRIVACY")); content.addView(profileForm()); addSectionLabel(Ui.t("X 币记录", "X COIN HISTORY"));
        // A missing wallet or missing transactions key gives the same empty-history card as an
        // empty array.
        JSONArray history = wallet == null ? null : wallet.optJSONArray("transactions");
        if (history == null || history.length() == 0) content.addView(emptyCard(Ui.t("还没有 X 币记录。", "No X coin activity yet.")));
        else for (int i = 0; i < history.length(); i++) { JSONObject tx = history.optJSONObject(i); if (tx != null) content.addView(coinRow(tx)); }
    }

    /**
     * The option index decides the action: 0 uploads an image, 1 picks a template, and anything
     * else resets to the default.
     */
    private void showAvatarOptions() {
        String[] labels = {Ui.t("上传自定义图片", "Upload custom image"), Ui.t("选择标准模板", "Choose a template"), Ui.t("恢复默认头像", "Use default avatar")};
        new AlertDialog.Builder(this).setTitle(Ui.t("更换头像", "Change avatar")).setItems(labels, (d, which) -> { if (which == 0) pickAvatar(); else if (which == 1) showAvatarTemplates(); else resetAvatar(); }).setNegativeButton(Ui.t("取消", "Cancel"), null).show();
    }

    /**
     * Builds eight template paths with two-digit numbers, so index 0 ends in -01.svg and index 7
     * ends in -08.svg. The picked path is sent as the avatar value.
     */
    private void showAvatarTemplates() { String[] values = new String[8]; String[] labels = new String[8]; for (int i = 0; i < values.length; i++) { values[i] = "/avatars/dramero-" + String.format(Locale.US, "%02d", i + 1) + ".svg"; labels[i] = Ui.t("标准头像 " + (i + 1), "Template " + (i + 1)); } new AlertDialog.Builder(this).setTitle(Ui.t("标准模板", "Standard templates")).setItems(labels, (d, which) -> saveAvatar(values[which])).setNegativeButton(Ui.t("取消", "Cancel"), null).show(); }

    /**
     * Asks any app that can supply an openable image; the result comes back in onActivityResult
     * under PICK_AVATAR.
     */
    private void pickAvatar() { Intent intent = new Intent(Intent.ACTION_GET_CONTENT); intent.setType("image/*"); intent.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(Intent.createChooser(intent, Ui.t("选择头像图片", "Choose avatar image")), PICK_AVATAR); }

    // Center-crops the picked image, scales it to 256x256 and uploads it as a JPEG data URI
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (requestCode != PICK_AVATAR || resultCode != RESULT_OK || data == null) return; Uri uri = data.getData(); if (uri == null) return;
        // Worked crop: a 400x300 image gives crop 300, an x offset of (400-300)/2 = 50 and a y
        // offset of 0, before scaling to 256. NO_WRAP keeps the base64 on one line.
        // createScaledBitmap can return its input when no scaling is needed, so square is recycled
        // only when it is a separate object. saveAvatar queues its upload behind this task.
        io.execute(() -> { try (InputStream input = getContentResolver().openInputStream(uri)) { if (input == null) throw new Exception(Ui.t("无法读取图片", "Could not read image")); Bitmap original = BitmapFactory.decodeStream(input); if (original == null) throw new Exception(Ui.t("无法读取图片", "Could not read image")); int crop = Math.min(original.getWidth(), original.getHeight()); Bitmap square = Bitmap.createBitmap(original, (original.getWidth() - crop) / 2, (original.getHeight() - crop) / 2, crop, crop); Bitmap scaled = Bitmap.createScaledBitmap(square, 256, 256, true); ByteArrayOutputStream output = new ByteArrayOutputStream(); scaled.compress(Bitmap.CompressFormat.JPEG, 86, output); String image = "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP); if (square != scaled) square.recycle(); scaled.recycle(); original.recycle(); saveAvatar(image); }
            catch (Exception e) { runOnUiThread(() -> Ui.toast(this, Ui.t("图片处理失败，请换一张试试", "Could not process that image; try another"))); } }); }

    /**
     * Sends the image data URI or template path. A returned user replaces the in-memory model, and
     * the wallet tab reloads to redraw.
     */
    private void saveAvatar(String image) { io.execute(() -> { try { JSONObject response = Api.updateAvatar(image); JSONObject raw = response.optJSONObject("user"); runOnUiThread(() -> { if (raw != null) user = Models.User.fromJson(raw); Ui.toast(this, Ui.t("头像已更新", "Avatar updated")); loadWallet(); }); } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, errorText(e))); } }); }

    /**
     * Same flow as saveAvatar but with no payload; the wallet reload shows the restored avatar.
     */
    private void resetAvatar() { io.execute(() -> { try { JSONObject response = Api.resetAvatar(); JSONObject raw = response.optJSONObject("user"); runOnUiThread(() -> { if (raw != null) user = Models.User.fromJson(raw); Ui.toast(this, Ui.t("已恢复默认头像", "Default avatar restored")); loadWallet(); }); } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, errorText(e))); } }); }

    /**
     * Fetches the recharge packages before any dialog opens; a failure shows only a toast.
     */
    private void openRechargeDialog() { io.execute(() -> { try { JSONObject response = Api.rechargePackages(); runOnUiThread(() -> showRechargePackages(response)); } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, errorText(e))); } }); }

    /**
     * Lists packages with name, coins and price in yuan converted from cents. The chosen package's
     * code is passed to createRecharge.
     */
    private void showRechargePackages(JSONObject response) {
        if (isFinishing() || isDestroyed()) return; JSONArray packages = response.optJSONArray("packages");
        if (packages == null || packages.length() == 0) { Ui.toast(this, Ui.t("暂时没有可用的充值套餐。", "No recharge packages are available.")); return; }
        String[] labels = new String[packages.length()];
        // Two full label strings are built per package, one from nameZh and one from nameEn, with
        // the same coin and price parts.
        for (int i = 0; i < labels.length; i++) { JSONObject pkg = packages.optJSONObject(i); if (pkg != null) labels[i] = Ui.t(pkg.optString("nameZh") + "  X " + pkg.optInt("coins") + "  ¥" + money(pkg.optInt("priceCents")), pkg.optString("nameEn") + "  X " + pkg.optInt("coins") + "  ¥" + money(pkg.optInt("priceCents"))); }
        new AlertDialog.Builder(this).setTitle(Ui.t("充值 X 币", "Top up X coins")).setItems(labels, (d, which) -> { JSONObject pkg = packages.optJSONObject(which); if (pkg != null) createRecharge(pkg.optString("code")); }).setNegativeButton(Ui.t("取消", "Cancel"), null).show();
    }

    /**
     * mode defaults to "manual" when absent and decides in showRechargeOrder whether simulated
     * payment is offered.
     */
    private void createRecharge(String packageCode) { io.execute(() -> { try { JSONObject response = Api.createRecharge(packageCode); JSONObject order = response.optJSONObject("order"); String mode = response.optString("mode", "manual"); runOnUiThread(() -> showRechargeOrder(order, mode)); } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, errorText(e))); } }); }

    /**
     * Lists past orders. Tapping one always passes mode "manual", so simulated payment is offered
     * only right after createRecharge.
     */
    private void showRechargeOrders() { io.execute(() -> { try { JSONArray orders = Api.rechargeOrders().optJSONArray("orders"); runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return; if (orders == null || orders.length() == 0) { Ui.toast(this, Ui.t("还没有充值订单。", "No recharge orders yet.")); return; }
        // The label uses only packageNameZh for the package name.
        String[] labels = new String[orders.length()]; for (int i = 0; i < labels.length; i++) { JSONObject order = orders.optJSONObject(i); if (order != null) labels[i] = order.optString("reference") + "  ·  " + statusLabel(order.optString("status")) + "\nX " + order.optInt("coins") + "  ·  ¥" + money(order.optInt("amountCents")) + "  ·  " + order.optString("packageNameZh"); }
        new AlertDialog.Builder(this).setTitle(Ui.t("充值订单查询", "Recharge order lookup")).setItems(labels, (d, which) -> showRechargeOrder(orders.optJSONObject(which), "manual")).setNegativeButton(Ui.t("关闭", "Close"), null).show();
    }); } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, errorText(e))); } }); }

    /**
     * Shows one recharge order; a null order or a closed screen returns at once. A missing status
     * is treated as pending. Pending orders get instructions, and the buttons follow the mode: demo adds
     * Simulate payment and Cancel order, any other mode adds Copy reference and Cancel order, and
     * non-pending orders get only Close.
     */
    private void showRechargeOrder(JSONObject order, String mode) {
        if (order == null || isFinishing() || isDestroyed()) return; String reference = order.optString("reference"); String status = order.optString("status", "pending");
        String message = Ui.t("订单号", "Reference") + "  " + reference + "\n" + Ui.t("X 币", "X coins") + "  X " + order.optInt("coins") + "\n" + Ui.t("金额", "Amount") + "  ¥" + money(order.optInt("amountCents")) + "\n" + Ui.t("状态", "Status") + "  " + statusLabel(status);
        if ("pending".equals(status)) message += "\n\n" + ("demo".equals(mode) ? Ui.t("内测模式：点击模拟支付立即到账。", "Test mode: simulate payment to credit coins now.") : Ui.t("请向管理员提供订单号，确认后 X 币到账。不要发送密码或验证码。", "Give this reference to an administrator. Never send your password or code."));
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(Ui.t("充值 X 币", "Top up X coins")).setMessage(message).setNegativeButton(Ui.t("关闭", "Close"), null);
        if ("pending".equals(status) && "demo".equals(mode)) { builder.setPositiveButton(Ui.t("模拟支付", "Simulate payment"), (d,w)->demoPayRecharge(order.optString("id"))); builder.setNeutralButton(Ui.t("取消订单", "Cancel order"), (d,w)->cancelRecharge(order.optString("id"))); }
        else if ("pending".equals(status)) { builder.setPositiveButton(Ui.t("复制订单号", "Copy reference"), (d,w)->{ ClipboardManager manager=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); if(manager!=null) manager.setPrimaryClip(ClipData.newPlainText("Dramero recharge", reference)); Ui.toast(this, Ui.t("订单号已复制", "Reference copied")); }); builder.setNeutralButton(Ui.t("取消订单", "Cancel order"), (d,w)->cancelRecharge(order.optString("id"))); }
        builder.show();
    }

    /**
     * The coins in the toast come from the returned order, or 0 when it is absent. The balance
     * takes xcoins from the response or keeps its current value, then the wallet tab reloads.
     */
    private void demoPayRecharge(String id) { io.execute(() -> { try { JSONObject response = Api.demoPayRecharge(id); int coins = response.optJSONObject("order") == null ? 0 : response.optJSONObject("order").optInt("coins", 0); runOnUiThread(() -> { user.xcoins = response.optInt("xcoins", user.xcoins); balancePill.setText("X " + user.xcoins); Ui.toast(this, Ui.t("已到账 " + coins + " X 币", coins + " X coins added")); loadWallet(); }); } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, errorText(e))); } }); }

    /**
     * After cancelling, the wallet reloads so the balance and history match the server.
     */
    private void cancelRecharge(String id) { io.execute(() -> { try { Api.cancelRecharge(id); runOnUiThread(() -> { Ui.toast(this, Ui.t("充值订单已取消", "Recharge order cancelled")); loadWallet(); }); } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, errorText(e))); } }); }

    /**
     * Any status other than paid, cancelled or expired, including a missing or unknown one, is
     * labelled Pending.
     */
    private String statusLabel(String status) { return "paid".equals(status) ? Ui.t("已到账", "Paid") : "cancelled".equals(status) ? Ui.t("已取消", "Cancelled") : "expired".equals(status) ? Ui.t("已过期", "Expired") : Ui.t("待确认", "Pending"); }

    /**
     * Converts cents to a two-decimal string, so 1999 gives "19.99" and 500 gives "5.00".
     * Locale.US forces a dot as the decimal separator.
     */
    private String money(int cents) { return String.format(Locale.US, "%.2f", cents / 100.0); }

    /**
     * An ApiException contributes its code; any other exception is reported as "NETWORK".
     */
    private String errorText(Exception e) { return Ui.errorText(e instanceof ApiException ? ((ApiException) e).code : "NETWORK"); }

    /**
     * Profile form prefilled from the cached user. Save sends bio, city and four flags. In the
     * call, discoverable comes before showCity, which differs from the order in which the boxes
     * are shown.
     */
    private View profileForm() {
        LinearLayout card = card(); card.addView(Ui.text(this, Ui.t("你决定别人能看到什么。", "You decide what others see."), 9, Ui.MUTED));
        EditText bio = Ui.field(this, Ui.t("个人介绍", "Bio")); bio.setText(user.bio); bio.setSingleLine(false); bio.setMaxLines(3); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); bp.topMargin = Ui.dp(this, 8); card.addView(bio, bp);
        EditText city = Ui.field(this, Ui.t("公开城市", "Public city")); city.setText(user.city); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); cp.topMargin = Ui.dp(this, 7); card.addView(city, cp);
        CheckBox showCity = check(Ui.t("展示城市", "Show my city"), user.showCity); CheckBox discoverable = check(Ui.t("附近可见", "Nearby discovery"), user.discoverable); CheckBox plaza = check(Ui.t("允许广场联系", "Contact from plaza"), user.allowPlazaContact); CheckBox market = check(Ui.t("允许集市联系", "Contact from market"), user.allowMarketContact);
        card.addView(showCity); card.addView(discoverable); card.addView(plaza); card.addView(market);
        TextView save = Ui.button(this, Ui.t("保存设置", "Save settings"), true); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); sp.topMargin = Ui.dp(this, 10);
        // Save stays disabled until the request ends and is re-enabled on both success and
        // failure. A returned user is persisted and swapped in on the io thread.
        save.setOnClickListener(v -> { save.setEnabled(false); io.execute(() -> { try { JSONObject raw = Api.updateProfile(bio.getText().toString(), city.getText().toString(), discoverable.isChecked(), showCity.isChecked(), plaza.isChecked(), market.isChecked()); if (raw != null) { Prefs.setUserJson(raw.toString()); user = Models.User.fromJson(raw); } runOnUiThread(() -> { save.setEnabled(true); Ui.toast(this, Ui.t("设置已保存", "Settings saved")); }); } catch (Exception e) { runOnUiThread(() -> { save.setEnabled(true); Ui.toast(this, Ui.errorText(e instanceof ApiException ? ((ApiException) e).code : "NETWORK")); }); } }); });
        card.addView(save, sp); return card;
    }

    /**
     * Builds a styled checkbox with its initial state; the form reads isChecked only when Save is
     * tapped.
     */
    private CheckBox check(String label, boolean checked) { CheckBox box = new CheckBox(this); box.setText(label); box.setTextColor(Ui.TEXT_SOFT); box.setTextSize(10); box.setChecked(checked); box.setPadding(0, Ui.dp(this, 5), 0, Ui.dp(this, 5)); return box; }

    /**
     * Negative amounts get a minus sign and the danger colour; zero or positive amounts get a plus
     * and mint. For example, -5 shows "−" and "-5 X", and 3 shows "+" and "+3 X". Unknown types
     * get a generic label, and a JSON null memo is left blank.
     */
    private View coinRow(JSONObject tx) { int amount = tx.optInt("amount"); LinearLayout row = Ui.row(this); row.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8)); TextView sign = Ui.label(this, amount >= 0 ? "+" : "−", 13, amount >= 0 ? Ui.MINT : Ui.DANGER); row.addView(sign); LinearLayout body = Ui.column(this); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); bp.leftMargin = Ui.dp(this, 8); String type = tx.optString("type"); body.addView(Ui.label(this, type.equals("REFERRAL") ? Ui.t("邀请奖励", "Referral reward") : type.equals("MARKET_SALE") ? Ui.t("集市收入", "Market sale") : type.equals("MARKET_PURCHASE") ? Ui.t("集市支出", "Market purchase") : type.equals("RECHARGE") ? Ui.t("X 币充值", "X coin top-up") : type.equals("TRADE_ESCROW") ? Ui.t("交易托管", "Trade escrow") : type.equals("TRADE_RELEASE") ? Ui.t("交易放款", "Escrow released") : type.equals("TRADE_REFUND") ? Ui.t("交易退款", "Trade refund") : Ui.t("X 币记录", "X coin activity"), 9, Ui.TEXT_SOFT)); body.addView(Ui.text(this, tx.isNull("memo") ? "" : tx.optString("memo"), 8, Ui.MUTED_2)); row.addView(body, bp); row.addView(Ui.text(this, (amount < 0 ? "" : "+") + amount + " X", 9, amount >= 0 ? Ui.MINT : Ui.DANGER)); return row; }

    /**
     * The handle includes the city only when the author has a non-null city. A null author gives
     * an empty name and handle but still shows the relative time.
     */
    private LinearLayout authorRow(JSONObject author, String createdAt) { LinearLayout row = Ui.row(this); AvatarView avatar = new AvatarView(this); if (author != null) avatar.setData(author.optString("avatarEmoji"), author.optString("avatarColor"), author.optString("avatarImage")); row.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34))); LinearLayout body = Ui.column(this); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); bp.leftMargin = Ui.dp(this, 8); body.addView(Ui.label(this, author == null ? "" : author.optString("displayName"), 11, Ui.TEXT_SOFT)); String username = author == null ? "" : "@" + author.optString("username"); body.addView(Ui.text(this, author != null && !author.isNull("city") ? username + " · " + author.optString("city") : username, 8, Ui.MUTED_2)); row.addView(body, bp); row.addView(Ui.text(this, relative(createdAt), 8, Ui.MUTED_2)); return row; }

    /**
     * Section labels are appended to content, so they land after whatever the tab has already
     * added.
     */
    private void addSectionLabel(String value) { TextView label = Ui.eyebrow(this, value); label.setPadding(Ui.dp(this, 2), Ui.dp(this, 15), 0, Ui.dp(this, 7)); content.addView(label); }

    /**
     * The layout params are stored on the card itself, so a plain addView keeps the 8dp bottom
     * margin. addView with explicit params replaces them.
     */
    private LinearLayout card() { LinearLayout card = Ui.column(this); card.setPadding(Ui.dp(this, 13), Ui.dp(this, 12), Ui.dp(this, 13), Ui.dp(this, 12)); card.setBackground(Ui.box(Ui.withAlpha(Color.WHITE, 5), Ui.dp(this, 14), 1, Ui.LINE)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin = Ui.dp(this, 8); card.setLayoutParams(p); return card; }

    /**
     * Empty-state text is centred inside a standard card with extra vertical padding.
     */
    private View emptyCard(String text) { LinearLayout card = card(); TextView empty = Ui.text(this, text, 10, Ui.MUTED_2); empty.setGravity(Gravity.CENTER); empty.setPadding(0, Ui.dp(this, 20), 0, Ui.dp(this, 20)); card.addView(empty); return card; }

    /**
     * A null user returns at once. Api.createConversation is called with the peer id, and a null
     * parse result is thrown as INVALID_RESPONSE so it ends in the same error toast. The peer's
     * public key is passed as an empty string when absent.
     */
    private void openChatWith(JSONObject user) { if (user == null) return; io.execute(() -> { try { Models.Conversation conv = Models.Conversation.fromJson(Api.createConversation(user.optString("id"))); if (conv == null) throw new ApiException("INVALID_RESPONSE", 0); runOnUiThread(() -> { Intent intent = new Intent(this, ChatActivity.class); intent.putExtra("conversationId", conv.id); intent.putExtra("peerId", conv.peer.id); intent.putExtra("peerName", conv.peer.displayName); intent.putExtra("peerUsername", conv.peer.username); intent.putExtra("peerEmoji", conv.peer.avatarEmoji); intent.putExtra("peerColor", conv.peer.avatarColor); intent.putExtra("peerImage", conv.peer.avatarImage); intent.putExtra("peerHeadline", conv.peer.headline); intent.putExtra("peerPublicJwk", conv.peer.publicKeyJwk == null ? "" : conv.peer.publicKeyJwk.toString()); startActivity(intent); }); } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, Ui.errorText(e instanceof ApiException ? ((ApiException) e).code : "NETWORK"))); } }); }

    /**
     * Age is computed in whole minutes: 45 gives "45m", 150 gives 2 hours as "2h", and 30 hours
     * falls to a MM/dd date in the device time zone. An empty or unparseable timestamp gives "".
     */
    private String relative(String iso) { try { Instant instant = Instant.parse(iso); long minutes = (System.currentTimeMillis() - instant.toEpochMilli()) / 60000L; if (minutes < 60) return minutes + "m"; long hours = minutes / 60; if (hours < 24) return hours + "h"; return DateTimeFormatter.ofPattern("MM/dd", Locale.getDefault()).format(instant.atZone(ZoneId.systemDefault())); } catch (Exception e) { return ""; } }

    /**
     * The clear-task flags make sign-in the only activity left, so Back cannot return here; finish
     * also closes this screen.
     */
    private void goAuth() { Intent i = new Intent(this, AuthActivity.class); i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(i); finish(); }
    /**
     * shutdownNow interrupts the running request and discards queued ones before the activity is
     * torn down; a location fix still awaited is no longer delivered.
     */
    @Override protected void onDestroy() { if (locationListener != null) ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener); io.shutdownNow(); super.onDestroy(); }
}
