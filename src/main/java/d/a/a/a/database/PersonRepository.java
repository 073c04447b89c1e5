/*
 * Loads persons from the Person table into a static cache and keeps the in-memory scan list and
 * the current person and device selections. getPersons queries the database only on the first call
 * or when forceReload is true, and otherwise returns the same cached list. Rows saved through
 * FingerprintStore therefore appear only after a reload. The scan list is created empty on first
 * access and replaced whole by setFingerprints.
 */
package d.a.a.a.database;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.FingerprintImage;
import app.model.Person;
import app.model.ScannerDevice;

import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * All state here is static, so every instance shares the same caches, selected person and
 * selected device.
 */
public class PersonRepository {
    public static List<Person> personsCache = null;
    public static List<FingerprintImage> fingerprintsCache = null;
    public static Person selectedPerson = null;
    public static ScannerDevice selectedDevice = null;
    public static boolean personsChanged = false;
    
    public final Activity activity;
	
	public PersonRepository(Activity activity) {
        this.activity = activity;
    }
	
	
    /**
     * Rows come back sorted by Name. The two date columns are parsed only when they are not NULL,
     * so the issueDate and expiryDate fields are left unassigned otherwise. IsMale becomes true
     * only for 1.
     */
    public List<Person> getPersons(boolean forceReload) {
        if (personsCache == null || forceReload) {
            
        	List<Person> persons = new ArrayList<Person>();
    		SQLiteDatabase database = new DatabaseHelper(activity).getReadableDatabase();
    		Cursor cursor = database.rawQuery("SELECT _id, DateRegistered, Name, Address, ZipCode, City, IsMale, Date1, Date2, DocumentNumber, Remarks FROM Person ORDER BY Name", null);
    		// On an empty table the cursor is already past the last row here, so the loop does not
    		// run and an empty list is cached.
    		cursor.moveToFirst();
    		while (!cursor.isAfterLast()) {
    			Person p = new Person();
    			p.id = cursor.getInt(0);
                p.registrationDate = CommonUtils.parseDate(cursor.getString(1), true);
                p.name = cursor.getString(2);
                p.address = cursor.getString(3);
                p.zipcode = cursor.getString(4);
                p.city = cursor.getString(5);
                p.isMale = (cursor.getInt(6) == 1);
                if (!cursor.isNull(7)) p.issueDate = CommonUtils.parseDate(cursor.getString(7), false);
                if (!cursor.isNull(8)) p.expiryDate = CommonUtils.parseDate(cursor.getString(8), false);
                p.documentNumber = cursor.getString(9);
                p.remarks = cursor.getString(10);
                persons.add(p);
    			cursor.moveToNext();
    		}
    		cursor.close();                        
    		database.close();
            
            // A new list replaces the cache, so a caller still holding the old list keeps the old
            // contents.
            personsCache = persons;
        }

        return personsCache;
    }
    /**
     * Returns the shared list itself, so adding to it changes what every instance sees.
     */
    public List<FingerprintImage> getFingerprints() {
        if (fingerprintsCache == null) {
            fingerprintsCache = new ArrayList<FingerprintImage>();
        }
        return fingerprintsCache;
    }
    public void setFingerprints(List<FingerprintImage> fingerprints) {
        fingerprintsCache = fingerprints;
    }
    public Person getSelectedPerson() {
        return selectedPerson;
    }
    public ScannerDevice getSelectedDevice() {
        return selectedDevice;
    }
    
    public void setSelectedPerson(Person p) {
        selectedPerson = p;
    }
    public void setSelectedDevice(ScannerDevice s) {
        selectedDevice = s;
    }
}
