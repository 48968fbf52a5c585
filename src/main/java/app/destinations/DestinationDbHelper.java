/*
 * Stores recently used destinations in a SQLite table keyed by coordinates and reads them back
 * newest first. saveDestination inserts a row, replacing any row with the same gps_x and gps_y
 * pair, and DestinationCursor walks a query one Destination at a time. Each getReadableDatabase or
 * getWritableDatabase call raises openCount, and close lowers it. The connection is closed only
 * when the count returns to zero, so each get needs one matching close.
 */
package app.destinations;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.util.DebugLog;


public class DestinationDbHelper extends SQLiteOpenHelper {

    /**
     * Destination is a non-static inner class, so building one requires a helper instance;
     * createDestination does this for callers outside.
     */
    public class Destination {
        public double gpsX;
        public double gpsY;
        public String address;
        public long timestamp;
        public Destination (double gpsX, double gpsY, String address, long timestamp) {
            this.gpsX = gpsX;
            this.gpsY = gpsY;
            this.address = address;
            this.timestamp = timestamp;
        }
    }

    public Destination createDestination (double gpsX, double gpsY, String address, long timestamp) {
        return new Destination(gpsX, gpsY, address, timestamp);
    }

    public DestinationDbHelper(Context context) {
        // The schema is version 1, and onUpgrade is empty, so raising this number would run no
        // migration.
        super(context, "lastdest.db", null, 1);
    }

    // number of open calls; the database is only closed when the last user closes it
    public int openCount = 0;

    /**
     * For example, two getWritableDatabase calls leave openCount at 2; the first close brings it
     * to 1 and keeps the database open, and the second closes it.
     */
    @Override public synchronized void close() {
        openCount--;
        if (openCount == 0) {
            super.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ON CONFLICT REPLACE on the coordinate key means saving the same point again overwrites
        // its address and timestamp instead of failing.
        String sqlDestinationTable = "CREATE TABLE if not exists last_destinations" +
                               " (gps_x REAL" +
                               ",gps_y REAL" +
                               ",address TEXT" +
                               ",timestamp INTEGER" +
                               ",PRIMARY KEY (gps_x,gps_y) ON CONFLICT REPLACE)";
        db.execSQL(sqlDestinationTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    @Override
    public synchronized void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    // Counted for each user that obtains the database, as SQLiteOpenHelper opens it only once.
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        openCount++;
        return super.getWritableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        openCount++;
        return super.getReadableDatabase();
    }

    public void saveDestination (Destination dest) {
        // A plain INSERT is enough, because the table's conflict clause turns a repeated
        // coordinate pair into a replace. Each call compiles the statement and raises openCount.
        SQLiteStatement sqind = getWritableDatabase().compileStatement("INSERT INTO last_destinations (gps_x,gps_y,address,timestamp)" +
                " VALUES (?, ?, ?, ?)");
        DebugLog.concat("Update: ", "INSERT INTO last_destinations (gps_x,gps_y,address,timestamp)" +
                " VALUES (?, ?, ?, ?)");
        sqind.bindDouble(1, dest.gpsX);
        sqind.bindDouble(2, dest.gpsY);
        sqind.bindString(3, dest.address);
        sqind.bindLong(4, dest.timestamp);
        sqind.executeInsert();
        sqind.clearBindings();
    }

    public class DestinationCursor {

        public boolean exhausted=false;

        public Cursor cursor;

        /**
         * Queries every row, newest first. exhausted is true when the cursor is null or empty, so
         * next() then returns null at once.
         */
        public DestinationCursor () {

            String selectAll = "select gps_x,gps_y,address,timestamp" +
                               " from last_destinations" +
                               " order by timestamp DESC";
            cursor = getReadableDatabase().rawQuery(selectAll, null);

            if (cursor!=null) {
                exhausted = !cursor.moveToFirst();
            } else {
                exhausted = true;
            }
        }

        /**
         * Returns the current row and moves to the next, or returns null once the rows are used
         * up. The columns are read in the order of the select: x, y, address, timestamp.
         */
        public Destination next () {
            Destination result = null;
            if (!exhausted && cursor!=null) {
                // Column 0 is read as a string only for the debug log.
                String firstCol = cursor.getString(0);
                DebugLog.builder("first col: ").append(firstCol).toString();
                result = new Destination(cursor.getDouble(0),
                        cursor.getDouble(1),
                        cursor.getString(2),
                        cursor.getLong(3));
                exhausted = !cursor.moveToNext();
            }
            return result;
        }

    }

}
