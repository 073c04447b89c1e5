/*
 * Gives the Robolectric tests their shared steps. reset() clears the static state and the
 * FileProvider cache before each test; store() and storeLogin() place preferences the app reads at
 * start. waitUntil() is the one polling loop: it idles the main looper, checks a condition and
 * sleeps. waitForDialog(), confirm() and waitForStarted() build on it to wait for work that other
 * threads post to the main thread. openDatabases() and assertClosedSince() are used as a pair:
 * list the open databases before an action, then fail on any opened since that are still open.
 */
package nl.selraro.android.fingerprintreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.ui.helper.AppSettings;
import app.util.CommonUtils;
import d.a.a.a.database.PersonRepository;
import stubs.VendorApiServer;

/** Shared steps of the tests: a clean app state, a stored login, waiting for worker threads */
public class TestSupport {
    /** Clears the app's static state, which outlives one test in Robolectric's class loader */
    public static void reset() {
        // Setting the caches to null, not emptying them, leaves the app to load them again in the
        // next test.
        PersonRepository.personsCache = null;
        PersonRepository.fingerprintsCache = null;
        PersonRepository.selectedPerson = null;
        PersonRepository.selectedDevice = null;
        PersonRepository.personsChanged = false;
        CommonUtils.logEntries = new ArrayList<>();
        ShadowAlertDialog.reset();
        // Every test sees the same Android ID, "device-1".
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // FileProvider keeps the folders of the first test that used it; each test has its own
        try {
            // sCache is a private static field of FileProvider, read by reflection. If that field
            // is missing, the AssertionError fails every test at setUp.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void store(String key, String value) {
        // The key is also the preferences file name, and mode 0 is MODE_PRIVATE. commit() writes
        // synchronously, so the value is in place before the activity under test starts.
        app().getSharedPreferences(key, 0).edit().putString(key, value).commit();
    }

    public static String stored(String key) {
        return app().getSharedPreferences(key, 0).getString(key, null);
    }

    /** Tests begin behind the licence check: the token the vendor's login would have stored */
    public static void storeLogin(Date tokenChecked) {
        // Passing an older date lets a test put the last token check further in the past.
        store(AppSettings.TOKEN, "test-token");
        store(AppSettings.EMAIL, "owner@example.com");
        store(AppSettings.TOKEN_CHECKED, CommonUtils.formatDate(tokenChecked, true));
    }

    public static void startVendorApi() throws Exception {
        VendorApiServer.start();
    }

    /** Runs the main looper until the condition holds, for work posted from other threads */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // With 500 rounds and 20 ms sleeps, the wait gives up after about 10 seconds plus the
        // idling time. Idling comes first, so work that is already posted runs before the first
        // check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    public static AlertDialog waitForDialog() throws InterruptedException {
        // The latest dialog can be one from earlier that has been dismissed, so isShowing() is
        // checked as well. reset() clears the previous test's dialogs.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers OK to the confirmation dialog that shows the message */
    public static void confirm(String message) throws InterruptedException {
        AlertDialog dialog = waitForDialog();
        assertEquals(message, message(dialog));
        // Idling after the click runs whatever the button's handler posted before the caller goes
        // on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String message(AlertDialog dialog) {
        // A dialog without a framework message view makes getText() throw a NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static Intent waitForStarted(Activity activity) throws InterruptedException {
        // The one-element array lets the lambda pass the intent out, since it can only capture
        // effectively final locals. getNextStartedActivity() takes the intent off the shadow's
        // queue, so each call returns the next started activity.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The open SQLite databases, from the framework's own list of them */
    public static Set<SQLiteDatabase> openDatabases() throws ReflectiveOperationException {
        // sActiveDatabases is SQLiteDatabase's private static map of databases. The framework
        // guards it by locking the map itself, which is why the loop holds the same lock.
        Field field = SQLiteDatabase.class.getDeclaredField("sActiveDatabases");
        field.setAccessible(true);
        Map<?, ?> active = (Map<?, ?>) field.get(null);
        Set<SQLiteDatabase> open = new HashSet<>();
        synchronized (active) {
            for (Object database : active.keySet()) {
                // Databases that are closed but still in the map are skipped.
                if (((SQLiteDatabase) database).isOpen()) open.add((SQLiteDatabase) database);
            }
        }
        return open;
    }

    /** Fails when a database opened since the databases before were listed is still open */
    public static void assertClosedSince(Set<SQLiteDatabase> before) throws ReflectiveOperationException {
        // For example, if A was open before and A and B are open now, B is left and the assertion
        // fails naming B. A database opened before and still open does not count, and neither does
        // one opened and closed since.
        Set<SQLiteDatabase> left = openDatabases();
        left.removeAll(before);
        assertEquals(Collections.emptySet(), left);
    }
}
