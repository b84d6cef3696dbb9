/*
 * Starts MainActivity the way a phone would, but under Robolectric with native graphics. It prints
 * the loaded URL and each tab's label, then draws the window's decor view into an ARGB bitmap and
 * writes it as a PNG. It asserts nothing, so it fails only if setup, drawing or writing throws.
 */
package com.meldeno.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would, under Robolectric: mvn test -Dtest=StartApp. Its name keeps it
 * out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ViewGroup root = MainActivityTest.root(activity);
        System.out.println("Opened: " + shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
        ViewGroup bar = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        for (int i = 0; i < bar.getChildCount(); i++) {
            System.out.println("Tab " + i + ": " + ((Button) bar.getChildAt(i)).getText());
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the size of Robolectric's window; Bitmap.createBitmap throws if the
        // width or height is zero.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/meldeno.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved: target/meldeno.png");
    }
}
