/*
 * A view that draws a rounded-square avatar. It paints a gradient fill tinted from a color picked
 * by seed, then either a loaded bitmap clipped to the shape or the emoji centered in white, then a
 * border. Images load on a new thread from a data URI, an absolute URL or a server-relative path.
 * The result is posted to the main thread and applied only if that source is still the one last
 * requested. All fields are read and written on the main thread, except that loader threads read
 * only their own source.
 */
package com.dramero.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AvatarView extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final Path clip = new Path();
    /**
     * Loader threads post results through this handler so the bitmap is set and redrawn on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private String emoji = "✦";
    private int color = Ui.MINT;
    /**
     * This holds the source last requested, with "" meaning none. Late results are compared
     * against it and dropped if they differ.
     */
    private String loadingImage = "";
    private Bitmap bitmap;

    public AvatarView(Context context) {
        super(context);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        borderPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT);
        // Without this, a plain View may skip onDraw.
        setWillNotDraw(false);
    }

    public void setData(String emoji, String seed) {
        setData(emoji, seed, "");
    }

    /**
     * The old bitmap is cleared at once, so the emoji shows until the new image arrives. A null or
     * empty emoji falls back to "✦", and a null image source becomes "" so no load starts.
     */
    public void setData(String emoji, String seed, String imageSource) {
        this.emoji = emoji == null || emoji.isEmpty() ? "✦" : emoji;
        this.color = Ui.color(seed);
        this.bitmap = null;
        this.loadingImage = imageSource == null ? "" : imageSource;
        invalidate();
        if (!loadingImage.isEmpty()) loadImage(loadingImage);
    }

    /**
     * Each call starts its own thread. Any failure, or a decoder returning null, leaves bitmap
     * null so the emoji stays.
     */
    private void loadImage(String source) {
        new Thread(() -> {
            Bitmap loaded = null;
            try {
                if (source.startsWith("data:image/")) {
                    int comma = source.indexOf(',');
                    // Only the part after the first comma is Base64-decoded; a missing comma, or
                    // one at index 0, loads nothing. For example, "data:image/png;base64,QUJD"
                    // decodes "QUJD".
                    if (comma > 0) {
                        byte[] bytes = Base64.decode(source.substring(comma + 1), Base64.DEFAULT);
                        loaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                } else if (source.startsWith("http://") || source.startsWith("https://")) {
                    loaded = download(source);
                } else {
                    // Relative paths are resolved against the server base by Api.absoluteUrl.
                    loaded = download(Api.absoluteUrl(source));
                }
            } catch (Exception ignored) {
            }
            Bitmap finalLoaded = loaded;
            main.post(() -> {
                // Ignore results for an image that has since been replaced
                if (!loadingImage.equals(source)) return;
                if (finalLoaded != null) {
                    bitmap = finalLoaded;
                    invalidate();
                }
            });
        }).start();
    }

    /**
     * Connect waits up to 10 s and each read up to 15 s. An error status makes getInputStream
     * throw, which loadImage catches. decodeStream returns null for data it cannot decode.
     */
    private Bitmap download(String source) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try (InputStream input = connection.getInputStream()) {
            return BitmapFactory.decodeStream(input);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;
        // The corner radius is a third of the shorter side, so a 96×96 view gets 31.68. The rect
        // is inset by 1 px so the border stroke is not cut at the edges.
        float radius = Math.min(width, height) * 0.33f;
        rect.set(1, 1, width - 1, height - 1);

        fillPaint.setShader(new LinearGradient(0, 0, width, height,
                new int[]{Ui.withAlpha(color, 70), Ui.withAlpha(color, 24)}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        // The shader is cleared so fillPaint carries no gradient into later use.
        fillPaint.setShader(null);
        if (bitmap != null) {
            clip.reset();
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            // A null source rect scales the whole bitmap into rect, ignoring its aspect ratio.
            // save and restore keep the clip to this draw only.
            canvas.drawBitmap(bitmap, null, rect, imagePaint);
            canvas.restore();
        } else {
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(width * 0.42f);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Subtracting the midpoint of ascent (negative) and descent centers the glyph
            // vertically. With ascent -30 and descent 8, the baseline is height/2 + 11.
            float baseline = height / 2f - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(emoji, width / 2f, baseline, textPaint);
        }

        // The stroke is at least 1 px even on low-density screens.
        borderPaint.setStrokeWidth(Math.max(1f, Ui.dp(getContext(), 1)));
        borderPaint.setColor(Ui.withAlpha(color, 100));
        canvas.drawRoundRect(rect, radius, radius, borderPaint);
    }
}
