/*
 * Edits one person's record in two fragments that the bottom navigation switches between: a
 * details form and a scan screen. Saving checks the name and builds a new Person from the form. It
 * keeps the selected person's id and registration date when that id is valid, and otherwise sets a
 * new registration date. It then stores the person through FingerprintStore, saves each
 * fingerprint image from the repository under the person's id, and finally stores the templates of
 * the valid fingers. Email and delete act on the repository's selected person and are disabled by
 * onPrepareOptionsMenu when there is none or its id is invalid.
 */
package nl.selraro.android.fingerprintreader.views;

import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.internal.view.SupportMenu;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.ui.helper.AppSettings;
import app.ui.helper.ListFilter;
import app.ui.helper.ShowDialogWithIconTask;
import app.listeners.DeletePersonListener;
import app.listeners.PersonDetailFragment;
import app.listeners.EmailArgsListener;
import app.listeners.ScanFragment;
import app.model.FingerprintImage;
import app.model.Person;
import d.a.a.a.database.FingerprintStore;
import d.a.a.a.database.PersonRepository;

import app.util.CommonUtils;

import java.util.Date;
import java.util.List;

import nl.selraro.android.fingerprintreader.R;

public class DetailActivity extends AppCompatActivity {

    public PersonDetailFragment personFragment;
    public ScanFragment scanFragment;
    public BottomNavigationView bottomNav;

    public PersonRepository repository;
    public ListFilter personSearch;


