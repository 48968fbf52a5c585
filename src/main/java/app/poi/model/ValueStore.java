/*
 * Writes (row, col, value) cells into valuestbl through a prepared statement and reads them back
 * in row, then column, order through ValueCursor. A null value is stored as an empty string, so it
 * reads back as "" rather than null. Writing to an existing cell replaces it because of the
 * table's conflict rule.
 */
package app.poi.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class ValueStore {
	/**
	 * The statement must take row, col and val as its first three parameters. clearBindings at the
	 * end prepares it for the next call.
	 */
	public void insertValue(SQLiteStatement statement, int row, int col, String value) {
		statement.bindLong(1, row );
		statement.bindLong(2, col );
		
		// null is stored as an empty string
		if( value != null )
			statement.bindString(3, value );
		else
			statement.bindString(3, "" );

		statement.execute();
		
		statement.clearBindings();
	}

	public class ValueRow {
		public int row;
		public int col;
		public String value;
	}

	public class ValueCursor {

		public Cursor cursor = null;
		public boolean atEnd = false;

		/**
		 * where is added after a space and must contain the WHERE keyword. "order by row,col" is
		 * always appended after it, so where must not add its own ordering.
		 */
		public ValueCursor(SQLiteDatabase db, String where) {
			String query = "select row,col,val from valuestbl";

			if( where != null && where.length() > 0 )
				query += " " + where;

			query += " order by row,col";

			cursor = db.rawQuery(query, null);

			if( cursor != null ) {
				atEnd = !cursor.moveToFirst();
			}
			else {
				atEnd = true;
			}
		}

		/**
		 * Returns null once every row has been read; each earlier call returns the current row and
		 * then moves the cursor on.
		 */
		public ValueRow readNextRow() {
			
			if( !atEnd && cursor != null ) {
				ValueRow row = new ValueRow();

				row.row = Integer.parseInt(cursor.getString(0));
				row.col = Integer.parseInt(cursor.getString(1));
				row.value = cursor.getString(2);
					
				atEnd = !cursor.moveToNext();
				return row;
			}
			else
				return null;
		}
	}
}
