/*
 * Creates and opens the local SQLite database asthmaplot.db with one Measurements table: an
 * auto-increment id, a timestamp that defaults to the insert time, an integer value and a comment
 * text. The column and table names are public constants for other code to query with. Changing the
 * version drops and recreates the table, so stored rows are lost.
 */
package ru.syletia.asthmaplot;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class SqlHelper extends SQLiteOpenHelper implements BaseColumns {
    public static final String TABLE_NAME = "Measurements";
    public static final String FIELD_DATE = "dateOfEvent";
    public static final String FIELD_VALUE = "value";
    public static final String FIELD_COMMENTS = "comments";
    public static final String DATABASE_NAME = "asthmaplot.db";
    /**
     * Raising this number makes onUpgrade run on the next open.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * When an insert omits the date, SQLite fills in CURRENT_TIMESTAMP as a UTC "YYYY-MM-DD
     * HH:MM:SS" string; SQLite does not enforce the VARCHAR(256) length.
     */
    public static final String SQL_CREATE_ENTRIES =
    	    "CREATE TABLE " + TABLE_NAME + " (" +
    	    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
    	    FIELD_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
    	    FIELD_VALUE + " INTEGER, " +
    	    FIELD_COMMENTS + " VARCHAR(256)" + ");";
    public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + TABLE_NAME;
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_ENTRIES);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Drops all measurements, then rebuilds the empty table through onCreate.
    	db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
	}
	public SqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
}
