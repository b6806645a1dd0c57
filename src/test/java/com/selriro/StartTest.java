/*
 * Launches MainActivity once through AppHost, then prints and asserts the default main screen. It
 * also checks that this first launch stored launch_count 1 and last_version 1. Finally it draws
 * the window's decor view into a bitmap and writes it as a PNG; NATIVE graphics mode is what makes
 * that drawing produce real pixels.
 */
package com.selriro;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: launches MainActivity as Android does, prints what the main screen shows and
 * saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private final AppHost host = new AppHost();

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = host.launch().get();

        System.out.println("title: " + activity.getTitle());
        assertEquals("Text Mirror", activity.getTitle().toString());
        // Each item is a ViewGroup whose first two children are TextViews, printed as title and
        // description; the casts fail if the layout changes.
        int[] items = {R.id.description_scan, R.id.description_browser, R.id.description_help, R.id.description_apps, R.id.description_upgrade};
        for (int id : items) {
            ViewGroup item = (ViewGroup) activity.findViewById(id);
            assertEquals(View.VISIBLE, item.getVisibility());
            System.out.println("item: " + ((TextView) item.getChildAt(0)).getText() + " - " + ((TextView) item.getChildAt(1)).getText());
        }
        // With no session active, the default layout shows and the active layout stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_default).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_active).getVisibility());
        assertEquals(1, host.settings().getInt("launch_count", 0));
        assertEquals(1, host.settings().getInt("last_version", -1));

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this needs the window to have been
        // laid out by the launch.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist relative to the working directory, or the stream
        // throws; PNG is lossless, so the quality of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
