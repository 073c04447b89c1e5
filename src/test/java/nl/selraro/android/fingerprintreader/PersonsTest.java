/*
 * Tests the person list, search, the add, edit and delete form, and the helpers these rest on:
 * `ListFilter` matching, `CommonUtils` date handling and `FingerprintStore` saves. Each test
 * starts from `reset` and a stored login. Persons are created through `FingerprintStore`, and
 * results are checked both on screen and with raw SQL against the app's database. The static
 * helpers `person`, `shown`, `database`, `count`, `openDetail`, `text`, `pickDate` and
 * `tapFirstPerson` are shared with the scan and PDF tests.
 */
package nl.selraro.android.fingerprintreader;

import static nl.selraro.android.fingerprintreader.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import app.model.FingerprintImage;
import app.model.Person;
import app.ui.helper.ListFilter;
import app.util.CommonUtils;
import d.a.a.a.database.DatabaseHelper;
import d.a.a.a.database.FingerprintStore;
import nl.selraro.android.fingerprintreader.views.DetailActivity;
import nl.selraro.android.fingerprintreader.views.MainActivity;

/** Jobs 4 to 8: the person list, search, add, edit and delete, and the rules they rest on */
@RunWith(RobolectricTestRunner.class)
public class PersonsTest {
    @Before
    public void setUp() {
        reset();
        storeLogin(new Date());
    }

    /**
     * Builds and saves a person whose address is the name followed by "street 1", with a fixed zip
     * code, male set, and issue and expiry dates parsed in day-month-year form. The save gives
     * `person.id` the value that other tests use in file names and Finger rows.
     */
    public static Person person(String name, String city, String documentNumber) {
        Person person = new Person();
        person.name = name;
        person.address = name + "street 1";
        person.zipcode = "1234 AB";
        person.city = city;
        person.isMale = true;
        person.issueDate = CommonUtils.parseDate("01-02-2020", false);
        person.expiryDate = CommonUtils.parseDate("01-02-2030", false);
        person.documentNumber = documentNumber;
        person.remarks = "";
        new FingerprintStore(app()).savePerson(person);
        return person;
    }

