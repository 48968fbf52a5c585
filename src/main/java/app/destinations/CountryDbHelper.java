/*
 * Provides one shared SQLite helper for a bundled countries database and reads its rows in
 * localized name order. Opening the database in the constructor lets onCreate or onUpgrade raise
 * needsSetup, after which the asset is copied over the database file and its user_version is
 * stamped. A count kept by onOpen and close leaves the underlying database open until the last
 * user closes it, and CountryCursor walks one query result row by row.
 */
package app.destinations;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class CountryDbHelper extends SQLiteOpenHelper {

    public static CountryDbHelper instance;

    public boolean needsSetup = false;
    public boolean upgraded = false;
    public int openCount = 0;
    public static File databaseFile;

    /**
     * Builds the single instance lazily from the application context, so the static field holds no
     * activity. Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized CountryDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CountryDbHelper(context.getApplicationContext());
        }

        return instance;
    }

    public CountryDbHelper(Context context) {
        super(context, "countries.db", null, 1);

        // make sure DB is set up
        SQLiteDatabase sqLiteDatabase = null;
        try {
            // This open is what invokes onCreate or onUpgrade. The database object is closed
            // directly, not through this.close, so openCount is not decremented, and the file is
            // closed before the asset is copied over it.
            sqLiteDatabase = this.getReadableDatabase();
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
            // Must be assigned before markDatabaseVersion runs, because that method copies to and
            // opens this path.
            databaseFile = context.getDatabasePath("countries.db");
            if (needsSetup) {
                markDatabaseVersion();
            }
            if (upgraded) {
            }
        } catch (SQLiteException sqle) {

        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                sqLiteDatabase.close();
            }
        }


    }

    public final void markDatabaseVersion() {
        AppUtils.copyAssetToFile("countries.db", databaseFile);

        SQLiteDatabase setupDb = null;
        try {
            // Stamping version 1, the version given to the superclass, means later opens neither
            // create nor upgrade again.
            setupDb = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            setupDb.execSQL("PRAGMA user_version = 1");
        } catch (SQLiteException e) {

        } finally {
            if (setupDb != null && setupDb.isOpen()) {
                setupDb.close();
            }
            needsSetup = false;
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        needsSetup = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        needsSetup = true;
        upgraded = true;
    }

    @Override
    public synchronized void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        openCount++;
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public synchronized void close() {
        openCount--;
        // The underlying database is closed only when the count of onOpen calls has been matched
        // by close calls.
        if (openCount == 0) {
            super.close();
        }
    }

    public CountryCursor openCountryCursor() {
        return new CountryCursor();
    }

    public class CountryCursor {
        public Cursor cursor;
        public boolean atEnd = false;

        public CountryCursor() {
            // The table is named by the app's language code, and rows are sorted with the
            // localized collation.
            String query = "select iso, name from " + AppUtils.getLanguageCode() + " order by name COLLATE LOCALIZED";
            cursor = getReadableDatabase().rawQuery(query, null);
            if (cursor != null) {
                atEnd = !cursor.moveToFirst();
            } else {
                atEnd = true;
            }
        }

        /**
         * Returns the current row and then advances. Gives null once the rows are exhausted, or
         * when the query returned no cursor.
         */
        public CountryEntry nextCountry() {
            if (!atEnd && cursor != null) {
                CountryEntry entry = new CountryEntry(cursor.getString(0), cursor.getString(1));
                atEnd = !cursor.moveToNext();
                return entry;
            }
            return null;
        }
    }
}
