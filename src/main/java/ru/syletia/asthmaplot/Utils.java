/*
 * Keeps app-wide constants: period codes and their spans in milliseconds, level thresholds,
 * preference keys and the text format of stored dates. It loads rows of the Measurements table for
 * a chosen period into four static parallel lists that other classes read, and reloads only when
 * the period changes. It reads and writes typed values in one private SharedPreferences file,
 * switches the UI locale by restarting MainActivity, and runs a rating prompt. The prompt's
 * schedule lives in one stored long: 0 means unset, -1 means never ask again, and any other value
 * is the time of the last prompt.
 */
package ru.syletia.asthmaplot;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The helpers are instance methods that take a Context argument; MODE_PRIVATE used below is
 * inherited from Context through Application.
 */
@SuppressWarnings({"ConstantConditions", "SameParameterValue"})
public class Utils extends Application {

    // Name of the single preferences file that every getAppPreferences and setAppPreferences
    // overload opens.
    public final static String APP_PREFERENCES = "ru.syletia.asthmaplot";

    // 1000*60*60*24 = 86,400,000 fits in int before it is widened; the longer spans multiply a
    // long, so a year of 31,536,000,000 ms does not overflow.
    public final static long MSEC_DAY = 1000 * 60 * 60 * 24;
    public final static long MSEC_WEEK = MSEC_DAY * 7;
    // Spans are fixed day counts (month 31, three months 90, year 365), not calendar months or
    // years.
    public final static long MSEC_MONTH = MSEC_DAY * 31;
    public final static long MSEC_TREE_MONTH = MSEC_DAY * 90;
    public final static long MSEC_YEAR = MSEC_DAY * 365;

    // Period codes that setLocalBuffer switches on; only ALL_PERIOD skips the date filter.
    public final static int ALL_PERIOD = 1;
    public final static int LAST_WEEK = 2;
    public final static int LAST_MONTH = 3;
    public final static int LAST_TREE_MONTH = 4;
    public final static int LAST_YEAR = 5;

    // Thresholds rise from critical through warning to good.
    public final static int CRITICAL_LEVEL_VALUE = 350;
    public final static int WARNING_LEVEL_VALUE = 550;
    public final static int GOOD_LEVEL_VALUE = 800;

    // Equals the number of locale codes declared after it.
    public final static int LOCALE_NUM = 2;
    public final static int LOCALE_RU = 1;
    public final static int LOCALE_EN = 2;

    public final static String PREF_CRITICAL_LEVEL_VALUE = "critical_value";
    public final static String PREF_WARNING_LEVEL_VALUE = "warning_value";
    public final static String PREF_GOOD_LEVEL_VALUE = "good_value";

    public final static String PREF_EMAIL = "email";
    public final static String PREF_ADS_SHOW = "feedback_rating";
    public final static String PREF_DISCLAIMER_SHOW = "disclaimer_show";
    // Holds a long in milliseconds, or -1 once the store page has been opened from
    // googlePlayFeedback.
    public static final String PREF_FEEDBACK_DIALOG_DATE = "feedback_date";

    public final static String PREF_CURRENT_LOCALE = "locale";
    public final static String PREF_CURRENT_PERIOD = "current_period";

    // Fields run from year down to second and are zero-padded, so stored date strings sort as text
    // in time order, which the BETWEEN query in setLocalBuffer needs.
    public final static String SQL_FORMAT = "yyyy-MM-dd kk:mm:ss";

    //Buffer lists
    public static List<Number> bfValue = new ArrayList<>();
    // With bfValue these four lists are parallel: index i of each describes the same row, so they
    // are always cleared and filled together.
    public static List<String> bfDate = new ArrayList<>();
    public static List<String> bfComment = new ArrayList<>();
    public static List<Number> bfKey = new ArrayList<>();

    public final static String TEST_DEVICE_ID = "4A76404B5A60B3EAF6CF776E09C5F67A";
    public final static String TEST_TABLET_DEVICE_ID = "97C9934C086DAF86F7056550EF4A8E64";

