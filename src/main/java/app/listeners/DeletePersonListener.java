/*
 * Carries out a confirmed deletion of a person. First the image and vector files of every
 * fingerprint in the detail screen's repository are removed. Then the person's finger rows and
 * person row are deleted from the database, and the detail screen is closed.
 */
package app.listeners;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import d.a.a.a.database.DatabaseHelper;
import d.a.a.a.database.PersonRepository;
import app.model.FingerprintImage;
import app.model.Person;

import nl.selraro.android.fingerprintreader.views.DetailActivity;

/**
 * Handles the confirmation for deleting a person with fingerprints
 */
public class DeletePersonListener implements DialogInterface.OnClickListener {
    public DeletePersonListener(DetailActivity activity, Person person) {
        this.activity = activity;
        this.person = person;
    }
    public final DetailActivity activity;
    public final Person person;

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Remove the files for each finger
        for(FingerprintImage fingerprint : activity.repository.getFingerprints()) {
            fingerprint.deleteImageFile(activity);
            fingerprint.deleteVectorFile(activity);
        }

		SQLiteDatabase database = new DatabaseHelper(activity).getWritableDatabase();
        // Finger rows, matched on PersonId, are deleted before the person row, matched on _id.
        database.delete("Finger", "PersonId=?", new String[] { String.valueOf(person.id) });
        database.delete("Person", "_id=?", new String[] { String.valueOf(person.id) });
        database.close();

        // Raises the repository's static changed flag before the screen is closed.
        PersonRepository.personsChanged = true;
        activity.finish();
    }
}