    /**
     * replace swaps out any fragment already in detailFrame, and commit schedules the transaction
     * instead of running it at once.
     */
    public static void showFragment(DetailActivity activity, Fragment fragment){
        // replace the fragment in the detail frame and commit the transaction
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.detailFrame, fragment).commit();
    }

    /**
     * Controleer de invoer en slaag de persoon op
     */
    public void savePerson(){
        // Runs at the start of every save. Each date picker dialog is hidden only when it is
        // non-null.
        CommonUtils.resetInputs(this, personFragment.editTexts);
        if (personFragment.issueDatePicker.dialog != null) {personFragment.issueDatePicker.dialog.hide();}
        if (personFragment.expiryDatePicker.dialog != null) {personFragment.expiryDatePicker.dialog.hide();}

        // Only an empty name blocks the save, and it does so with a dialog. No other field is
        // required, and a name of only spaces passes this length check.
        if (personFragment.nameText.getText().toString().length() == 0) {
            CommonUtils.showDialog(this, getString(R.string.msg_person_name_required), getString(R.string.msg_person_name_required_title), false, null);
            return;
        }
        //Updaten van de persoon
        try {
            boolean isSaved;
            // Sla basisinfo van persoon op
            Person currentPerson = this.repository.getSelectedPerson();
            // A fresh Person is filled from the form instead of editing the selected one. Copying
            // the id and registration date keeps the existing identity. Without a valid id, only
            // registrationDate is set (to now) and id keeps Person's default.
            Person person = new Person();
            if(currentPerson != null && !currentPerson.isIdInvalid()){
                person.id = currentPerson.id;
                person.registrationDate = currentPerson.registrationDate;
            } else {
                person.registrationDate = new Date();
            }
            person.name = personFragment.nameText.getText().toString();
            person.address = personFragment.addressText.getText().toString();
            person.zipcode = personFragment.zipcodeText.getText().toString();
            person.city = personFragment.cityText.getText().toString();
            person.isMale = personFragment.maleYesButton.isChecked();
            person.issueDate = CommonUtils.parseDate(personFragment.issueDateText.getText().toString(), false);
            person.expiryDate = CommonUtils.parseDate(personFragment.expiryDateText.getText().toString(), false);
            person.documentNumber = personFragment.documentNumberText.getText().toString();
            person.remarks = personFragment.remarksText.getText().toString();

            FingerprintStore fpStore = new FingerprintStore(this);

            isSaved = fpStore.savePerson(person);
            CommonUtils.log("Person '" + person.id + ":" + person.name + "' saved with result: " + isSaved);
            // A failed person save shows an alert. It then skips the image and template saves, but
            // still reaches finish() below.
            if (!isSaved){
                CommonUtils.showDialog(this, this.getString(R.string.msg_person_problemsaving), this.getString(R.string.msg_error_defaulttitle), false, null);
            }

            // Sla Fingerprint images van persoon op
            if (isSaved) {
                // Each image is tagged with person.id before it is written, so the person must be
                // saved first. One failed bitmap marks the whole save as failed, but the loop
                // still saves the remaining images. The result of saveVectorFile is not checked.
                List<FingerprintImage> images = repository.getFingerprints();
                for (FingerprintImage finger : images){
                    finger.personNumber = person.id;
                    boolean isImageSaved = finger.saveBitmap(this);
                    if (!isImageSaved) {
                        CommonUtils.logError("Finger '" + finger.fingerName + "' of person '" + person.id + ":" + person.name + "' not saved", true, true, null);
                        isSaved = false;
                    }
                    finger.saveVectorFile(this);
                }
                if (!isSaved) {
                    CommonUtils.showDialog(this, this.getString(R.string.msg_fingerimages_problemsaving), this.getString(R.string.msg_error_defaulttitle), false, null);
                }
                // Sla Fingerprint Template van persoon op
                if (isSaved){
                    // Templates are stored only when every bitmap was saved, and only for the
                    // fingers that filterValid keeps.
                    List<FingerprintImage> validFingers = this.personSearch.filterValid(images);
                    isSaved = fpStore.saveFingerprints(validFingers, person.id);
                    CommonUtils.logError(validFingers.size() + " fingers of person '" + person.id + ":" + person.name + "' saved with result: " + isSaved, !isSaved, !isSaved, null);
                    if (!isSaved) {
                        CommonUtils.showDialog(this, this.getString(R.string.msg_fingers_problemsaving), this.getString(R.string.msg_error_defaulttitle), false, null);
                    }
                }
            }

            // Reached whether or not the saves succeeded, so the activity closes after any failure
            // alert. Only an exception keeps it open, and then personsChanged is not set.
            PersonRepository.personsChanged = true;
            finish();
        } catch (Exception ex) {
            // An exception from parsing or saving shows its localized message and leaves the
            // activity open with the form as it was.
            CommonUtils.showDialog(this, ex.getLocalizedMessage(), this.getString(R.string.msg_error_defaulttitle), false, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        CommonUtils.tintMenu(this, menu);
        // SupportMenu menus get group dividers on any API level. Other menus get them only
        // from API 28, where Menu.setGroupDividerEnabled exists.
        if (menu instanceof SupportMenu) {
            ((SupportMenu)menu).setGroupDividerEnabled(true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            menu.setGroupDividerEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_detail_save) {
            savePerson();
            return true;
        }
        if (id == R.id.action_detail_email) {
            // Email needs a selected person. The input dialog is prefilled with the device id from
            // AppSettings, uses an email-address input type, and hands the answer to
            // EmailArgsListener. Because this handler already runs on the UI thread, runOnUiThread
            // runs the task immediately.
            Person person = repository.getSelectedPerson();
            if (person != null){
                String title = getString(R.string.msg_sendemail_title);
                String msg = getString(R.string.msg_sendemail);
                String posBtn = getString(R.string.alert_ok);
                String negBtn = getString(R.string.alert_cancel);
                String inputText = AppSettings.getDeviceId(this);
                String hintText = getString(R.string.msg_sendemail_textplaceholder);

                EmailArgsListener listener = new EmailArgsListener(this, person);
                runOnUiThread(new ShowDialogWithIconTask(this, title, msg, posBtn, negBtn, inputText, hintText, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, listener)); }
            // Returns true even when no person is selected, so the menu event is consumed either
            // way.
            return true;
        }
        if (id == R.id.action_detail_delete) {
            CommonUtils.resetInputs(this, personFragment.editTexts);
            // Nothing is deleted here. Deletion of this person happens only through
            // DeletePersonListener, after the user confirms the dialog.
            Person person = repository.getSelectedPerson();
            if (person != null){
                String msg = getString(R.string.msg_person_delete_confirmation);
                String title = getString(R.string.msg_delete_confirmation_title);
                CommonUtils.showConfirmDialog(this, msg, title, new DeletePersonListener(this, person),true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // Both fragments are created once per activity and reused by the navigation listener, so
        // switching tabs always shows the same instances.
        personFragment = new PersonDetailFragment();
        scanFragment = new ScanFragment();
        // Must be set during creation, because the save, email, delete and menu-preparation code
        // all read the selected person from it.
        this.repository = new PersonRepository(this);
        this.personSearch = new ListFilter(this);
        CommonUtils.setupHeader(this, findViewById(R.id.detailActivity), getString(R.string.detail_title), R.id.detailHeader );
        bottomNav = findViewById(R.id.detailBottomNav);
        bottomNav.setOnNavigationItemSelectedListener(
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.navigation_person:
                            showFragment(DetailActivity.this, personFragment);
                            return true;
                        case R.id.navigation_scan:
                            // The form inputs are reset before the scan screen replaces the person
                            // form.
                            CommonUtils.resetInputs(DetailActivity.this, personFragment.editTexts);
                            showFragment(DetailActivity.this, scanFragment);
                            return true;
                    }
                    return false;
                }
            }
        );
        // Selecting the person item fires the listener above, which shows the person fragment as
        // the first screen.
        bottomNav.setSelectedItemId(R.id.navigation_person);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Person person = repository.getSelectedPerson();
        // A person with no valid id, such as one not yet saved, cannot be emailed or deleted.
        // Otherwise this method leaves both items as they are.
        if (person == null || person.isIdInvalid()){
            menu.findItem(R.id.action_detail_email ).setEnabled(false);
            menu.findItem(R.id.action_detail_delete ).setEnabled(false);
        }
        return true;
    }
}
