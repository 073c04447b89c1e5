/*
 * Lists all persons in an expandable list, filters them from the search bar as the user types, and
 * opens the detail, about and settings screens. onCreate loads persons from PersonRepository into
 * items. filterItems then derives filteredItems and groupTitles from the search text, and
 * bindAdapter rebuilds the list adapter from those two fields, so that order is required. One
 * second after creation, the age of the last token check decides whether to start a background
 * check or to require a new login. showDetail reads the chosen person's fingerprints from the
 * Finger table and stores them on the repository before starting DetailActivity.
 */
package nl.selraro.android.fingerprintreader.views;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.CommonUtils;

import d.a.a.a.database.DatabaseHelper;
import d.a.a.a.database.PersonRepository;
import app.ui.helper.AppSettings;
import app.ui.helper.ExceptionLoggingTask;
import app.ui.helper.FingerprintApi;
import app.ui.helper.ListFilter;
import app.ui.helper.TimeUnit2;
import app.model.FingerprintImage;
import app.model.Person;
import app.listeners.ActivityClickListener;
import app.listeners.ChildClickListener;
import app.listeners.TouchListener;
import app.listeners.FocusChangeListener;
import app.listeners.EditorActionListener;
import app.fingerprint.scanner.core.listeners.SearchTextWatcher;
import app.ui.personlist.PersonListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.selraro.android.fingerprintreader.R;

