/*
 * Robolectric tests for the about and log screens. Each test starts from reset state with a fresh
 * login stored. The first test follows the menu to the about screen and then to the log screen
 * through the started intents. The second checks that the log screen shows logEntries one per line
 * and that clearing empties both the list and the view.
 */
package nl.selraro.android.fingerprintreader;

import static nl.selraro.android.fingerprintreader.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;

import app.util.CommonUtils;
import nl.selraro.android.fingerprintreader.views.AboutActivity;
import nl.selraro.android.fingerprintreader.views.LogActivity;
import nl.selraro.android.fingerprintreader.views.MainActivity;

/** Jobs 15 and 16: about and the log */
@RunWith(RobolectricTestRunner.class)
public class AboutLogTest {
    @Before
    public void setUp() {
        reset();
        storeLogin(new Date());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheLog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_main_about);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals(app().getString(R.string.about_title), ((TextView) about.findViewById(R.id.aboutHeader)).getText().toString());
        assertEquals("1.0 (build 1)", ((TextView) about.findViewById(R.id.aboutVersionText)).getText().toString());
        about.findViewById(R.id.aboutLogButton).performClick();
        assertEquals(LogActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logShowsTheAppsLinesUntilCleared() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Advances the main looper by a second so startup work queued on it runs before logEntries
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Device online: true", CommonUtils.logEntries.get(0));

        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        TextView text = log.findViewById(R.id.logText);
        // Each entry is shown as "- " plus the line, joined by \r\n.
        assertTrue(text.getText().toString().startsWith("- Device online: true\r\n- Token does not have to be checked."));
        // One text line per entry; this holds only while no entry itself contains \r\n.
        assertEquals(CommonUtils.logEntries.size(), text.getText().toString().split("\r\n").length);

        shadowOf(log).clickMenuItem(R.id.action_log_clear);
        assertEquals(0, CommonUtils.logEntries.size());
        // Clearing also updates the visible text at once, not only the list.
        assertEquals("", text.getText().toString());
    }
}
