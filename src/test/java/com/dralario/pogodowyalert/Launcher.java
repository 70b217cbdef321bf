/*
 * Runs the app for a manual look rather than as a check. It starts the stub web server from
 * stubs/web and builds the GPS service, registering its binder so MainActivity's bind receives it.
 * It then starts MainActivity, on the page given in the page system property if there is one.
 * After letting the main looper run for about two seconds, it prints every tab title and draws the
 * decor view into a bitmap, which it writes out as a PNG. Native graphics mode and the fixed 360
 * by 640 dp xhdpi qualifiers make the screenshot real pixels of a fixed size.
 */
package com.dralario.pogodowyalert;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dralario.pogodowyalert.ui.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.WebServer;

/**
 * The start command (README): Robolectric, the app's host, starts MainActivity on the page given
 * as -Dpage=N, with the stubs/ web server as its network; prints the tab titles and writes a PNG
 * of the screen to -Dscreenshot (target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        // The server must be running before the activity starts loading pages.
        WebServer.start(new File("stubs/web"));
        // The host's part: the GPS service that MainActivity starts and binds.
        GPSService service = Robolectric.buildService(GPSService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), GPSService.class), service.onBind(null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (System.getProperty("page") != null)
            intent.putExtra("page_number", Integer.parseInt(System.getProperty("page")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Twenty rounds of idle plus a 100 ms sleep, about 2 s in all, give work on other threads
        // time to finish and its callbacks, posted to the main looper, time to run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("tab " + i + ": " + tabs.getTabAt(i).getText());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; at 360 by 640 dp and xhdpi's density
        // factor of 2, that is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Falls back to target/screenshot.png when the screenshot property is not set.
        File png = new File(System.getProperty("screenshot", "target/screenshot.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
