/*
 * The brand mark in the inbox header: a plain placeholder that paints one solid mint rounded
 * square filling the view.
 */
package com.dramero.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class LogoView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF rect = new RectF();

  public LogoView(Context context) {
    super(context);
    paint.setColor(Ui.MINT);
    setWillNotDraw(false);
  }

  @Override protected void onDraw(Canvas canvas) {
    rect.set(0, 0, getWidth(), getHeight());
    float radius = Math.min(getWidth(), getHeight()) * 0.3f;
    canvas.drawRoundRect(rect, radius, radius, paint);
  }
}
