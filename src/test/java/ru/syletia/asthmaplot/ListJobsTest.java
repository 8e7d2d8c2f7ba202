package ru.syletia.asthmaplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Disclaimer, list rows, add, edit, period and DBInflater. */
public class ListJobsTest extends AppTestBase {

    @Test
    public void disclaimerAcceptIsStoredDeclineFinishes() {
        new Utils().setAppPreferences(RuntimeEnvironment.getApplication(), "disclaimer_show", 1);
        start();
        AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Disclaimer", disclaimer.mTitle.getText().toString());
        disclaimer.mOkButton.performClick();
        assertEquals(0, pref("disclaimer_show"));
        assertFalse(disclaimer.isShowing());

        resetApp();
        new Utils().setAppPreferences(RuntimeEnvironment.getApplication(), "disclaimer_show", 1);
        start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).mCancelButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowsShowValueDateCommentAndLevelColour() {
        int[] values = {350, 351, 550, 551};
        int[] colours = {R.drawable.horizontal_progress_bar_red, R.drawable.horizontal_progress_bar_yellow,
                R.drawable.horizontal_progress_bar_yellow, R.drawable.horizontal_progress_bar_green};
        for (int value : values) store(daysAgo(1), value, "after\nrun");
        start();
        for (int i = 0; i < values.length; i++) {
            View row = list().getAdapter().getView(i, null, list());
            assertEquals("Peak flow: " + values[i], ((TextView) row.findViewById(R.id.lv_medlist_item_text)).getText().toString());
            assertEquals(Utils.bfDate.get(i), ((TextView) row.findViewById(R.id.lv_medlist_item_duration)).getText().toString());
            assertEquals("after run", ((TextView) row.findViewById(R.id.lv_medlist_item_comment)).getText().toString());
            ProgressBar bar = (ProgressBar) row.findViewById(R.id.lv_medlist_item_progressBar);
            assertEquals(values[i] / 8, bar.getProgress());
            assertEquals(colours[i], shadowOf(bar.getProgressDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void addStoresReadingEmptyValueStoresNothing() {
        start();
        AddPeakFlowWindow add = (AddPeakFlowWindow) menu(R.id.action_add_point);
        String title = add.mTitle.getText().toString();
        assertTrue(title.startsWith(DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString()));
        add.mValue.setText("420");
        add.mOkButton.performClick();
        assertEquals(Arrays.asList(title + ";420;no comments"), tableRows());
        assertEquals(1, list().getAdapter().getCount());

        add = (AddPeakFlowWindow) menu(R.id.action_add_point);
        add.mComments.setText("forgot the value");
        add.mOkButton.performClick();
        assertEquals(1, tableRows().size());
        assertEquals(1, Utils.bfValue.size());

        // More digits than an int holds are cut off as they are typed
        add = (AddPeakFlowWindow) menu(R.id.action_add_point);
        add.mValue.setText("12345678901");
        add.mOkButton.performClick();
        assertEquals(123456789, Utils.bfValue.get(1));
    }

    @Test
    public void longPressEditsTheRow() {
        String first = daysAgo(2), second = daysAgo(1);
        store(first, 400, "a");
        store(second, 500, "b");
        start();
        View row = list().getChildAt(1);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row.getTop() + row.getHeight() / 2f, 0);
        list().dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));

        AddPeakFlowWindow edit = (AddPeakFlowWindow) ShadowDialog.getLatestDialog();
        assertEquals(second, edit.mTitle.getText().toString());
        assertEquals("500", edit.mValue.getText().toString());
        assertEquals("b", edit.mComments.getText().toString());
        edit.mValue.setText("510");
        edit.mOkButton.performClick();
        assertEquals(Arrays.asList(first + ";400;a", second + ";510;b"), tableRows());
        assertEquals(510, Utils.bfValue.get(1));
    }

    @Test
    public void periodLeavesOutOlderReadings() {
        store(daysAgo(10), 400, "old");
        store(daysAgo(3), 500, "recent");
        start();
        assertEquals(2, list().getAdapter().getCount());
        RadioGroup periods = (RadioGroup) menu(R.id.action_sel_period).findViewById(R.id.PeriodDialogRadioGroup);
        assertEquals(R.id.PeriodDialogRadioButtonAll, periods.getCheckedRadioButtonId());
        periods.check(R.id.PeriodDialogRadioButtonLastWeek);
        assertEquals(Utils.LAST_WEEK, MainActivity.sCurrentPeriod);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(Arrays.<Number>asList(500), Utils.bfValue);
        controller.pause();
        assertEquals(Utils.LAST_WEEK, pref("current_period"));
    }

    @Test
    public void inflaterStoresOneRandomReadingADay() {
        new DBInflater(RuntimeEnvironment.getApplication()).inflate("2026-01-10 12:00:00", "2026-01-13 12:00:00");
        List<String> rows = tableRows();
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("2026-01-10 12:00:00;"));
        for (String row : rows) {
            int value = Integer.parseInt(row.split(";")[1]);
            assertTrue(value >= 300 && value <= 749);
        }
    }
}
