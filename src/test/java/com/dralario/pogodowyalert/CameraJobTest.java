/*
 * Tests the camera page: stubbed HTML and PNG images are fetched, and the shown bitmap must have
 * its width and height swapped by the 90-degree turn. The test also covers reloading entry 0
 * through its page, picking entry 3 in the spinner, and keeping that choice when a new activity
 * opens the page. awaitImage polls the image view while the background loads finish.
 */
package com.dralario.pogodowyalert;

import static com.dralario.pogodowyalert.WeatherJobTest.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dralario.pogodowyalert.ui.main.CameraFragment;
import com.dralario.pogodowyalert.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** Job 6: the chosen camera's image fetched, turned 90 degrees, shown; entry 0 via its page; choice kept. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobTest {
    @Before
    public void setUp() {
        host();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: a page is no image
    }

    /**
     * A real PNG of w by h pixels, so decoding gives a bitmap of exactly that size.
     */
    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static View cameraPage() {
        MainActivity act = start();
        ((ViewPager) act.findViewById(R.id.view_pager)).setCurrentItem(pageEnum.KAMERY.val);
        idle();
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (f instanceof CameraFragment) return f.getView();
        throw new AssertionError("no camera page");
    }

    static void awaitImage(View page, int w, int h) throws InterruptedException {
        ImageView image = page.findViewById(R.id.kamerkaWeb1);
        // Up to 100 checks with a 50 ms sleep and an idle between them, about five seconds before
        // failing.
        for (int i = 0; i < 100; i++, Thread.sleep(50), idle()) {
            if (image.getDrawable() instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
                if (b.getWidth() == w && b.getHeight() == h) return;
            }
        }
        fail("no " + w + "x" + h + " image shown");
    }

    @Test
    public void cameraImageTurnedShownAndChoiceKept() throws Exception {
        // The page refers to its image by a relative path, and the stub for the resolved address
        // holds the image.
        StubWeb.put("http://camera-site.example/kamera2/kamera2_003.php", "<html><body><img src=\"kamera2/foto.jpg\"></body></html>");
        StubWeb.put("http://camera-site.example/kamera2/foto.jpg", png(30, 10));
        StubWeb.put("http://kamery.topr.pl/hala/hala.jpg", png(40, 20));
        View page = cameraPage();
        // The 30x10 image must show as 10x30, because the turn swaps width and height.
        awaitImage(page, 10, 30);
        StubWeb.put("http://camera-site.example/kamera2/foto.jpg", png(50, 10));
        page.findViewById(R.id.btReload1).performClick(); // entry 0 reloads through its page
        awaitImage(page, 10, 50);

        ((Spinner) page.findViewById(R.id.spinner1)).setSelection(3);
        // Entry 3's 40x20 image is expected as 20x40.
        awaitImage(page, 20, 40);

        // A fresh activity must restore spinner position 3 and load that entry's image again.
        View again = cameraPage();
        assertEquals(3, ((Spinner) again.findViewById(R.id.spinner1)).getSelectedItemPosition());
        awaitImage(again, 20, 40);
    }
}
