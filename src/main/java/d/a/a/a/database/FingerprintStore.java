/*
 * Writes scans and persons to the tables DatabaseHelper creates. Both save methods insert a row
 * when the model's id is invalid and update the row with that _id otherwise, writing the new row
 * id back into the model after an insert. Each statement opens its own writable database through
 * getDatabase and closes it right after. A save returns true only if every insert and update
 * touched a row.
 */
package d.a.a.a.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.model.FingerprintImage;
import app.model.Person;

import app.util.CommonUtils;

import java.util.Date;
import java.util.List;

public class FingerprintStore {
	public final Context context;

	public FingerprintStore(Context context) {
		this.context = context;
	}
    /**
     * Assigns personId to every scan before saving, so a new person needs savePerson to run first
     * to get a real id. A failed row does not stop the loop: the remaining scans are still written
     * and the method returns false. An empty list returns true.
     */
    public boolean saveFingerprints(List<FingerprintImage> fingerprints, int personId) {
        boolean saved = true;
        
        for (FingerprintImage fingerprint : fingerprints) {
            boolean succeeded;
            fingerprint.personNumber = personId;              
            if (fingerprint.isIdInvalid()) {                
                ContentValues cv = new ContentValues();
                cv.put("PersonId", fingerprint.personNumber);
                cv.put("FingerKey", fingerprint.fingerKey);
                cv.put("Name", fingerprint.fingerName);
                cv.put("ImageFileName", fingerprint.imageFileName);
                cv.put("VectorFileName", fingerprint.vectorFileName);
                SQLiteDatabase database = getDatabase();
                long insert = database.insert("Finger", null, cv);
                database.close();
                // id here holds the Finger row _id. A failed insert returns -1, and that
                // value is stored.
                fingerprint.id = (int) insert;
                // insert returns the new rowid or -1, so only a positive value counts as success.
                succeeded = insert > 0;
            } else {
                ContentValues cv = new ContentValues();
                cv.put("PersonId", fingerprint.personNumber);
                cv.put("FingerKey", fingerprint.fingerKey);
                cv.put("Name", fingerprint.fingerName);
                cv.put("ImageFileName", fingerprint.imageFileName);
                cv.put("VectorFileName", fingerprint.vectorFileName);
                SQLiteDatabase database = getDatabase();
                // An update that matches no row, for example an id whose row was deleted, returns
                // 0 and counts as a failure; there is no fallback to an insert.
                succeeded = database.update("Finger", cv, "_id=?", new String[] { String.valueOf(fingerprint.id) }) > 0;            
                database.close();
            }
            if (!succeeded) saved = false;
        }
        
        
        return saved;
    }
    
    /**
     * DateRegistered is written only on insert, so an update keeps the original registration time.
     * IsMale is stored as 1 or 0, which getPersons reads back by comparing with 1.
     */
    public boolean savePerson(Person p) {
        boolean saved = true;
        if (p.isIdInvalid()) {
            ContentValues cv = new ContentValues();
            cv.put("DateRegistered", CommonUtils.formatDate(new Date(), true));
            cv.put("Name", p.name);
            cv.put("Address", p.address);
            cv.put("ZipCode", p.zipcode);
            cv.put("City", p.city);
            cv.put("IsMale", p.isMale ? 1 : 0);
            cv.put("Date1", CommonUtils.formatDate(p.issueDate, false));
            cv.put("Date2", CommonUtils.formatDate(p.expiryDate, false));
            cv.put("DocumentNumber", p.documentNumber);
            cv.put("Remarks", p.remarks);
            SQLiteDatabase database = getDatabase();
            long insert = database.insert("Person", null, cv);
            database.close();
            // The new _id is written back even when the insert fails, in which case it is -1.
            p.id = (int) insert;
            if (insert <= 0) saved = false;                   
        } else {
            ContentValues cv = new ContentValues();
            cv.put("Name", p.name);
            cv.put("Address", p.address);
            cv.put("ZipCode", p.zipcode);
            cv.put("City", p.city);
            cv.put("IsMale", p.isMale ? 1 : 0);
            cv.put("Date1", CommonUtils.formatDate(p.issueDate, false));
            cv.put("Date2", CommonUtils.formatDate(p.expiryDate, false));
            cv.put("DocumentNumber", p.documentNumber);
            cv.put("Remarks", p.remarks);
            SQLiteDatabase database = getDatabase();
            if (database.update("Person", cv, "_id=?", new String[] { String.valueOf(p.id) }) <= 0) saved = false;           
            database.close();
            
        }
        return saved;
    }

    /**
     * Each call builds a new helper and opens a writable database from it, which the caller closes.
     */
    public final SQLiteDatabase getDatabase() {
        return new DatabaseHelper(context).getWritableDatabase();
    }
}
