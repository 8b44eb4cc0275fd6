/*
 * A single test with no assertions: its only output is the PNG, and it fails only if setup,
 * drawing or the file write throws. Native graphics mode makes the canvas hold real pixels.
 */
package com.ixremex.singaporebusarrival;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, with Robolectric as the host (see README): builds MainActivity as Android would, lets
 * its main looper run, and writes what its window shows to target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // Takes the decor view's size after layout; a window of zero width or height would make
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The target folder must already exist, because FileOutputStream does not create folders;
        // the quality of 100 is ignored for PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
