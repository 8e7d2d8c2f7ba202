/*
 * Fills the Measurements table with one random reading per step over a date range whose ends are
 * parsed in Utils.SQL_FORMAT.
 */
package ru.syletia.asthmaplot;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DBInflater extends SqlHelper {
	Context mContext;

	public DBInflater(Context vContext) {
		super(vContext);
		this.mContext = vContext;
	}

	private void inflate(long begPeriod, long endPeriod) {
		SqlHelper sqh = new SqlHelper(mContext);
		SQLiteDatabase sqdb = sqh.getWritableDatabase();
		ContentValues cv = new ContentValues();

		// Start inclusive, end exclusive, stepping by Utils.MSEC_DAY milliseconds: a span of
		// exactly two steps inserts two rows.
		for (long ii = begPeriod; ii < endPeriod; ii += Utils.MSEC_DAY) {
			// Yields 300 up to 749, since the cast truncates 300 plus a fraction of 450.
			int val = (int) (300 + Math.random() * (750 - 300));
			String date = DateFormat.format(Utils.SQL_FORMAT,
					new Date(ii)).toString();
			cv.put("dateOfEvent", date);
			cv.put("value", String.valueOf(val));
			cv.put("comments", "no comments");
			sqdb.insert("Measurements", null, cv);
		}
		sqdb.close();
		sqh.close();
	}

	public void inflate(String vBegPeriod, String vEndPeriod) {
		Date begPeriod, endPeriod;
		SimpleDateFormat formatter = new SimpleDateFormat(Utils.SQL_FORMAT, Locale.US);
		try {
			begPeriod = formatter.parse(vBegPeriod);
			endPeriod = formatter.parse(vEndPeriod);
		} catch (ParseException e) {
			// Both ends become the current time, so the span is only the milliseconds between the
			// two calls, giving zero rows or one.
			begPeriod = new Date();
			endPeriod = new Date();
		}
		inflate(begPeriod.getTime(), endPeriod.getTime());
	}
}
