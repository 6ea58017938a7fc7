/*
 * Starts the app in its host, Robolectric: points Prefs' "server" setting at the running stub
 * server (-Ddramero.server, default http://127.0.0.1:8787), launches the launcher activity,
 * follows it to the screen it opens, prints that screen's texts and saves target/start.png.
 * Not a test: run it with the README's start command.
 */
package com.dramero.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test public void start() throws Exception {
    RuntimeEnvironment.getApplication().getSharedPreferences("dramero", Context.MODE_PRIVATE).edit()
        .putString("server", System.getProperty("dramero.server", "http://127.0.0.1:8787")).commit();
    Activity screen = Robolectric.buildActivity(InboxActivity.class).setup().get();
    Intent next = shadowOf(screen).getNextStartedActivity();
    if (next != null && AuthActivity.class.getName().equals(next.getComponent().getClassName())) {
      screen = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
    }
    System.out.println("Screen: " + screen.getClass().getSimpleName() + " (server " + Prefs.getServer() + ")");
    View root = screen.getWindow().getDecorView();
    for (TextView text : AppTestBase.views(root, TextView.class)) {
      if (text.getVisibility() == View.VISIBLE && text.getText().length() > 0) System.out.println("  " + text.getText());
    }
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 1080, 2160);
    Bitmap bitmap = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("Screenshot: target/start.png");
  }
}
