package ru.syletia.asthmaplot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Resets the app's statics, stores readings and starts MainActivity as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void resetApp() {
        MainActivity.sDataSet = 0;
        MainActivity.sCurrentPeriod = -1;
        MainActivity.sAdsShow = 1;
        MainActivity.sDisclaimerShow = 1;
        Utils.bfValue.clear();
        Utils.bfDate.clear();
        Utils.bfComment.clear();
        Utils.bfKey.clear();
        new Utils().setAppPreferences(RuntimeEnvironment.getApplication(), "disclaimer_show", 0);
        // Android's own clock, which Time.setToNow reads, starts near 1970 under Robolectric.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    static int pref(String key) {
        return new Utils().getAppPreferences(RuntimeEnvironment.getApplication(), key, -1);
    }

    static String daysAgo(int days) {
        return DateFormat.format(Utils.SQL_FORMAT, System.currentTimeMillis() - days * Utils.MSEC_DAY).toString();
    }

    static void store(String date, int value, String comment) {
        ContentValues cv = new ContentValues();
        cv.put("dateOfEvent", date);
        cv.put("value", value);
        cv.put("comments", comment);
        SQLiteDatabase db = new SqlHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert("Measurements", null, cv);
        db.close();
    }

    /** The table's rows as "date;value;comment", in _id order. */
    static List<String> tableRows() {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = new SqlHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery("select dateOfEvent, value, comments from Measurements order by _id", null);
        while (c.moveToNext()) rows.add(c.getString(0) + ";" + c.getInt(1) + ";" + c.getString(2));
        c.close();
        db.close();
        return rows;
    }

    MainActivity start() {
        return start(null);
    }

    /** Starts MainActivity from the intent that the app sent, as Android would. */
    MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    ListView list() {
        return (ListView) activity.findViewById(R.id.lv_medlist);
    }

    /** Picks an options menu item and returns the dialog it opened. */
    Dialog menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks one of the Settings window's radio buttons. */
    void settings(int radioId) {
        menu(R.id.action_settings).findViewById(radioId).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