    /* Data update for localBuffer from bases.
    */
    public int setLocalBuffer (Context context, int period, int lastPeriod) {
        // Work is done only when the period differs from lastPeriod; with equal values the buffers
        // keep their old rows, even if the table has changed since.
        if (period != lastPeriod) {
            SqlHelper sqlHelper = new SqlHelper(context);
            SQLiteDatabase db = sqlHelper.getWritableDatabase();
            // All four lists are emptied before loading so they stay equal in length.
            bfValue.clear();bfDate.clear();bfComment.clear();bfKey.clear();
            Cursor userCursor;
            if (period == ALL_PERIOD) {
                // The whole table is read with no ORDER BY, so row order is whatever SQLite
                // returns.
                userCursor =  db.query("Measurements", new String[] { "_id","dateOfEvent","value","comments" }, null, null,null, null,null);
            } else {
                // normalize(false) returns the time in milliseconds, so each range ends now and
                // starts now minus the fixed span.
                Time begPeriod = new Time(); Time endPeriod = new Time(); endPeriod.setToNow();
                switch (period) {
                    // For example LAST_WEEK starts 604,800,000 ms, seven days, before now.
                    case LAST_WEEK:      begPeriod.set(endPeriod.normalize(false) - MSEC_WEEK); break;
                    case LAST_MONTH:     begPeriod.set(endPeriod.normalize(false) - MSEC_MONTH); break;
                    case LAST_TREE_MONTH: begPeriod.set(endPeriod.normalize(false) - MSEC_TREE_MONTH); break;
                    case LAST_YEAR:      begPeriod.set(endPeriod.normalize(false) - MSEC_YEAR); break;
                }
                // Both bounds are bound as text in SQL_FORMAT and BETWEEN includes them, so a row
                // stamped exactly at either end is kept.
                String stQuery = "select _id, dateOfEvent, value, comments FROM Measurements WHERE dateOfEvent BETWEEN ? AND ?";
                userCursor = db.rawQuery(stQuery, new String[]{DateFormat.format(SQL_FORMAT, begPeriod.normalize(false)).toString(),
                                                                      DateFormat.format(SQL_FORMAT, endPeriod.normalize(false)).toString()});
            }
            // Each row adds one entry to every list: _id and value as int, date and comment as
            // strings.
            while (userCursor.moveToNext()){
                bfKey.add(userCursor.getInt(userCursor.getColumnIndex("_id")));
                bfValue.add(userCursor.getInt(userCursor.getColumnIndex("value")));
                bfDate.add(userCursor.getString(userCursor.getColumnIndex("dateOfEvent")));
                bfComment.add(userCursor.getString(userCursor.getColumnIndex("comments")));
            }
            // The cursor is closed before the database and the helper that opened it.
            userCursor.close(); db.close(); sqlHelper.close();
        }
        // The period is returned whether or not a reload happened, so the caller can keep it as
        // the next lastPeriod.
        return period;
    }

    /* This method show alert dialog.
    */
    public void showMess (Context context,String header,String title,String message,int color) {
        // Builds the project's AlertDialog from the given texts and color and shows it at once.
        new AlertDialog(context, header, title, message, color).show();
    }

    /* This function change locale and activity started again.
    */
    public void setLocale(Context context, final int lang) {
        final Locale myLocale;
        // Any code other than LOCALE_RU falls back to English (US).
        switch (lang) {
            case LOCALE_RU: {myLocale = new Locale("ru", "RU"); }break;
            case LOCALE_EN: {myLocale = new Locale("en", "US"); }break;
            default:        {myLocale = new Locale("en", "US"); }break;
        }
        // Sets the JVM default locale as well as the resource configuration below, so formatting
        // that uses the default follows the new language too.
        Locale.setDefault(myLocale);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        // Only the resources of the given context are updated; the restart below is what makes
        // screens reload their strings.
        res.updateConfiguration(conf, dm);
        Intent refresh = new Intent(context, MainActivity.class);
        refresh.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        refresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(refresh);
    }

    /*
    * Returns the values of preferences for Integer type data.
    **/
    public int getAppPreferences(Context context, String preferences, int defaultValue) {
        // When the key is absent the default is returned; a key stored with another type makes
        // getInt throw ClassCastException.
        SharedPreferences settings = context.getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        return settings.contains(preferences) ? settings.getInt(preferences, defaultValue) : defaultValue;
    }

