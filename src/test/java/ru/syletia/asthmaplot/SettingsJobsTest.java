package ru.syletia.asthmaplot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Levels, restore points, feedback and closing Settings. */
public class SettingsJobsTest extends AppTestBase {

    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "PeakFlowDiary");
    }

    private static void restorePoint(String name, String text) throws Exception {
        folder().mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder(), name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /** How the pickers list the restore point 1000.csv. */
    private static String pointLabel() {
        return DateFormat.format(Utils.SQL_FORMAT, 1000L).toString();
    }

    /** The text of the latest message dialog. */
    private static String message() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).mText.getText().toString();
    }

    private static void done(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void levelsAreKeptOnlyInOrder() {
        start();
        SettingsWindow settings = (SettingsWindow) menu(R.id.action_settings);
        done(settings.edMaxPFV, "900");
        assertEquals(900, MainActivity.sGoodLevelValue);
        done(settings.edMedPFV, "950");
        assertEquals("550", settings.edMedPFV.getText().toString());
        done(settings.edMedPFV, "600");
        assertEquals(600, MainActivity.sWarningLevelValue);
        done(settings.edLowPFV, "0");
        assertEquals("350", settings.edLowPFV.getText().toString());
        done(settings.edLowPFV, "");
        assertEquals("350", settings.edLowPFV.getText().toString());
        done(settings.edMaxPFV, "599");
        assertEquals(900, MainActivity.sGoodLevelValue);
        assertEquals(350, MainActivity.sCriticalLevelValue);
        done(settings.edMaxPFV, "99999999999");
        assertEquals("900", settings.edMaxPFV.getText().toString());
        // Next is the view's own: focus moves on
        settings.edMaxPFV.requestFocus();
        settings.edMaxPFV.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertFalse(settings.edMaxPFV.hasFocus());
    }

    @Test
    public void saveWritesCsvOrSaysThereIsNothing() throws Exception {
        Environment.getExternalStorageDirectory().mkdirs();
        start();
        settings(R.id.rbSave);
        assertEquals("There are no readings to save.", message());
        assertFalse(folder().exists());

        resetApp();
        String date = daysAgo(1);
        store(date, 420, "calm");
        start();
        settings(R.id.rbSave);
        File[] saved = folder().listFiles();
        assertEquals(1, saved.length);
        long millis = Long.parseLong(saved[0].getName().replace(".csv", ""));
        assertEquals("The restore point " + DateFormat.format(Utils.SQL_FORMAT, millis) + " was created.", message());
        assertEquals(date + ";420;calm\r\n", new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void loadReplacesTheTable() throws Exception {
        start();
        settings(R.id.rbLoad);
        assertEquals("No restore point found.", message());

        store(daysAgo(5), 300, "old");
        restorePoint("1000.csv", "2026-01-01 08:00:00;450;x\r\n2026-01-02 08:00:00;470;y\r\n");
        restorePoint("notes.csv", "not a restore point");
        settings(R.id.rbLoad);
        ShadowDialog.getLatestDialog().findViewById(R.id.btAccept).performClick();
        for (int i = 0; i < 100 && Utils.bfValue.size() != 2; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(Arrays.asList("2026-01-01 08:00:00;450;x", "2026-01-02 08:00:00;470;y"), tableRows());
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("The readings were restored from " + pointLabel(), message());
    }

    @Test
    public void mailSendsTheChosenLog() throws Exception {
        start();
        settings(R.id.rbMail);
        assertEquals("No restore point found.", message());

        restorePoint("1000.csv", "2026-01-01 08:00:00;450;x\r\n");
        restorePoint("1000.CSV.csv", "not a restore point");
        settings(R.id.rbMail);
        SendMailWindow mail = (SendMailWindow) ShadowDialog.getLatestDialog();
        mail.mEmail.setText("doctor@example.org");
        mail.mOkButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"doctor@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Peak flow log for " + pointLabel(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(new File(folder(), "1000.csv")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        controller.pause();
        assertEquals("doctor@example.org", new Utils().getAppPreferences(RuntimeEnvironment.getApplication(), "email", ""));
    }

    @Test
    public void leaveFeedbackOpensStorePageOnce() {
        start();
        settings(R.id.rbLeaveFeedback);
        assertEquals(Uri.parse("market://details?id=ru.syletia.asthmaplot"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(-1L, new Utils().getAppPreferences(RuntimeEnvironment.getApplication(), "feedback_date", 0L));

        // Without a store app the web page opens instead
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=ru.syletia.asthmaplot");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        settings(R.id.rbLeaveFeedback);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void feedbackPromptAfter31Days() {
        new Utils().setAppPreferences(RuntimeEnvironment.getApplication(), "feedback_date", System.currentTimeMillis() - 30 * Utils.MSEC_DAY);
        start();
        assertNull(ShadowDialog.getLatestDialog());

        controller.pause().stop().destroy();
        resetApp();
        new Utils().setAppPreferences(RuntimeEnvironment.getApplication(), "feedback_date", System.currentTimeMillis() - 32 * Utils.MSEC_DAY);
        start();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leave feedback", prompt.mSubTitle.getText().toString());
        prompt.mOkButton.performClick();
        assertEquals(Uri.parse("market://details?id=ru.syletia.asthmaplot"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void exitReloadsListAndUnlocksOrientation() {
        start();
        menu(R.id.action_settings);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        store(daysAgo(1), 480, "");
        ShadowDialog.getLatestDialog().findViewById(R.id.rbExit).performClick();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
