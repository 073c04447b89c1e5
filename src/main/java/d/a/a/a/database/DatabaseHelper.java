/*
 * Opens the app's SQLite database and creates its Person and Finger tables when the file is first
 * created. The schema version is the app's version code, so a higher version code calls onUpgrade,
 * which leaves the tables as they are. The constructor also stores the database directory, always
 * ending in a slash, in a static field shared by every instance.
 */
package d.a.a.a.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ui.helper.AppSettings;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static String databasePath;
	
	public SQLiteDatabase database;
	
	public DatabaseHelper(Context context){
		super(context, "Fingerprintreader.db", null, AppSettings.getVersionCode(context));
		
		DatabaseHelper.databasePath = context.getDatabasePath("Fingerprintreader.db").getParent();
		if (!DatabaseHelper.databasePath.endsWith("/"))
			DatabaseHelper.databasePath += "/";
	}
	
	@Override
	public synchronized void close(){
		if (database != null)
			database.close();
		super.close();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets these statements run against a file that already holds the tables.
        // Finger.PersonId refers to Person._id without a foreign-key constraint.
        db.execSQL("CREATE TABLE IF NOT EXISTS Person (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "Name TEXT NOT NULL, "
                + "DateRegistered TEXT NOT NULL, "
                + "Address TEXT, "
                + "ZipCode TEXT, "
                + "City TEXT, "
                + "IsMale INTEGER, "
                + "Date1 TEXT, "
                + "Date2 TEXT, "
                + "DocumentNumber TEXT, "
                + "Remarks TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS Finger (_id INTEGER PRIMARY KEY NOT NULL, "
                + "PersonId INT NOT NULL, "
                + "FingerKey TEXT NOT NULL, "
                + "Name TEXT NOT NULL, "
                + "ImageFileName TEXT, "
                + "VectorFileName TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
