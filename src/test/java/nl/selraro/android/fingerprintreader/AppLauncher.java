/*
 * Runs the app as a chain of screens. It starts the stub vendor server and builds the splash
 * activity, then keeps building whatever activity the current one starts until none starts within
 * the wait. Finally it draws the last activity's window into a bitmap and saves it as a PNG. The
 * server is stopped in finally even when a step throws.
 */
package nl.selraro.android.fingerprintreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import nl.selraro.android.fingerprintreader.views.SplashscreenActivity;
import stubs.VendorApiServer;

/**
 * Starts the app under Robolectric (not a test: the README's start command runs it): the launcher
 * activity, then each activity it starts, and writes the last screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        VendorApiServer.start();
        try {
            Activity activity = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
            for (Intent next = waitForNext(activity); next != null; next = waitForNext(activity)) {
                // The class comes from the intent's component name; asSubclass throws if that
                // class is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
                System.out.println("Started " + type.getSimpleName());
            }
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; FileOutputStream throws if the
            // target directory does not exist.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/screen.png");
        } finally {
            VendorApiServer.stop();
        }
    }

    /** The next activity started within 3 s, or null */
    public static Intent waitForNext(Activity activity) throws InterruptedException {
        // 150 rounds of 20 ms is about 3 s; each round first runs queued main-looper work, so a
        // start posted there happens before the check.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each start is handled once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }
}