    /**
     * Flattens the expandable list into rows: each group's header, then the names of its children.
     * The result looks like `[a, Alex, Anna, b, bob]`.
     */
    public static List<String> shown(MainActivity activity) {
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.mainListView)).getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            rows.add(adapter.getGroup(g).toString());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) rows.add(((Person) adapter.getChild(g, c)).name);
        }
        return rows;
    }

    /**
     * Opens a new helper on every call. Callers that do not close the returned database leave it
     * open.
     */
    public static SQLiteDatabase database() {
        return new DatabaseHelper(app()).getReadableDatabase();
    }

    /**
     * The table name is concatenated into the SQL, so only fixed table names are passed in. Both
     * the database and the cursor are closed when the method returns.
     */
    public static int count(String table) {
        try (SQLiteDatabase database = database(); Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Takes the intent the main screen last started, checks that it targets `DetailActivity`, and
     * builds that activity from it. It then idles the main looper so work posted during setup
     * finishes before the caller reads any fields.
     */
    public static DetailActivity openDetail(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /**
     * Reads a field's current text from the detail screen as a plain string.
     */
    public static String text(DetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsPersonsByNameUnderTheirInitials() {
        person("bob", "Utrecht", "B1");
        person("Anna", "Amsterdam", "A1");
        person("Alex", "Delft", "A2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Groups are lowercase initials and names sort without regard to case, so "bob" comes
        // after "Anna" and "Alex".
        assertEquals(Arrays.asList("a", "Alex", "Anna", "b", "bob"), shown(main));
        ExpandableListView list = main.findViewById(R.id.mainListView);
        // Child 1 of group "a" is Anna, and a row's description line shows the city.
        TextView row = list.getExpandableListAdapter().getChildView(0, 1, false, null, list).findViewById(R.id.mainlist_row_Description);
        assertEquals("Amsterdam", row.getText().toString());
    }

    @Test
    public void searchFiltersAndEachWayOfLeavingItClearsTheFocus() {
        person("Anna", "Amsterdam", "A1");
        person("Bob", "Utrecht", "X-77");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText search = main.findViewById(R.id.mainSearchBarText);

        // Search ignores case and matches the city.
        search.setText("utrecht");
        assertEquals(Arrays.asList("b", "Bob"), shown(main));
        // Search also matches part of the document number.
        search.setText("x-7");
        assertEquals(Arrays.asList("b", "Bob"), shown(main));
        // An empty search shows everyone again.
        search.setText("");
        assertEquals(Arrays.asList("a", "Anna", "b", "Bob"), shown(main));

        assertTrue(search.requestFocus());
        // The first of three ways to leave the search bar: the Done action on the keyboard.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(search.hasFocus());
        assertTrue(search.requestFocus());
        // The second way: a touch-down at (1, 1) on the list.
        main.findViewById(R.id.mainListView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(search.hasFocus());
        assertTrue(search.requestFocus());
        // The third way: a click on the header.
        main.findViewById(R.id.mainHeader).performClick();
        assertFalse(search.hasFocus());
    }

    @Test
    public void addAPersonThroughTheForm() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_main_add);
        DetailActivity detail = openDetail(main);
        // A new person opens with an empty form.
        assertEquals("", text(detail, R.id.detailNameText));

        Menu menu = new RoboMenu(detail);
        detail.getMenuInflater().inflate(R.menu.menu_detail, menu);
        // For a person not yet saved, e-mail and delete stay disabled, since neither has a stored
        // person to act on.
        detail.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_detail_email).isEnabled());
        assertFalse(menu.findItem(R.id.action_detail_delete).isEnabled());

        // Saving without a name shows the required-name message, stores nothing and keeps the
        // screen open.
        shadowOf(detail).clickMenuItem(R.id.action_detail_save);
        assertEquals(app().getString(R.string.msg_person_name_required), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(0, count("Person"));
        assertFalse(detail.isFinishing());

        ((EditText) detail.findViewById(R.id.detailNameText)).setText("Carla");
        ((EditText) detail.findViewById(R.id.detailAddressText)).setText("Main street 2");
        ((EditText) detail.findViewById(R.id.detailZipcodeText)).setText("9999 ZZ");
        ((EditText) detail.findViewById(R.id.detailCityText)).setText("Leiden");
        // Choosing "No" is stored as 0 in the IsMale column.
        detail.findViewById(R.id.detailIsmaleNoButton).performClick();
        ((EditText) detail.findViewById(R.id.detailDocumentnumberText)).setText("NL123");
        ((EditText) detail.findViewById(R.id.detailRemarksText)).setText("none");
        // The month argument is zero-based, as with `DatePickerDialog`, so month 2 shows as 03 and
        // month 11 as 12.
        pickDate(detail.personFragment.issueDatePicker.dialog, detail.findViewById(R.id.detailDate1Text), 2021, 2, 4);
        pickDate(detail.personFragment.expiryDatePicker.dialog, detail.findViewById(R.id.detailDate2Text), 2031, 11, 31);
        assertEquals("04-03-2021", text(detail, R.id.detailDate1Text));
        shadowOf(detail).clickMenuItem(R.id.action_detail_save);

        // A valid save closes the screen and writes exactly one row.
        assertTrue(detail.isFinishing());
        try (Cursor cursor = database().rawQuery("SELECT Name, Address, ZipCode, City, IsMale, Date1, Date2, DocumentNumber, Remarks FROM Person", null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // Dates are stored as the same day-month-year text that the form shows.
            assertEquals("Carla|Main street 2|9999 ZZ|Leiden|0|04-03-2021|31-12-2031|NL123|none", String.join("|",
                    cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                    cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8)));
        }
        // `onResume` is called by hand, because going back to the main screen does not happen in
        // this test; the list is rebuilt and now shows Carla.
        main.onResume();
        assertEquals(Arrays.asList("c", "Carla"), shown(main));
    }

    /**
     * Clicking the field must open its own dialog. The picked date is confirmed with the positive
     * button, and the looper is idled so the dialog's listener writes the text before the caller
     * checks it.
     */
    public static void pickDate(DatePickerDialog dialog, TextView field, int year, int month, int day) {
        field.performClick();
        assertTrue(dialog.isShowing());
        dialog.updateDate(year, month, day);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expands the first group, so flat position 1 is its first child; position 0 is the group
     * header. Then opens that person's detail screen.
     */
    public static DetailActivity tapFirstPerson(MainActivity main) {
        ExpandableListView list = main.findViewById(R.id.mainListView);
        list.expandGroup(0);
        list.performItemClick(null, 1, 0);
        return openDetail(main);
    }

    @Test
    public void editAPersonUpdatesItsRow() {
        Person stored = person("Anna", "Amsterdam", "A1");
        String registered;
        // Reads the registration stamp before editing, to prove that the save leaves it untouched.
        try (Cursor cursor = database().rawQuery("SELECT DateRegistered FROM Person", null)) {
            cursor.moveToFirst();
            registered = cursor.getString(0);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DetailActivity detail = tapFirstPerson(main);

        // Every field is loaded from the stored person, including dates in day-month-year form.
        assertEquals("Anna", text(detail, R.id.detailNameText));
        assertEquals("Annastreet 1", text(detail, R.id.detailAddressText));
        assertEquals("1234 AB", text(detail, R.id.detailZipcodeText));
        assertEquals("Amsterdam", text(detail, R.id.detailCityText));
        assertTrue(detail.personFragment.maleYesButton.isChecked());
        assertEquals("01-02-2020", text(detail, R.id.detailDate1Text));
        assertEquals("01-02-2030", text(detail, R.id.detailDate2Text));
        assertEquals("A1", text(detail, R.id.detailDocumentnumberText));

        ((EditText) detail.findViewById(R.id.detailCityText)).setText("Haarlem");
        shadowOf(detail).clickMenuItem(R.id.action_detail_save);

        // Still one row, with the same id, the new city and the old registration stamp, which
        // shows the save updated the row instead of inserting a new one.
        try (Cursor cursor = database().rawQuery("SELECT _id, City, DateRegistered FROM Person", null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals((int) stored.id, cursor.getInt(0));
            assertEquals("Haarlem", cursor.getString(1));
            assertEquals(registered, cursor.getString(2));
        }
    }

    @Test
    public void deleteAPersonWithItsFingers() throws Exception {
        // A snapshot of the open databases, checked by `assertClosedSince` at the end so the
        // delete leaves none of its own open.
        Set<SQLiteDatabase> before = openDatabases();
        Person stored = person("Anna", "Amsterdam", "A1");
        // Bob is there to show that only the tapped person is deleted.
        person("Bob", "Utrecht", "B1");
        FingerprintImage finger = ScanTest.storedFinger(stored);
        File image = new File(app().getDir("finger_data", 0), finger.imageFileName);
        File vector = new File(image.getParent(), finger.vectorFileName);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DetailActivity detail = tapFirstPerson(main);
        shadowOf(detail).clickMenuItem(R.id.action_detail_delete);
        // Deletion happens only after the confirmation dialog is accepted.
        confirm(app().getString(R.string.msg_person_delete_confirmation));

        assertTrue(detail.isFinishing());
        // The person's image and vector files and their Finger rows go with the person; Bob's row
        // stays.
        assertFalse(image.exists());
        assertFalse(vector.exists());
        assertEquals(0, count("Finger"));
        assertEquals(1, count("Person"));
        main.onResume();
        assertEquals(Arrays.asList("b", "Bob"), shown(main));
        assertClosedSince(before);
    }

    @Test
    public void listFilterRules() {
        ListFilter filter = new ListFilter(app());
        // Anna has no address, zip code or document number, so text filtering must cope with null
        // fields.
        Person anna = new Person();
        anna.name = "anna";
        anna.id = 4;
        Person alex = new Person();
        alex.name = "Alex";
        alex.address = "Kerkstraat";
        alex.zipcode = "1011 AA";
        alex.documentNumber = "DOC9";
        alex.id = 7;
        List<Person> persons = Arrays.asList(anna, alex);

        // Initials are lowercased and deduplicated, so "anna" and "Alex" give one "a". Filtering
        // by the initial "A" ignores case.
        assertEquals(Arrays.asList("a"), filter.getInitialLetters(persons));
        assertEquals(persons, filter.filterByInitial(persons, "A"));
        // Text filtering ignores case and also matches address, zip code and document number; a
        // text that matches nothing gives an empty list.
        assertEquals(Arrays.asList(alex), filter.filterByText(persons, "KERK"));
        assertEquals(Arrays.asList(alex), filter.filterByText(persons, "1011"));
        assertEquals(Arrays.asList(alex), filter.filterByText(persons, "doc9"));
        assertEquals(0, filter.filterByText(persons, "zzz").size());
        assertEquals(alex, filter.findById(persons, 7));
        // A null list gives null rather than an exception.
        assertNull(filter.findById(null, 7));

        FingerprintImage valid = new FingerprintImage();
        valid.fingerKey = "finger_left_ring";
        valid.imageFileName = "a.jpg";
        FingerprintImage noImage = new FingerprintImage();
        noImage.fingerKey = "finger_left_little";
        // A print without an image file name is not valid and is dropped.
        assertEquals(Arrays.asList(valid), filter.filterValid(Arrays.asList(valid, noImage)));
        // The lookup by finger key ignores case.
        assertEquals(valid, filter.findByKey(Arrays.asList(noImage, valid), "FINGER_LEFT_RING"));
    }

    @Test
    public void datesAreFormattedAndParsedNullSafely() {
        // Day-month-year with time round-trips exactly. The server format is year-month-day.
        Date date = CommonUtils.parseDate("29-02-2024 13:45:10", true);
        assertEquals("29-02-2024 13:45:10", CommonUtils.formatDate(date, true));
        assertEquals("29-02-2024", CommonUtils.formatDate(date, false));
        assertEquals("2024-02-29", CommonUtils.formatServerDate(date, false));
        // Empty, null, an impossible day such as the 31st of February, and free text all parse to
        // null, so parsing is strict. Formatting null gives null.
        assertNull(CommonUtils.parseDate("", false));
        assertNull(CommonUtils.parseDate(null, false));
        assertNull(CommonUtils.parseDate("31-02-2024", false));
        assertNull(CommonUtils.parseDate("tomorrow", false));
        assertNull(CommonUtils.formatDate(null, false));
    }

    @Test
    public void fingerprintStoreInsertsThenUpdates() {
        FingerprintStore store = new FingerprintStore(app());
        FingerprintImage finger = new FingerprintImage();
        finger.fingerKey = "finger_right_fore";
        finger.fingerName = "Right forefinger";
        finger.imageFileName = "Person3_finger_right_fore.jpg";
        List<FingerprintImage> fingers = Arrays.asList(finger);

        // The first save inserts a row and sets `finger.id`.
        assertTrue(store.saveFingerprints(fingers, 3));
        int id = finger.id;
        finger.vectorFileName = "Person3_finger_right_fore.pdf";
        // A second save with that id updates the same row, writing the new vector name without
        // adding a row.
        assertTrue(store.saveFingerprints(fingers, 3));
        assertEquals(id, (int) finger.id);
        try (Cursor cursor = database().rawQuery("SELECT PersonId, FingerKey, VectorFileName FROM Finger", null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(3, cursor.getInt(0));
            assertEquals("finger_right_fore", cursor.getString(1));
            assertEquals("Person3_finger_right_fore.pdf", cursor.getString(2));
        }
        // An id with no row behind it makes the save report failure.
        finger.id = 999;
        assertFalse(store.saveFingerprints(fingers, 3));
    }
}