/**
 * Main activity, this activity gets an overview of all persons.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * Full person list from the repository; it is replaced on reload and never filtered in place.
     */
    public List<Person> items;

    /**
     * Either the same list object as items when the search text is empty, or the result of
     * ListFilter.filterByText; this is what the adapter shows.
     */
    public List<Person> filteredItems;

    public PersonRepository repository;

    /**
     * Group headers derived from filteredItems by getInitialLetters; they must be recomputed
     * whenever filteredItems changes so the two stay in step.
     */
    public List<String> groupTitles;

    public ListFilter listHelper;

    public EditText searchBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.listHelper = new ListFilter(this);

        this.repository = new PersonRepository(this);

        this.searchBar = findViewById(R.id.mainSearchBarText);

        CommonUtils.setupHeader(this, this.findViewById(R.id.mainActivity), getString(R.string.main_title), R.id.mainHeader);

        this.findViewById(R.id.mainHeader).setOnClickListener(new ActivityClickListener(this));
        // The header, search bar and list each get a listener built around this activity, and the
        // text watcher lets typing reach the filtering code.
        this.searchBar.setOnFocusChangeListener(new FocusChangeListener(this));
        this.searchBar.setOnEditorActionListener(new EditorActionListener(this));
        this.searchBar.addTextChangedListener(new SearchTextWatcher(this));

        ExpandableListView listView = findViewById(R.id.mainListView);
        listView.setOnChildClickListener(new ChildClickListener(this));
        listView.setOnTouchListener(new TouchListener(this));

        // Loaded before filterItems because filtering reads items together with the current search
        // text.
        this.items = this.repository.getPersons(false);

        this.filterItems();
        this.bindAdapter();

        // The Handler is created on the main thread, so this check runs on the UI thread one
        // second after onCreate. Only the token check itself is moved to a separate thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                FingerprintApi api = new FingerprintApi(MainActivity.this, R.id.mainActivity);

                String checkedString = AppSettings.getPreference(api.activity, "nl.funico.fingerprintreader.usersettings.token_checked", null);

                Date lastChecked = null;
                // Set when there is no usable last-check date, or when the last check is old and
                // the device is offline.
                Boolean mustLogin = false;
                if (checkedString != null) {

                    lastChecked = CommonUtils.parseDate(checkedString, true);
                }
                Date currentDate = new Date();

                if (lastChecked != null) {
                    // The thresholds 2 and 168 below are compared in whatever unit the switch
                    // picks from the ordinal of this TimeUnit2 value.
                    TimeUnit2 timeUnit = TimeUnit2.Hours;

                    long diffInMillies = currentDate.getTime() - lastChecked.getTime();
                    long difference;

                    // convert the difference to the chosen unit, other units keep milliseconds
                    switch (timeUnit.ordinal()) {
                        case 1:
                            difference = TimeUnit.SECONDS.convert(diffInMillies, TimeUnit.MILLISECONDS);
                            break;
                        case 2:
                            difference = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
                            break;
                        case 3:
                            difference = TimeUnit.HOURS.convert(diffInMillies, TimeUnit.MILLISECONDS);
                            break;
                        case 4:
                            difference = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
                            break;
                        default:
                            difference = diffInMillies;
                            break;
                    }

                    ConnectivityManager connectivityManager = (ConnectivityManager) api.activity.getSystemService(Activity.CONNECTIVITY_SERVICE);

                    // The device counts as online only when an active network exists and reports
                    // connected; null network info means offline.
                    Boolean isConnected = connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();

                    CommonUtils.log("Device online: " + isConnected.toString());

                    // A check that is old enough while online starts a background check. Otherwise
                    // nothing happens, unless the age is at least 168 and the device is offline,
                    // which forces a login. For example, age 200 offline fails the first test and
                    // also the second (200 is not below 168 and the device is not connected), so
                    // mustLogin becomes true. Age 1 online fails the first test but passes the
                    // second.
                    if (difference >= 2 && isConnected) {
                        CommonUtils.log("Token will be checked. Token date: " + CommonUtils.formatDate(lastChecked, true));

                        // The check runs on a plain new thread so the UI thread is not blocked;
                        // the thread is neither joined nor kept.
                        Thread thread = new Thread(new ExceptionLoggingTask(api));
                        thread.start();
                    } else if (difference < 168 || isConnected) {
                        CommonUtils.log("Token does not have to be checked. Token date: " + CommonUtils.formatDate(lastChecked, true));
                    } else {
                        CommonUtils.log("Token checked more than 1 week ago. Token date: " + CommonUtils.formatDate(lastChecked, true));

                        mustLogin = true;
                    }
                } else {
                    // No stored date, or one that parsed to null, always requires a fresh login.
                    mustLogin = true;
                }

                if (mustLogin) {
                    api.showLoginRequired();
                }
            }
        }, 1000);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The static flag is reset before reloading, so each change causes one reload; otherwise
        // the existing adapter is kept untouched.
        if (PersonRepository.personsChanged) {
            PersonRepository.personsChanged = false;
            this.items = this.repository.getPersons(true);

            this.filterItems();

            this.bindAdapter();
        }
    }

    /**
     * Static forwarders to the instance methods, taking the activity as an argument.
     */
    public static void clearSearchFocus(MainActivity activity)
    {
        activity.clearSearchFocusOnly();
    }

    public static void runFilterItems(MainActivity activity)
    {
        activity.filterItems();
    }

    /**
     * Creates a fresh PersonListAdapter on each call from groupTitles and filteredItems, so
     * filterItems must have set both first.
     */
    public final void bindAdapter()
    {
        ExpandableListView listView = findViewById(R.id.mainListView);
        ExpandableListAdapter adapter = new PersonListAdapter(this, listView, this.groupTitles, this.filteredItems);
        listView.setAdapter(adapter);
    }

    /**
     *  Search on person name. If search value is empty show all.
     */
    public final void filterItems()
    {
        // toString does not return null here, so the empty check decides; empty text shows items
        // itself, not a copy.
        String searchText = this.searchBar.getText().toString();
        this.filteredItems = searchText == null || searchText.length() == 0 ? this.items : this.listHelper.filterByText(this.items, searchText);
        // Titles come from the filtered list, not the full one, so they match what the adapter
        // will show.
        this.groupTitles = this.listHelper.getInitialLetters(this.filteredItems);
        // Rebinds immediately, so every caller of filterItems gets a refreshed list.
        this.bindAdapter();
    }

    /**
     * Remove focus on search textbox and hide keyboard.
     */
    public final void clearSearchFocusOnly()
    {
        // Failures are logged and swallowed, so callers such as showDetail and the menu handlers
        // still go on to navigate.
        try {
            EditText searchText = this.findViewById(R.id.mainSearchBarText);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden using the search bar's window token, and focus is dropped
            // afterwards.
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            searchText.clearFocus();
        } catch (Exception ex) {
            CommonUtils.logError(ex.getLocalizedMessage(), true, true, null);
        }
    }

    // --- Menu methods ---
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        CommonUtils.tintMenu(this, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        Intent nextActivity;
        // Add opens the detail screen with no person. About and Settings first drop search focus
        // so the keyboard is not left open, then start their activity by class name. Other items
        // go to the superclass.
        if (id == R.id.action_main_add)
        {
            this.showDetail(null);
            return true;
        } else if (id == R.id.action_main_about) {
            this.clearSearchFocusOnly();
            nextActivity = new Intent();
            nextActivity.setClassName(this, AboutActivity.class.getName());
            startActivity(nextActivity);
        return true;
        } else if (id == R.id.action_main_settings) {
            this.clearSearchFocusOnly();
            nextActivity = new Intent();
            nextActivity.setClassName(this, SettingsActivity.class.getName());
            startActivity(nextActivity);
        return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final void showDetail(Person person)
    {
        this.clearSearchFocusOnly();
        // The selection, including null for a new person, is stored on the repository before the
        // screen switch.
        this.repository.setSelectedPerson(person);

        // New or invalid persons get an empty fingerprint list instead of a database lookup.
        if (person == null || person.isIdInvalid()) {
            this.repository.setFingerprints(new ArrayList<>());
        } else {
            int personId = person.id;

            // get fingerprints
            List<FingerprintImage> fingerprints = new ArrayList<>();
            // The person id is bound to the ? placeholder as an argument rather than concatenated
            // into the SQL.
            String[] args = new String[]{String.valueOf(personId)};

            // fetch data
            DatabaseHelper helper = new DatabaseHelper(this);
            SQLiteDatabase database = helper.getReadableDatabase();

            // setup query
            String query = "SELECT _id, PersonId, FingerKey, Name, ImageFileName, VectorFileName FROM Finger WHERE PersonId=?";

            // execute
            Cursor cursor = database.rawQuery(query, args);

            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs and an empty list is stored.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                FingerprintImage fingerprint = new FingerprintImage();
                // Indexes follow the SELECT column order. Name goes into fingerName and the
                // FingerKey text into fingerKey.
                fingerprint.id = cursor.getInt(0);
                fingerprint.personNumber = cursor.getInt(1);
                fingerprint.fingerKey = cursor.getString(2);
                fingerprint.fingerName = cursor.getString(3);
                fingerprint.imageFileName = cursor.getString(4);
                fingerprint.vectorFileName = cursor.getString(5);

                fingerprints.add(fingerprint);

                cursor.moveToNext();
            }

            // The cursor is closed before its database, and the list is handed to the repository
            // only after both are closed.
            cursor.close();
            database.close();

            this.repository.setFingerprints(fingerprints);
        }

        // DetailActivity is started for new and existing persons alike, once the repository holds
        // the selection and the fingerprints.
        Intent nextActivity = new Intent();
        nextActivity.setClassName(this, DetailActivity.class.getName());
        startActivity(nextActivity);
    }
}
