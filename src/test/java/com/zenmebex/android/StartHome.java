/*
 * Runs the app against the local server and builds the home activity through setup. It then pumps
 * the main looper for about three seconds so background loads can post their results. Finally it
 * draws the decor view into an ARGB bitmap and writes it as a PNG, then prints the gathering name
 * and each visible non-empty text in the view tree.
 */
package com.zenmebex.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmebex.android.activities.HomePhonePanelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start (see the README): the server stand-in, then the launcher under Robolectric. It
 * saves the drawn window as target/home-screen.png and prints what the home screen shows. Its name
 * keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartHome {

    @Test
    public void start() throws IOException, InterruptedException {
        TestSupport.startApp();
        HomePhonePanelActivity home = Robolectric.buildActivity(HomePhonePanelActivity.class).setup().get();
        // Let the panels fetch their data and images.
        long end = System.currentTimeMillis() + 3000;
        // Waits a fixed time rather than on a condition. waitFor with an always-true condition
        // idles the main looper once and returns, and the sleep gives worker threads time between
        // idles.
        while (System.currentTimeMillis() < end) {
            TestSupport.waitFor("the main looper", () -> true);
            Thread.sleep(100);
        }

        View window = home.getWindow().getDecorView();
        // Sized to the decor view's laid-out width and height, which setup has already measured
        // under the configured screen qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/home-screen.png");
        // mkdirs lets the save succeed when the target directory does not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen of " + home.getActiveGathering().getName() + ", saved as " + png.getAbsolutePath());
        printTexts(window);
    }

    /**
     * Depth first, parent before children. An invisible or gone view skips its whole subtree, and
     * button labels print too, since Button is a TextView.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
