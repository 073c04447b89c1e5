/*
 * Robolectric tests for login, the startup login check, settings and log out, run against the
 * local stub vendor server. The login check runs when MainActivity starts. Its outcome depends on
 * the stored login's age and on whether a network is active, and it shows up as a login dialog, a
 * request to the stub, or neither. VendorApiServer.lastFields records the form fields of the last
 * request, so a null value proves that nothing was sent.
 */
package nl.selraro.android.fingerprintreader;

import static nl.selraro.android.fingerprintreader.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;

import app.ui.helper.AppSettings;
import nl.selraro.android.fingerprintreader.views.LoginActivity;
import nl.selraro.android.fingerprintreader.views.MainActivity;
import nl.selraro.android.fingerprintreader.views.SettingsActivity;
import nl.selraro.android.fingerprintreader.views.SplashscreenActivity;
import stubs.VendorApiServer;

/** Jobs 2, 3 and 14: log in, the login check, settings and log out */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Milliseconds in an hour, used to backdate the stored login time.
     */
    public static final long HOUR = 3600 * 1000L;

    @Before
    public void setUp() throws Exception {
        reset();
        startVendorApi();
        // Cleared so each test can tell whether any request reached the stub server.
        VendorApiServer.lastFields = null;
    }

    public static void waitForMessage(String message) throws InterruptedException {
        // Polls until the newest dialog shows exactly this text; an earlier dialog with other text
        // does not satisfy it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
    }

    public static LoginActivity login(String email, String key) {
        // A new LoginActivity per call, so each attempt starts from empty fields, and the click
        // submits whatever was set.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.loginEmailText)).setText(email);
        ((EditText) activity.findViewById(R.id.loginSoftwarekeyText)).setText(key);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    @Test
    public void loginAsksForBothFieldsThenPostsAndShowsTheRefusal() throws Exception {
        // A missing e-mail or key is caught on the device: a dialog names the field and nothing is
        // posted.
        login("", "key");
        assertEquals(app().getString(R.string.msg_login_fillemail), message(ShadowAlertDialog.getLatestAlertDialog()));
        login("user@example.com", "");
        assertEquals(app().getString(R.string.msg_login_fillsoftwarekey), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(VendorApiServer.lastFields);

        // With both fields filled, the request reaches the stub, whose default login answer is the
        // refusal text awaited next.
        LoginActivity activity = login("user@example.com", "KEY-123");
        waitForMessage("This software key is not registered for this e-mail address.");
        // The loader's login text is still shown after the refusal arrives.
        assertEquals(app().getString(R.string.login_loader), ((TextView) activity.findViewById(R.id.loaderMessage)).getText().toString());
        assertEquals("user@example.com", VendorApiServer.lastFields.get("email").get(0));
        assertEquals("KEY-123", VendorApiServer.lastFields.get("softwarekey").get(0));
        assertEquals("device-1", VendorApiServer.lastFields.get("machineId").get(0));
        assertEquals("1.0 (build 1)", VendorApiServer.lastFields.get("softwareVersion").get(0));
        // Machine name, OS version and language have no fixed value here, so only their presence
        // is checked.
        for (String field : new String[] {"machineName", "osVersion", "language"}) {
            assertFalse(VendorApiServer.lastFields.get(field).get(0).isEmpty());
        }
        // A refusal stores no token and opens no next screen.
        assertNull(stored(AppSettings.TOKEN));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginShowsUnreadableRepliesAndErrorStatuses() throws Exception {
        try {
            // A 200 reply with an HTML body is shown as the unknown-result message.
            replaceLogin(exchange -> VendorApiServer.answer(exchange, 200, "text/html", "<html>".getBytes(StandardCharsets.UTF_8)));
            login("user@example.com", "KEY-123");
            waitForMessage(app().getString(R.string.msg_error_unknown_serverresult));

            replaceLogin(exchange -> VendorApiServer.answer(exchange, 503, "text/plain", new byte[0]));
            login("user@example.com", "KEY-123");
            // An error status is shown with its code.
            waitForMessage("Server returned HTTP status: 503");
        } finally {
            // Puts the refusal handler back, even when an assertion fails, so later tests see the
            // default answer.
            replaceLogin(VendorApiServer.refusal("This software key is not registered for this e-mail address."));
        }
    }

    public static void replaceLogin(HttpHandler handler) {
        // The context is removed first because the JDK HTTP server refuses a second context on the
        // same path.
        VendorApiServer.server.removeContext("/api/AuthenticateMobile");
        VendorApiServer.server.createContext("/api/AuthenticateMobile", handler);
    }

    public static MainActivity mainAfterCheck() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper for a second so work queued at startup, including the login check,
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void loginCheckFollowsTheDecisionTable() throws Exception {
        // Never checked: login required, and its OK opens the login screen
        MainActivity activity = mainAfterCheck();
        // With no stored login, no request is sent and the dialog is shown at once.
        AlertDialog dialog = waitForDialog();
        assertEquals(app().getString(R.string.msg_token_needslogin), message(dialog));
        assertNull(VendorApiServer.lastFields);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Exactly these two flags: the login screen replaces the whole task, so back does not lead
        // to the main screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());

        // Online and 3 hours old: checked in the background, refused, login required
        ShadowAlertDialog.reset();
        // Three hours old counts as stale while online, so a check request is sent, which the stub
        // refuses.
        storeLogin(new Date(System.currentTimeMillis() - 3 * HOUR));
        mainAfterCheck();
        waitForMessage(app().getString(R.string.msg_token_needslogin));
        // The check posts the stored token and e-mail that storeLogin wrote.
        assertEquals("test-token|device-1", VendorApiServer.lastFields.get("token").get(0));
        assertEquals("owner@example.com", VendorApiServer.lastFields.get("email").get(0));

        // Fresh: nothing
        ShadowAlertDialog.reset();
        VendorApiServer.lastFields = null;
        storeLogin(new Date());
        mainAfterCheck();
        // Waits briefly and then runs queued work, so a dialog posted by a late background check
        // would be seen; a fresh login shows none.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Offline: 100 hours old is still fine, 200 hours old needs a login without a request
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network puts the app in its offline path.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The allowed offline age lies between 100 and 200 hours: the first start shows no dialog,
        // the second shows the login dialog without any request.
        storeLogin(new Date(System.currentTimeMillis() - 100 * HOUR));
        mainAfterCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        storeLogin(new Date(System.currentTimeMillis() - 200 * HOUR));
        mainAfterCheck();
        assertEquals(app().getString(R.string.msg_token_needslogin), message(waitForDialog()));
        assertNull(VendorApiServer.lastFields);
    }

    @Test
    public void settingsShowDeviceIdAndLogOut() throws Exception {
        storeLogin(new Date());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_main_settings);
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        assertEquals("device-1", ((TextView) settings.findViewById(R.id.settingRegisteredLabelValue)).getText().toString());
        // Log out clears the token, the e-mail and the check time, then opens the login screen as
        // a new task.
        settings.findViewById(R.id.logoutButton).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Only requires both flags to be set; other flags may be present.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(stored(AppSettings.TOKEN));
        assertNull(stored(AppSettings.EMAIL));
        assertNull(stored(AppSettings.TOKEN_CHECKED));

        // With nothing stored, the splash screen goes straight to the login screen.
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
    }
}
