/*
 * Runs one start of the app on a fixed 360x640 dp xhdpi screen with native graphics. It follows
 * the first activity that Mporaba starts, such as Setup on first run. It then prints every
 * TextView shown and renders the window to a PNG.
 */
package com.dravirio.mporaba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README.md): launches Mporaba as the home screen does, with the Monitor stand-in
 * server running, prints the texts of the screen in front and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        monitor.MonitorServer.start();
        Activity front = Robolectric.buildActivity(Mporaba.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Only one step is followed; an activity started by that one is not built.
        Intent started = shadowOf(front).getNextStartedActivity();
        if (started != null)
            front = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        // Runs posted main-thread work so layout and UI updates land before anything is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View decor = front.getWindow().getDecorView();
        System.out.println("Screen: " + front.getClass().getSimpleName());
        print(decor);
        // The decor's size comes from the layout pass done by setup; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets, so blank inputs can still be told apart.
            System.out.println("  " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i));
    }
}
