package ru.syletia.asthmaplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/** The app starts in portrait and in landscape; the README's start command runs this. */
public class MainActivityStartTest extends AppTestBase {

    private Menu optionsMenu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void portraitListsReadingsAndKeepsLevels() {
        store(daysAgo(2), 400, "morning");
        store(daysAgo(1), 500, "evening");
        start();
        assertEquals(2, list().getChildCount());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.action_add_point).isVisible());
        assertTrue(menu.findItem(R.id.action_sel_period).isVisible());
        assertTrue(menu.findItem(R.id.action_settings).isVisible());

        MainActivity.sGoodLevelValue = 700;
        controller.pause().stop().destroy();
        MainActivity.sDataSet = 0;
        MainActivity.sGoodLevelValue = 0;
        start();
        assertEquals(700, MainActivity.sGoodLevelValue);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePlotsReadings() {
        store(daysAgo(2), 400, "morning");
        store(daysAgo(1), 500, "evening");
        start();
        XYPlot plot = (XYPlot) activity.findViewById(R.id.SimpleXYPlot);
        XYSeries series = plot.getSeriesSet().iterator().next();
        assertEquals(2, series.size());
        assertEquals(400, series.getY(0).intValue());
        assertEquals(500, series.getY(1).intValue());
        Menu menu = optionsMenu();
        assertFalse(menu.findItem(R.id.action_add_point).isVisible());
        assertTrue(menu.findItem(R.id.action_sel_period).isVisible());
        assertFalse(menu.findItem(R.id.action_settings).isVisible());
    }
}
