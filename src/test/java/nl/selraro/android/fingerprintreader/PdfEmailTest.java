/*
 * Checks two features against the vendor API server: turning one stored scan into a PDF, and
 * e-mailing all of a person's prints. `setUp` starts from `reset`, a stored login and a running
 * server, then stores one person and one right ring finger scan; that scan's print is a uniform
 * black 8x8 JPEG with an empty vector file. `pdf` and `read` trigger the PDF menu item and read
 * back what it opens. `askRecipient`, `send` and `outbox` walk the e-mail dialog and read the
 * messages the server wrote. `VendorApiServer.lastFields` is set to null before a step, so a later
 * null proves no request was made.
 */
package nl.selraro.android.fingerprintreader;

import static nl.selraro.android.fingerprintreader.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import app.listeners.ScanFragment;
import app.model.FingerprintImage;
import app.model.Person;
import d.a.a.a.database.DatabaseHelper;
import nl.selraro.android.fingerprintreader.views.DetailActivity;
import nl.selraro.android.fingerprintreader.views.MainActivity;
import stubs.VendorApiServer;

/** Jobs 12 and 13: a scan as PDF and e-mailing the prints, through the vendor API stand-in */
@RunWith(RobolectricTestRunner.class)
public class PdfEmailTest {
    /**
     * Created fresh by `setUp` for every test; its `id` is set by the save, and the file names
     * below are built from it.
     */
    public Person person;
    /**
     * The right ring finger scan of `person`, with grey level 0, so its print is black.
     */
    public FingerprintImage finger;

    @Before
    public void setUp() throws Exception {
        reset();
        storeLogin(new Date());
        startVendorApi();
        // Clears whatever an earlier test left, so a null check later in a test speaks only for
        // that test.
        VendorApiServer.lastFields = null;
        person = PersonsTest.person("Anna", "Amsterdam", "A1");
        finger = ScanTest.storedFinger(person);
    }

