package ru.syletia.asthmaplot;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.widget.RadioGroup;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.YValueMarker;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.List;

/** The landscape plot, its markers, pan, zoom and tap, and its reload for a period. */
@Config(qualifiers = "land")
public class PlotTest extends AppTestBase {
    XYPlot plot;
    XYSeries series;

    private void startWithReadings(int count) {
        for (int i = 0; i < count; i++) store(daysAgo(count - i), 300 + 10 * i, "");
        start();
        plot = (XYPlot) activity.findViewById(R.id.SimpleXYPlot);
        series = plot.getSeriesSet().iterator().next();
        // Drawn as the system would, which places the grid
        plot.draw(new Canvas(Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Sends one event; xy holds each finger's x and y. */
    private void touch(int action, float... xy) {
        int fingers = xy.length / 2;
        PointerProperties[] properties = new PointerProperties[fingers];
        PointerCoords[] coords = new PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        plot.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The visible index window that the plot was last given. */
    private String window() throws Exception {
        Field min = XYPlot.class.getDeclaredField("userMinX"), max = XYPlot.class.getDeclaredField("userMaxX");
        min.setAccessible(true);
        max.setAccessible(true);
        return min.get(plot) + ".." + max.get(plot);
    }

    @Test
    public void plotsValuesByIndexWithDatesAndLevelMarkers() throws Exception {
        startWithReadings(3);
        assertEquals(3, series.size());
        assertEquals(320, series.getY(2).intValue());
        String firstDate = new SimpleDateFormat("dd/MM/yy").format(new SimpleDateFormat(Utils.SQL_FORMAT).parse(Utils.bfDate.get(0)));
        assertEquals(firstDate, plot.getGraphWidget().getDomainValueFormat().format(0));
        assertEquals("", plot.getGraphWidget().getDomainValueFormat().format(0.5));
        Method getMarkers = XYPlot.class.getDeclaredMethod("getYValueMarkers");
        getMarkers.setAccessible(true);
        List<?> markers = (List<?>) getMarkers.invoke(plot);
        YValueMarker critical = (YValueMarker) markers.get(0), warning = (YValueMarker) markers.get(1);
        assertEquals(350, critical.getValue().intValue());
        assertEquals(Color.RED, critical.getLinePaint().getColor());
        assertEquals(550, warning.getValue().intValue());
        assertEquals(Color.YELLOW, warning.getLinePaint().getColor());
    }

    /** Two fingers, each from apart to spread pixels off the middle, then lifted. */
    private void pinch(float apart, float spread) {
        float y = plot.getHeight() / 2f, mid = plot.getWidth() / 2f;
        touch(MotionEvent.ACTION_DOWN, mid - apart, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), mid - apart, y, mid + apart, y);
        touch(MotionEvent.ACTION_MOVE, mid - spread, y, mid + spread, y);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), mid - spread, y, mid + spread, y);
        touch(MotionEvent.ACTION_UP, mid - spread, y);
    }

    @Test
    public void pinchZoomsAndDragPansInsideTheSeries() throws Exception {
        startWithReadings(30);
        assertEquals("0..29", window());
        float y = plot.getHeight() / 2f, mid = plot.getWidth() / 2f;
        pinch(20, 40);
        assertEquals("7..22", window());

        touch(MotionEvent.ACTION_DOWN, mid, y);
        touch(MotionEvent.ACTION_MOVE, mid - plot.getWidth(), y);
        touch(MotionEvent.ACTION_UP, mid - plot.getWidth(), y);
        assertEquals("15..29", window());
        touch(MotionEvent.ACTION_DOWN, 0, y);
        touch(MotionEvent.ACTION_MOVE, 2 * plot.getWidth(), y);
        touch(MotionEvent.ACTION_UP, 2 * plot.getWidth(), y);
        assertEquals("0..15", window());
        // Zooming out at the left end widens the window up to the whole series
        pinch(40, 20);
        assertEquals("0..29", window());
    }

    @Test
    public void tapLabelsTheNearestPoint() {
        startWithReadings(5);
        RectF grid = plot.getGraphWidget().getGridRect();
        // Just right of reading 2, whose value is 320
        PointF p = new PointF(grid.left + grid.width() * 2.3f / 4, grid.bottom - grid.height() * 320 / 800);
        touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(MotionEvent.ACTION_UP, p.x, p.y);
        LineAndPointFormatter formatter = (LineAndPointFormatter) plot.getFormatter(series, LineAndPointRenderer.class);
        for (int i = 0; i < 5; i++) assertEquals(i == 2 ? "320" : "", formatter.getPointLabeler().getLabel(series, i));
    }

    @Test
    public void periodReloadsThePlot() {
        store(daysAgo(40), 400, "");
        store(daysAgo(20), 500, "");
        start();
        plot = (XYPlot) activity.findViewById(R.id.SimpleXYPlot);
        ((RadioGroup) menu(R.id.action_sel_period).findViewById(R.id.PeriodDialogRadioGroup)).check(R.id.PeriodDialogRadioButtonLastMonth);
        series = plot.getSeriesSet().iterator().next();
        assertEquals(1, series.size());
        assertEquals(500, series.getY(0).intValue());
    }
}