    /*
    * Returns the values of preferences for String type data.
    **/
    public String getAppPreferences(Context context, String preferences, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        return settings.contains(preferences) ? settings.getString(preferences, defaultValue) : defaultValue;
    }
    /*
    * Returns the values of preferences for Long type data.
    **/
    public long getAppPreferences(Context context, String preferences, long defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        return settings.contains(preferences) ? settings.getLong(preferences, defaultValue) : defaultValue;
    }

    /*
    * Sets the values of preferences for Integer type data.
    **/
    public void setAppPreferences(Context context, String preferences, int defaultValue)  {
        // In the setters the parameter named defaultValue is the value that gets stored.
        SharedPreferences settings = context.getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(preferences, defaultValue);
        if (editor != null) {
            // commit writes to disk synchronously; apply, available from API 9, updates memory at
            // once and writes to disk in the background.
            if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.GINGERBREAD)
                editor.commit();
            else
                editor.apply();
        }
    }

    /*
    * Sets the values of preferences for String type data.
    **/
    public void setAppPreferences(Context context, String preferences, String defaultValue)  {
        SharedPreferences settings = context.getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(preferences, defaultValue);
        if (editor != null) {
            if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.GINGERBREAD)
                editor.commit();
            else
                editor.apply();
        }
    }
    /*
    * Sets the values of preferences for Long type data.
    **/
    public void setAppPreferences(Context context, String preferences, long defaultValue)  {
        SharedPreferences settings = context.getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(preferences, defaultValue);
        if (editor != null) {
            if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.GINGERBREAD)
                editor.commit();
            else
                editor.apply();
        }
    }

    /*
    * Starting dialog of google play app rating.
    * */
    public void googlePlayFeedback (Context context){
        // The store app is tried first through the market scheme; when no activity handles it, the
        // web page of the same package is opened instead.
        final String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        // Writing -1 turns the prompt off for good, because feedbackDialog does nothing when it
        // reads -1. If the web fallback also finds no activity, the exception escapes before this
        // line and nothing is stored.
        setAppPreferences(context, PREF_FEEDBACK_DIALOG_DATE, -1L);
    }
    /*
    *   Settings feedback in google play confirm dialog.
    */
    public void feedbackDialog (final Context context){
        Time time = new Time();
        time.setToNow();
        // An absent key reads as 0.
        long lastFeedBackDialogDate = getAppPreferences(context, PREF_FEEDBACK_DIALOG_DATE, 0L);//date of last confirm dialog
        if (lastFeedBackDialogDate != -1L) {
            // On the first call the current time is stored as the start, so the first prompt comes
            // only after a full MSEC_MONTH.
            if (lastFeedBackDialogDate == 0L) {
                lastFeedBackDialogDate = time.normalize(false); //change date only if last date == 0;
                setAppPreferences(context, PREF_FEEDBACK_DIALOG_DATE, lastFeedBackDialogDate);
            }
            // Example: stored time t and now t + 2,678,400,000 ms (31 days) gives a difference
            // equal to MSEC_MONTH, so the prompt shows. The stamp is reset first, so declining
            // waits another 31 days.
            if (time.normalize(false) - lastFeedBackDialogDate >= MSEC_MONTH) { //show message every 31 days
                lastFeedBackDialogDate = time.normalize(false);
                setAppPreferences(context, PREF_FEEDBACK_DIALOG_DATE, lastFeedBackDialogDate);
                // An anonymous subclass changes the button texts and what the buttons do.
                new AlertDialog(context, context.getString(R.string.information),
                        context.getString(R.string.leave_feedback),
                        context.getString(R.string.feedback_message),
                        Color.GREEN) {
                    @Override
                    public void onClick(View v) {
                        // The orientation call below casts context, so it must be an Activity;
                        // afterwards the system chooses orientation again.
                        if (v == mOkButton) {
                            // OK opens the store page, which also turns the prompt off; cancel
                            // only closes the dialog.
                            googlePlayFeedback(context);
                            dismiss();
                        } else {
                            dismiss();
                        }
                        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }

                    @Override
                    public void show() {
                        // Button texts are replaced before super.show() displays the dialog.
                        mOkButton.setText(context.getString(R.string.sure_i_rate));
                        mCancelButton.setText(context.getString(R.string.no_thanks));
                        super.show();
                    }
                }.show();
            }
        }
    }

}