    /**
     * Selects the right ring finger, which is the scan `setUp` stored, then picks the PDF menu
     * item and waits for the activity it starts. The intent must be a view of PDF data, served by
     * the app's file provider authority and granting read permission, because the viewer reads the
     * file through that grant. Returns the intent so `read` can open the same URI.
     */
    public static Intent pdf(ScanFragment scan) throws Exception {
        scan.fingerRightRing.performClick();
        scan.onOptionsItemSelected(scan.pdfItem);
        Intent view = waitForStarted(scan.getActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("nl.funico.android.fingerprintreader.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return view;
    }

    public static String read(Intent view) throws Exception {
        // Reads through the content resolver, the same route an outside viewer takes, rather than
        // from a file path.
        try (InputStream in = app().getContentResolver().openInputStream(view.getData())) {
            // ISO-8859-1 maps every byte to exactly one char, so binary PDF content survives the
            // round trip and equal strings mean equal bytes.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void scanAsPdfThenKeepIt() throws Exception {
        // Deleting the stored vector file leaves the scan without a PDF, so the first request must
        // produce one. The assert also proves `storedFinger` created that file.
        assertTrue(new File(app().getDir("finger_data", 0), finger.vectorFileName).delete());
        ScanFragment scan = ScanTest.openScanTab(person);
        String pdf = read(pdf(scan));
        assertEquals(app().getString(R.string.pdfgenerate_loader), ((TextView) scan.getView().findViewById(R.id.loaderMessage)).getText().toString());
        assertTrue(pdf.startsWith("%PDF-"));
        // The 8x8 print from `setUp` appears as the image embedded in the PDF.
        assertTrue(pdf.contains("/Subtype /Image /Width 8 /Height 8"));
        // The generated PDF is also left in the cache directory, named after the finger, with the
        // same bytes that were served.
        assertEquals(pdf, new String(Files.readAllBytes(new File(app().getCacheDir(), "Right ring finger.pdf").toPath()), StandardCharsets.ISO_8859_1));

        // Saving keeps the generated PDF under the person-and-finger name, and the Finger row's
        // VectorFileName now points to it.
        shadowOf(scan.getActivity()).clickMenuItem(R.id.action_detail_save);
        String kept = "Person" + person.id + "_finger_right_ring.pdf";
        try (Cursor cursor = new DatabaseHelper(app()).getReadableDatabase().rawQuery("SELECT VectorFileName FROM Finger", null)) {
            cursor.moveToFirst();
            assertEquals(kept, cursor.getString(0));
        }

        // Cleared again, so a server call for the second PDF would show up below.
        VendorApiServer.lastFields = null;
        // A freshly opened scan tab serves the kept file, with the same bytes and no request to
        // the server.
        Intent again = pdf(ScanTest.openScanTab(person));
        assertTrue(again.getData().getPath().endsWith(kept));
        assertEquals(pdf, read(again));
        assertNull(VendorApiServer.lastFields);
    }

    @Test
    public void aNewScanDropsTheOldScansPdf() throws Exception {
        // The reader answers every scan with this picture file, so rewriting the file changes the
        // next scan.
        File picture = ScanTest.picture();
        ScanTest.connectReader(picture);
        ScanFragment scan = ScanTest.openScanTab(person);
        // Scanning before the reader's name appears would act before the link is up.
        waitUntil(() -> "Reader 1".equals(scan.scannerNameLabel.getText().toString()));
        scan.fingerLeftThumb.performClick();
        ScanTest.scan(scan);
        scan.onOptionsItemSelected(scan.pdfItem);
        // Produces a PDF for the first left thumb scan; the test then checks that the next scan
        // drops it.
        waitForStarted(scan.getActivity());

        // An all-black image replaces the striped picture, so the second scan is a different
        // print.
        ImageIO.write(new BufferedImage(256, 360, BufferedImage.TYPE_INT_RGB), "png", picture);
        ScanTest.scan(scan);
        shadowOf(scan.getActivity()).clickMenuItem(R.id.action_detail_save);
        assertTrue(new File(app().getDir("finger_data", 0), "Person" + person.id + "_finger_left_thumb.jpg").exists());
        // After the second scan is saved, only its JPEG exists; the PDF made from the first scan
        // has been removed.
        assertFalse(new File(app().getDir("finger_data", 0), "Person" + person.id + "_finger_left_thumb.pdf").exists());
    }

    public static AlertDialog askRecipient(DetailActivity detail) throws Exception {
        // Clears the dialogs Robolectric has recorded, so the dialog awaited next can only be the
        // one the e-mail item opens.
        ShadowAlertDialog.reset();
        shadowOf(detail).clickMenuItem(R.id.action_detail_email);
        return waitForDialog();
    }

    /**
     * Enters `recipient` into the dialog's text field and confirms. It then waits until a newer
     * dialog replaces the recipient dialog, and checks that this result dialog shows `answer`.
     */
    public static void send(DetailActivity detail, String recipient, String answer) throws Exception {
        AlertDialog dialog = askRecipient(detail);
        ((EditText) shadowOf(dialog).getView()).setText(recipient);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(answer, message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /**
     * Returns the text of every file in the directory named by the `vendor.outbox` system
     * property. If the directory is missing, `listFiles` returns null and the list is empty.
     */
    public static List<String> outbox() throws Exception {
        List<String> messages = new ArrayList<>();
        File[] files = new File(System.getProperty("vendor.outbox")).listFiles();
        if (files != null) for (File file : files) messages.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        return messages;
    }

    @Test
    public void emailThePrints() throws Exception {
        // Empties the outbox first, so the count of two below comes from this test alone.
        File[] old = new File(System.getProperty("vendor.outbox")).listFiles();
        if (old != null) for (File file : old) file.delete();
        // Right ring finger first, then all the others, each its own grey
        String[] names = {"Right ring finger", "Right forefinger", "Left middle finger", "Right thumb", "Right middle finger",
                "Right little finger", "Left thumb", "Left forefinger", "Left ring finger", "Left little finger"};
        // Stores nine more fingers with keys `finger_1` to `finger_9`, each at grey `i * 25`, so
        // every print can be told apart. For example, "Left thumb" at index 6 gets grey 150. Index
        // 0, the right ring finger, already exists from `setUp` with grey 0.
        for (int i = 1; i < names.length; i++) ScanTest.storedFinger(person, "finger_" + i, names[i], i * 25);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showDetail(person);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // The recipient field starts filled with "device-1" and uses the e-mail address input
        // type.
        EditText input = (EditText) shadowOf(askRecipient(detail)).getView();
        assertEquals("device-1", input.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, input.getInputType());
        // Cancelling the dialog must send nothing. The looper is idled and the thread sleeps
        // briefly, giving any background send time to reach the server before the null check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertNull(VendorApiServer.lastFields);

        send(detail, "one@example.com", app().getString(R.string.msg_sendemail_succeeded));
        send(detail, "two@example.com", app().getString(R.string.msg_sendemail_succeeded));
        // An empty recipient is refused with a message, so only the two messages sent above reach
        // the outbox.
        send(detail, "", "No recipient e-mail address given.");

        List<String> messages = outbox();
        assertEquals(2, messages.size());
        for (String recipient : new String[] {"one@example.com", "two@example.com"}) {
            // The outbox file order is not fixed, so each message is picked by its To header.
            String message = messages.get(0).contains("To: " + recipient) ? messages.get(0) : messages.get(1);
            assertTrue(message.contains("To: " + recipient));
            // Person fields are sent with dates in the server's year-month-day format. The first
            // `imageNames` entry and the first attachment are the right ring finger.
            for (String line : new String[] {"name: Anna", "address: Annastreet 1", "zipCode: 1234 AB", "city: Amsterdam", "isMale: true",
                    "date1: 2020-02-01", "date2: 2030-02-01", "documentNumber: A1", "imageNames: Right ring finger",
                    "filename=\"fingerprint0.jpg\""}) {
                assertTrue(line, message.contains(line));
            }
            // Each attachment, by position, is the print that imageNames names at that position
            Matcher name = Pattern.compile("imageNames: (.*)\r\n").matcher(message);
            // Group 1 is the attachment's index and group 2 its base64 body, up to the blank line
            // before the next boundary. `[^-]+?` cannot run past a boundary, because base64 text
            // never contains '-'.
            Matcher image = Pattern.compile("filename=\"fingerprint(\\d+)\\.jpg\"\r\nContent-Transfer-Encoding: base64\r\n\r\n([^-]+?)\r\n\r\n--").matcher(message);
            // Both matchers advance together, so the `at`-th `imageNames` line is paired with the
            // `at`-th attachment, which must be numbered `at`.
            for (int at = 0; at < names.length; at++) {
                assertTrue(name.find() && image.find());
                assertEquals(String.valueOf(at), image.group(1));
                BufferedImage print = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(image.group(2))));
                // The expected grey is the named finger's index in `names` times 25, compared with
                // the blue channel of the centre pixel, with a tolerance of 4 for JPEG loss. For
                // example, "Right thumb" is at index 3, so its attachment must decode to about 75.
                assertEquals(name.group(1), Arrays.asList(names).indexOf(name.group(1)) * 25, print.getRGB(4, 4) & 0xFF, 4);
            }
        }
    }
}
