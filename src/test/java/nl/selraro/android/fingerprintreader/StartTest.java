/*
 * Robolectric tests of where the splash screen sends the user at start. With no stored login it
 * must open the login screen. With a stored token and stored scanner settings it must open the
 * main screen and put the stored scanner into PersonRepository.selectedDevice. It must also
 * configure App Center with analytics on and, some time later, set App Center's user ID to the
 * app's device ID.
 */
package nl.selraro.android.fingerprintreader;

import static nl.selraro.android.fingerprintreader.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.utils.context.UserIdContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import app.ui.helper.AppSettings;
import d.a.a.a.database.PersonRepository;
import nl.selraro.android.fingerprintreader.views.LoginActivity;
import nl.selraro.android.fingerprintreader.views.MainActivity;
import nl.selraro.android.fingerprintreader.views.SplashscreenActivity;

/** Jobs 1 and 17: the start and App Center */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        // Runs before every test, so a device or cache that one test selects cannot change the
        // result of the next.
        reset();
    }

    @Test
    public void startWithoutTokenOpensLogin() throws Exception {
        // setup() takes the activity to resumed; waitForStarted then idles the main looper and
        // polls, so a start that is posted later is still seen.
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
    }

    @Test
    public void startWithTokenRestoresScannerOpensMainAndReportsToAppCenter() throws Exception {
        // The token check is dated now, so it is as fresh as it can be.
        storeLogin(new Date());
        // Each value goes into a preferences file named after its key, which is how store() writes
        // it.
        store("nl.funico.fingerprintreader.usersettings.scanner_name", "Reader 1");
        store("nl.funico.fingerprintreader.usersettings.scanner_address", "00:11:22:33:44:55");
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
        assertEquals("Reader 1", PersonRepository.selectedDevice.name);
        assertEquals("00:11:22:33:44:55", PersonRepository.selectedDevice.address);
        assertTrue(AppCenter.isConfigured());
        assertTrue(Analytics.isEnabled().get());
        // The user ID is set later, so it is polled; waitUntil fails the test after about 10
        // seconds.
        waitUntil(() -> AppSettings.getDeviceId(app()).equals(UserIdContext.getInstance().getUserId()));
    }
}
