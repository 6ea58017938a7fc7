/*
 * Static helpers that build the app's dark-themed Android views in code and turn server data into
 * display text. Shared color and typeface constants feed layered text builders (text, then label,
 * then eyebrow and the buttons), and backgrounds are made from box or gradient wrapped in
 * pressable ripples. The static lang field, set by init, decides what t returns, and t in turn
 * feeds errorText and the date helpers. The date helpers read ISO-8601 instants in the device's
 * default zone and return an empty string or false when parsing fails, so callers never see an
 * exception.
 */
package com.dramero.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class Ui {
    /**
     * Palette colors are parsed once at class load as opaque ARGB ints; withAlpha derives the
     * translucent ripple and fill variants from them.
     */
    public static final int BG = Color.parseColor("#070A0D");
    public static final int PANEL = Color.parseColor("#0A1014");
    public static final int PANEL_2 = Color.parseColor("#0D1419");
    public static final int PANEL_3 = Color.parseColor("#111A20");
    public static final int TEXT = Color.parseColor("#F1F6F3");
    public static final int TEXT_SOFT = Color.parseColor("#DCE7E1");
    public static final int MUTED = Color.parseColor("#8C9B94");
    public static final int MUTED_2 = Color.parseColor("#65736D");
    public static final int MINT = Color.parseColor("#75EFC1");
    public static final int MINT_BRIGHT = Color.parseColor("#B9FFE2");
    public static final int MINT_DEEP = Color.parseColor("#35B98B");
    public static final int LILAC = Color.parseColor("#A8B8FF");
    public static final int PEACH = Color.parseColor("#FFB48A");
    public static final int DANGER = Color.parseColor("#FF927D");
    public static final int LINE = Color.parseColor("#1A242A");
    public static final int LINE_SOFT = Color.parseColor("#121A1F");

    /**
     * Typefaces are resolved by family name once at class load; SANS_BOLD gets its weight from the
     * medium family, not from a bold style flag.
     */
    public static final Typeface SANS = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface SANS_BOLD = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public static final Typeface SERIF = Typeface.create("serif", Typeface.NORMAL);
    public static final Typeface MONO = Typeface.create("monospace", Typeface.NORMAL);

    /** "zh", "en" or bilingual ("bi"). */
    public static String lang = "bi";

    private Ui() {}

    /**
     * Prefs.init has to run before Prefs.getLanguage; until init is called, lang keeps its
     * bilingual default and t returns both strings joined.
     */
    public static void init(Context c) { Prefs.init(c); lang = Prefs.getLanguage(); }
    /**
     * Only the exact values "zh" and "en" select a single language; "bi", null or any other value
     * falls through to "zh / en". The equals calls are made on the literals, so a null lang cannot
     * throw.
     */
    public static String t(String zh, String en) {
        if ("zh".equals(lang)) return zh;
        if ("en".equals(lang)) return en;
        return zh + " / " + en;
    }

    /**
     * Scales by display density and rounds to the nearest pixel, e.g. 16dp at density 2.75 gives
     * 44.0, so 44 px.
     */
    public static int dp(Context c, float value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }
    /**
     * Any string Color.parseColor rejects, null included, yields MINT instead of an exception.
     */
    public static int color(String value) { try { return Color.parseColor(value); } catch (Exception ignored) { return MINT; } }

    /**
     * Base builder for every text view here: sp is a scaled-pixel size, and the 3dp line spacing
     * is added on top of the normal line height.
     */
    public static TextView text(Context c, String value, float sp, int col) {
        TextView v = new TextView(c); v.setText(value); v.setTextSize(sp); v.setTextColor(col); v.setTypeface(SANS); v.setLineSpacing(dp(c, 3), 1f); return v;
    }
    public static TextView label(Context c, String value, float sp, int col) {
        TextView v = text(c, value, sp, col); v.setTypeface(SANS_BOLD); v.setLetterSpacing(.02f); return v;
    }
    /**
     * Replaces the 3dp spacing set by text with 2dp and uses negative letter spacing for tighter
     * headings.
     */
    public static TextView title(Context c, String value, float sp) {
        TextView v = text(c, value, sp, TEXT); v.setTypeface(SERIF); v.setLetterSpacing(-.02f); v.setLineSpacing(dp(c, 2), 1f); return v;
    }
    /**
     * Uppercases with Locale.US so the result does not change with the device locale, then widens
     * letter spacing well beyond label's default.
     */
    public static TextView eyebrow(Context c, String value) {
        TextView v = label(c, value.toUpperCase(Locale.US), 9f, MINT); v.setLetterSpacing(.18f); return v;
    }

    /**
     * Primary buttons get dark text on a three-stop mint gradient with elevation; secondary ones
     * get mint text on a transparent box with a 1px LINE outline.
     */
    public static TextView button(Context c, String label, boolean primary) {
        TextView b = label(c, label, 13, primary ? Color.parseColor("#06100C") : MINT);
        b.setGravity(Gravity.CENTER); b.setPadding(dp(c, 16), dp(c, 13), dp(c, 16), dp(c, 13)); b.setClickable(true); b.setFocusable(true);
        if (primary) {
            // The ripple uses MINT at alpha 70 of 255; the secondary branch uses a fainter 32.
            b.setBackground(pressable(gradient(new int[]{MINT_BRIGHT, MINT, Color.parseColor("#51D7A8")}, dp(c, 12)), withAlpha(MINT, 70)));
            b.setElevation(dp(c, 5));
        } else b.setBackground(pressable(box(Color.TRANSPARENT, dp(c, 12), 1, LINE), withAlpha(MINT, 32)));
        return b;
    }

    /**
     * A compact pill with a near-transparent white fill (alpha 8); unlike button it is made
     * clickable but not focusable.
     */
    public static TextView smallButton(Context c, String label) {
        TextView b = label(c, label, 11, TEXT_SOFT); b.setGravity(Gravity.CENTER); b.setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8));
        b.setBackground(pressable(box(withAlpha(Color.WHITE, 8), dp(c, 9), 1, LINE), withAlpha(MINT, 30))); b.setClickable(true); return b;
    }
    /**
     * Fixed 40dp square; its LinearLayout params only take effect when the parent is a
     * LinearLayout. The 1px stroke is transparent, so only the ripple shows on press.
     */
    public static TextView iconButton(Context c, String icon, float sp) {
        TextView b = text(c, icon, sp, MUTED); b.setGravity(Gravity.CENTER); b.setTypeface(SANS); int s = dp(c, 40);
        b.setLayoutParams(new LinearLayout.LayoutParams(s, s)); b.setClickable(true); b.setBackground(pressable(box(Color.TRANSPARENT, dp(c, 12), 1, Color.TRANSPARENT), withAlpha(Color.WHITE, 22))); return b;
    }
    /**
     * Single-line plain-text input on a dark rounded box; passwordField builds on this.
     */
    public static EditText field(Context c, String hint) {
        EditText e = new EditText(c); e.setHint(hint); e.setTextSize(14); e.setTextColor(TEXT); e.setHintTextColor(MUTED_2); e.setTypeface(SANS); e.setSingleLine(true); e.setPadding(dp(c, 13), dp(c, 12), dp(c, 13), dp(c, 12));
        e.setBackground(box(Color.parseColor("#080D10"), dp(c, 11), 1, LINE));
        e.setInputType(InputType.TYPE_CLASS_TEXT);
        return e;
    }
    public static EditText passwordField(Context c, String hint) {
        // Setting a password input type switches a TextView to a monospace typeface, so SANS is
        // applied again afterwards to keep the font consistent with other fields.
        EditText e = field(c, hint); e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); e.setTypeface(SANS); return e;
    }
    public static LinearLayout column(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    public static LinearLayout row(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * Width and height are given in dp and converted here, unlike lp, which takes raw values.
     */
    public static Space space(Context c, int w, int h) { Space s = new Space(c); s.setLayoutParams(new LinearLayout.LayoutParams(dp(c, w), dp(c, h))); return s; }

    /**
     * Radius and stroke width are raw pixels, not dp; a strokeW of zero or less skips the outline
     * entirely.
     */
    public static GradientDrawable box(int fill, float radius, int strokeW, int stroke) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(radius); if (strokeW > 0) d.setStroke(strokeW, stroke); return d;
    }
    public static GradientDrawable gradient(int[] colors, float radius) {
        // Colors run diagonally from the top-left to the bottom-right corner.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors); d.setCornerRadius(radius); return d;
    }
    /**
     * With a null mask, the ripple is clipped to the fill drawable, so it follows the rounded
     * corners of box or gradient.
     */
    public static Drawable pressable(Drawable fill, int ripple) { return new RippleDrawable(ColorStateList.valueOf(ripple), fill, null); }
    /**
     * w and h are pixels or the MATCH_PARENT/WRAP_CONTENT constants, passed through unconverted;
     * weight is widened to float.
     */
    public static LinearLayout.LayoutParams lp(int w, int h, int weight) { return new LinearLayout.LayoutParams(w, h, weight); }
    public static View divider(Context c) {
        View v = new View(c); v.setBackgroundColor(LINE_SOFT);
        // Math.max keeps the line visible on low-density screens where 0.7dp would round to 0 px.
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(c, .7f)))); return v;
    }
    public static void hideKeyboard(Activity a) {
        // Returns quietly when no view has focus, since there is no window token to hide the
        // keyboard from.
        View v = a.getCurrentFocus(); if (v == null) return;
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    public static void toast(Context c, String message) { Toast.makeText(c, message, Toast.LENGTH_SHORT).show(); }

    /** Maps a server error code to a localized message. */
    public static String errorText(String code) {
        // Null is mapped to "" so the switch cannot throw; null and unknown codes both reach the
        // generic default message.
        switch (code == null ? "" : code) {
            case "NETWORK": return t("无法连接服务器，请检查地址与网络。", "Cannot reach the server. Check the address and your network.");
            case "UNAUTHORIZED": return t("登录已过期，请重新登录。", "Your session expired. Please sign in again.");
            case "TOO_MANY_REQUESTS": return t("尝试次数太多，请稍后再试。", "Too many attempts. Please wait a moment.");
            case "INVALID_EMAIL": return t("请输入有效的邮箱地址。", "Enter a valid email address.");
            case "INVALID_PASSWORD": return t("密码至少需要 8 个字符。", "Your password needs at least 8 characters.");
            case "INVALID_USERNAME": return t("用户名需为 3–24 位小写字母、数字或下划线。", "Use 3–24 lowercase letters, numbers, or underscores.");
            case "INVALID_DISPLAY_NAME": return t("请输入 1–40 个字符的显示名称。", "Enter a display name between 1 and 40 characters.");
            case "USERNAME_TAKEN": return t("这个用户名已被使用。", "That username is already taken.");
            case "EMAIL_TAKEN": return t("这个邮箱已注册。", "That email is already registered.");
            case "EMAIL_NOT_VERIFIED": return t("邮箱尚未验证。", "Your email is not verified yet.");
            case "INVALID_CODE": return t("验证码不正确。", "That verification code is incorrect.");
            case "CODE_EXPIRED": return t("验证码已过期，请重新发送。", "The code expired. Please resend it.");
            case "CODE_RECENTLY_SENT": return t("验证码刚刚发送，请稍后再试。", "A code was just sent. Please wait a moment.");
            case "EMAIL_DELIVERY_FAILED": return t("验证邮件发送失败，请重试。", "The verification email could not be sent. Please retry.");
            case "INVALID_CREDENTIALS": return t("用户名或密码不正确。", "Incorrect username or password.");
            case "INVALID_POST": return t("请输入 1–500 个字符。", "Enter between 1 and 500 characters.");
            case "CONVERSATION_NOT_FOUND": return t("找不到这个对话。", "That conversation could not be found.");
            case "PEER_HAS_NO_KEY": return t("对方还没有可用的加密密钥。", "This person does not have an encryption key yet.");
            case "INVALID_PRICE": return t("请输入有效的 X 币价格。", "Enter a valid X-coin price.");
            case "INVALID_TITLE": return t("标题需要 1–80 个字符。", "Use a title between 1 and 80 characters.");
            case "INVALID_LOCATION": return t("定位信息无效。", "The location is not valid.");
            case "LISTING_NOT_AVAILABLE": return t("这个物品已经被买走。", "This item is no longer available.");
            case "CANNOT_BUY_OWN": return t("不能购买自己发布的物品。", "You cannot buy your own listing.");
            case "INSUFFICIENT_COINS": return t("X 币余额不足。", "Not enough X coins.");
            case "RECHARGE_PACKAGE_REQUIRED": return t("请选择一个充值套餐。", "Choose a recharge package.");
            case "RECHARGE_PACKAGE_NOT_FOUND": return t("这个充值套餐已下架。", "This recharge package is no longer available.");
            case "RECHARGE_DEMO_DISABLED": return t("模拟支付仅用于内测环境。", "Demo payment is only available in the test environment.");
            case "RECHARGE_ORDER_NOT_FOUND": return t("找不到这个充值订单。", "That recharge order could not be found.");
            case "RECHARGE_ORDER_NOT_PENDING": return t("这个充值订单已处理，不能重复操作。", "This recharge order is no longer pending.");
            case "RECHARGE_ORDER_EXPIRED": return t("充值订单已过期，请重新创建。", "This recharge order expired. Please create a new one.");
            case "TOO_MANY_PENDING_RECHARGES": return t("你已有 3 个待确认充值订单，请先完成或取消。", "You already have 3 pending recharge orders.");
            case "ACCOUNT_NOT_FOUND": return t("找不到这个账号。", "We could not find that account.");
            case "USERNAME_OR_EMAIL_TAKEN": return t("用户名或邮箱已被使用。", "That username or email is already in use.");
            case "INVALID_REFERRAL_CODE": return t("邀请码无效。", "That invite code is not valid.");
            case "EMAIL_ALREADY_VERIFIED": return t("邮箱已经验证，请直接登录。", "This email is already verified. Please sign in.");
            default: return t("操作失败，请重试。", "Something went wrong. Please retry.");
        }
    }

    public static String clock(String iso) {
        // Formats a 24-hour local time; input Instant.parse rejects, null included, gives "".
        try { ZonedDateTime z = Instant.parse(iso).atZone(ZoneId.systemDefault()); return DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()).format(z); }
        catch (Exception e) { return ""; }
    }
    /**
     * Picks a label by calendar distance in the local zone: today gives the clock time, yesterday
     * gives a localized word, dates 2–6 days ago give the short weekday, and anything 7 or more
     * days back gives MM/dd. A date after today also passes the isAfter check and shows a weekday.
     */
    public static String relativeTime(String iso) {
        try {
            ZonedDateTime z = Instant.parse(iso).atZone(ZoneId.systemDefault());
            LocalDate today = LocalDate.now(); LocalDate date = z.toLocalDate();
            if (date.equals(today)) return clock(iso);
            if (date.equals(today.minusDays(1))) return t("昨天", "Yesterday");
            if (date.isAfter(today.minusDays(7))) return DateTimeFormatter.ofPattern("EEE", Locale.getDefault()).format(z);
            return DateTimeFormatter.ofPattern("MM/dd", Locale.getDefault()).format(z);
        } catch (Exception e) { return ""; }
    }
    /**
     * Today and yesterday use t; all other dates use one pattern holding both forms, and its
     * non-Latin characters are emitted as literals regardless of lang.
     */
    public static String dayLabel(String iso) {
        try {
            LocalDate d = Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalDate(); LocalDate today = LocalDate.now();
            if (d.equals(today)) return t("今天", "Today"); if (d.equals(today.minusDays(1))) return t("昨天", "Yesterday");
            return DateTimeFormatter.ofPattern("M月d日 / MMM d", Locale.getDefault()).format(d);
        } catch (Exception e) { return ""; }
    }
    /**
     * Compares local calendar dates, not instants, so two times a few minutes apart across local
     * midnight count as different days; if either string fails to parse, the result is false.
     */
    public static boolean sameDay(String a, String b) {
        try {
            LocalDate da = Instant.parse(a).atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate db = Instant.parse(b).atZone(ZoneId.systemDefault()).toLocalDate();
            return da.equals(db);
        } catch (Exception e) { return false; }
    }
    /**
     * Keeps the RGB bits and replaces the top byte, e.g. MINT with alpha 70 (0x46) becomes
     * 0x4675EFC1. Alpha must be 0–255, because bits above the low byte are shifted out of the int.
     */
    public static int withAlpha(int color, int alpha) { return (color & 0x00FFFFFF) | (alpha << 24); }
}
