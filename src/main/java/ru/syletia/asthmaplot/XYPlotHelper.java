/*
 * Draws a list of measured values on an androidplot XYPlot, using each value's list index as x,
 * under red and yellow dashed lines for the critical and warning levels. The y axis is fixed from
 * 0 to the good level, and x labels come from the parallel date strings. The helper registers
 * itself as the plot's touch listener. A one-finger drag scrolls, a two-finger pinch zooms, and a
 * short tap labels the nearest point. The visible x window lives in minXY and maxXY, shared by
 * scroll, zoom and the clamp. Redraw() must run with data first, because it creates the series and
 * window that the other methods use.
 */
package ru.syletia.asthmaplot;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.LineRegion;
import com.androidplot.Plot;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.XPositionMetric;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.androidplot.xy.YValueMarker;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The helper is itself the touch listener that Redraw() attaches to the plot when data exists.
 */
@SuppressWarnings("ConstantConditions")
public class XYPlotHelper implements View.OnTouchListener {
    /**
     * mDate and mValue are parallel: index i gives the value plotted at x = i and the date string
     * shown under it.
     */
    List<String> mDate;
    List<Number> mValue;

    public final static String DATE_FORMAT = "dd/MM/yy";
    public final static int MARKER_FONT_SIZE = 15;
    /**
     * These two limits drive the loops in Redraw(float, float): at most 21 grid steps across the
     * window, and at most 7 labelled ticks.
     */
    public final static int MAX_NUM_POINTS = 21;
    public final static int MAX_NUM_LABELS = 7;
    public final static int LINE_THICKNESS_DP = 2;
    public final static int POINT_SIZE_DP = 6;
    public final static int MARKER_LINE_THICKNESS_DP = 3;
    XYPlot mXYPlot;
    XYSeries mSeries;

    /**
     * Only the x parts form the visible domain window; the y parts are set once from the plot's
     * calculated bounds.
     */
    private PointF minXY;
    private PointF maxXY;
    static final int NONE = 0;
    static final int ONE_FINGER_DRAG = 1;
    static final int TWO_FINGERS_DRAG = 2;
    /**
     * ACTION_DOWN sets ONE_FINGER_DRAG, a second finger more than 0.1 px away sets
     * TWO_FINGERS_DRAG, and lifting a finger resets to NONE.
     */
    int mode = NONE;
    PointF firstFinger;
    float distanceBetweenFingers;

    /**
     * Both are computed in Redraw(float, float) and read by its point labeler to decide which
     * points get a value label.
     */
    int TicksPerDomainLabel = 1;
    int domainStepVal = 1;

    long startTime;
    static final int MAX_DOWN_DURATION = 500;
    /**
     * isDown only keeps startTime from being reset by a repeated down; on release only the time
     * elapsed since startTime is tested.
     */
    boolean isDown = false;

    /**
     * The lists are stored as given, not copied, so later changes to them show on the next redraw.
     */
    public XYPlotHelper(XYPlot mXYPlot, List<String> mDate, List<Number> mValue) {
        this.mXYPlot = mXYPlot;
        this.mDate = mDate;
        this.mValue = mValue;
    }

    /*
    * Invoked by any changes.
    * */
    public void Redraw () {
        // Whether data exists is judged from Utils.bfValue, while the plotted values come from
        // mValue.
        boolean isDataSet = true;
        mXYPlot.clear();
        if (Utils.bfValue.size() == 0)
            isDataSet = false;

        // Y_VALS_ONLY makes each x the list index, so n values span x = 0 to n-1.
        if (isDataSet)
            mSeries = new SimpleXYSeries(mValue, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,"");
        //Horizontal LimitLine (critical level)
        XPositionMetric xpm = new XPositionMetric(PixelUtils.dpToPix(5), XLayoutStyle.ABSOLUTE_FROM_LEFT);
        // Dash pattern: 3 dp drawn, then 3 dp gap.
        DashPathEffect dpe = new DashPathEffect(new float[]{PixelUtils.dpToPix(3), PixelUtils.dpToPix(3)}, 0);
        // The marker text is a single space, so the line carries no visible label.
        YValueMarker yMarker = new YValueMarker(MainActivity.sCriticalLevelValue, " ", xpm, Color.RED, Color.RED);
        yMarker.getTextPaint().setTextSize(PixelUtils.dpToPix(MARKER_FONT_SIZE));
        yMarker.getLinePaint().setPathEffect(dpe);
        yMarker.getLinePaint().setStrokeWidth(PixelUtils.dpToPix(MARKER_LINE_THICKNESS_DP));
        //Horizontal LimitLine (warning level)
        YValueMarker yMarkerWarning = new YValueMarker(MainActivity.sWarningLevelValue, " ", xpm, Color.YELLOW, Color.YELLOW);
        yMarkerWarning.getTextPaint().setTextSize(PixelUtils.dpToPix(MARKER_FONT_SIZE));
        yMarkerWarning.getLinePaint().setPathEffect(dpe);
        yMarkerWarning.getLinePaint().setStrokeWidth(PixelUtils.dpToPix(MARKER_LINE_THICKNESS_DP));

        // Both level lines are added even when there is no data, so an empty plot still shows
        // them.
        mXYPlot.addMarker(yMarker); mXYPlot.addMarker(yMarkerWarning);
        //Fill
        Paint linePaint = new Paint();
        linePaint.setAlpha(200);
        // Gradient coordinates are canvas pixels, so the fill shades from dark to white over
        // sGoodLevelValue pixels and mirrors beyond that.
        linePaint.setShader(new LinearGradient(0, 0, 0, MainActivity.sGoodLevelValue, Color.rgb(42, 54, 66),
                Color.WHITE, Shader.TileMode.MIRROR));
        LineAndPointFormatter formatter  = new LineAndPointFormatter(Color.rgb(25, 114, 180),Color.WHITE,Color.rgb(42, 54, 66),null);
        formatter.setFillPaint(linePaint);
        // The plot and graph backgrounds are made transparent, and the grid area behind the data
        // is black.
        mXYPlot.getBackgroundPaint().setAlpha(0);
        mXYPlot.getGraphWidget().getBackgroundPaint().setAlpha(0);
        mXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
        //Line param.
        formatter.getLinePaint().setStrokeWidth(PixelUtils.dpToPix(LINE_THICKNESS_DP));
        formatter.getVertexPaint().setStrokeWidth(PixelUtils.dpToPix(POINT_SIZE_DP));
        mXYPlot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        mXYPlot.getBorderPaint().setStrokeWidth(1);
        mXYPlot.getBorderPaint().setAntiAlias(false);
        //Range
        mXYPlot.setRangeBoundaries(0, MainActivity.sGoodLevelValue, BoundaryMode.FIXED);
        mXYPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 100);
        mXYPlot.getGraphWidget().setRangeValueFormat(new DecimalFormat("0"));
        //Domain
        mXYPlot.getGraphWidget().setDomainValueFormat(new Format() {
            @Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                StringBuffer sb;
                // The x value is rounded to an index; values more than 0.1 from a whole number, or
                // past the end of mDate, get a blank label. For example 3.05 labels index 3, while
                // 3.5 stays blank.
                float numf = ((Number) object).floatValue();
                int i = Math.round(((Number) object).floatValue());
                if (mDate.isEmpty() || mDate.size() <= i || Math.abs(numf - i) > 0.1)
                    sb = new StringBuffer("");
                else try {
                    // The stored SQL-format text is reformatted as dd/MM/yy; text that fails to
                    // parse yields a blank label.
                    sb = new StringBuffer(new SimpleDateFormat(DATE_FORMAT).format(new SimpleDateFormat(Utils.SQL_FORMAT).parse(mDate.get(i))));
                } catch (ParseException exc) {
                    sb = new StringBuffer("");
                }
                return sb;
            }
            @Override
            public Object parseObject(String string, ParsePosition position) { return null; }
        });
        //Touch
        if (isDataSet)
            mXYPlot.setOnTouchListener(this);
        else
            mXYPlot.setOnTouchListener(null);
        //Setting Other
        mXYPlot.setMarkupEnabled(false);
        // The series is added only with data; without it the touch listener is detached too, so
        // onTouch never runs against a missing series.
        if (isDataSet)
            mXYPlot.addSeries(mSeries,formatter);
        //Initial max and min points and post redraw
        if (isDataSet) {
            // The first window runs from the first x to the last, for example 0 to 9 for ten
            // values.
            minXY = new PointF(mSeries.getX(0).floatValue(), mXYPlot.getCalculatedMinY().floatValue());
            maxXY = new PointF(mSeries.getX(mSeries.size() - 1).floatValue(), mXYPlot.getCalculatedMaxY().floatValue());
            Redraw(minXY.x, maxXY.x);
        } else {
            mXYPlot.redraw();
        }
    }

    /*
    * Invoked by any changes. Partial scalable on visible region only.
    * */
    public void Redraw (float minX, float maxX) {
        mXYPlot.setDomainBoundaries(Math.round(minX),Math.round(maxX),BoundaryMode.FIXED);
        // Number of whole x positions in the window; for example a window from 0 to 49 gives 50.
        int absPoints = Math.round(maxX-minX) + 1;
        //Label loop
        int i = 1;
        domainStepVal = 1;
        // The step rises until the integer quotient is at most 21. Tracing 50: 50/1 and 50/2 = 25
        // both exceed 21, and 50/3 = 16 does not, so domainStepVal ends at 3.
        while (Math.round(absPoints/domainStepVal) > MAX_NUM_POINTS) {
            domainStepVal = i;
            i++;
        }
        // Now the number of grid steps, 16 in the example.
        absPoints = Math.round(absPoints/domainStepVal);
        //Format Loop
        if (absPoints <= MAX_NUM_LABELS) {
            TicksPerDomainLabel = 1;
        } else {
            // From 3 down to 2, the first i with 7(i-1) < absPoints <= 7i wins, and setting i to 0
            // ends the loop. For 16 that is 3, since 14 < 16 <= 21. Counts from 8 to 14 give 2.
            for (i = Math.round(MAX_NUM_POINTS/MAX_NUM_LABELS); i > 1; i--) {
                if (absPoints > (i-1)*MAX_NUM_LABELS && absPoints <= i*MAX_NUM_LABELS) {
                    TicksPerDomainLabel = i;
                    i = 0;
                }
            }
        }
        //Partial scalable on visible region only
        mXYPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL,domainStepVal);
        mXYPlot.getGraphWidget().setTicksPerDomainLabel(TicksPerDomainLabel);
        //Point labels
        LineAndPointFormatter formatter = (LineAndPointFormatter) mXYPlot.getFormatter(mSeries, LineAndPointRenderer.class);
        formatter.setPointLabelFormatter(new PointLabelFormatter(Color.GREEN,0,-5));
        // Only every (domainStepVal * TicksPerDomainLabel)-th index is labelled; with 3 and 3 that
        // is indices 0, 9, 18 and so on.
        formatter.setPointLabeler(new PointLabeler() {@Override public String getLabel(XYSeries series, int index) {return index % (domainStepVal * TicksPerDomainLabel) == 0 ? String.valueOf(mValue.get(index)) : "";}});
        mXYPlot.redraw();
    }

    //Touch motion listener.
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Masking removes the pointer index bits, so the second finger's down and up are seen as
        // pointer events.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // The tap timer starts on the first down only.
                if (!isDown) {isDown = true; startTime = System.currentTimeMillis(); }
                firstFinger = new PointF(event.getX(), event.getY());
                mode = ONE_FINGER_DRAG;
            } break;

            case MotionEvent.ACTION_UP: { //after down (long tap?) this message is recieved (set down false)
                isDown = false;
                if ((System.currentTimeMillis() - startTime < MAX_DOWN_DURATION)) { //duration < 500
                    if (mXYPlot.getGraphWidget().getGridRect().contains(firstFinger.x, firstFinger.y)) { //touch inside grid
                        // The tap's pixel position is converted into data coordinates.
                        float xVal = mXYPlot.getXVal(firstFinger).floatValue();
                        float yVal = mXYPlot.getYVal(firstFinger).floatValue();
                        float xyMinVal = -1; float xMinVal = xVal;
                        // Candidates are indices from xVal-1 to xVal+1, capped at the series end;
                        // for xVal 4.3 that is 3, 4 and 5.
                        int xMax = (int) Math.min(xVal + 2,mSeries.size());
                        for (int i = (int) Math.max(0,xVal - 1);i < xMax; i++) {
                            float cx = mSeries.getX(i).floatValue();
                            float cy = mSeries.getY(i).floatValue();
                            // Squared distance from the tap to the point, from LineRegion.measure
                            // on each axis in data units, so x and y are weighed on different
                            // scales.
                            float cxy = (float) Math.pow(LineRegion.measure(xVal,cx).doubleValue(),2) + (float) Math.pow(LineRegion.measure(yVal,cy).doubleValue(),2);
                            // -1 marks that no candidate is stored yet; with no candidates xMinVal
                            // stays at the tap's x.
                            if (xyMinVal == -1) {
                                xyMinVal = cxy;
                                xMinVal = cx;
                            } else if (xyMinVal > cxy) {
                                xyMinVal = cxy;
                                xMinVal = cx;
                            }
                        }
                        // Only the chosen index is labelled; this labeler replaces the stepped one
                        // until the next Redraw(float, float).
                        final Number xMinSeries = xMinVal;
                        LineAndPointFormatter formatter = (LineAndPointFormatter) mXYPlot.getFormatter(mSeries, LineAndPointRenderer.class);
                        formatter.setPointLabelFormatter(new PointLabelFormatter(Color.GREEN, 0, -5));
                        formatter.setPointLabeler(new PointLabeler() {
                            @Override
                            public String getLabel(XYSeries series, int index) {
                                return index == xMinSeries.intValue() ? String.valueOf(mValue.get(index)) : "";
                            }
                        });
                        mXYPlot.redraw();
                    }
                }
            }
            // ACTION_UP has no break and reaches this case too, so lifting the last finger also
            // resets mode.
            case MotionEvent.ACTION_POINTER_UP: {
                mode = NONE;
            } break;
            case MotionEvent.ACTION_MOVE: {
                // Any move clears isDown, so the next down restarts the tap timer.
                isDown = false;
                if (mode == ONE_FINGER_DRAG) {
                    PointF oldFirstFinger = firstFinger;
                    firstFinger = new PointF(event.getX(), event.getY());
                    // Pan is old x minus new x, so dragging right gives a negative pan and moves
                    // the window toward lower x.
                    scroll(oldFirstFinger.x - firstFinger.x); //Scroll;
                    Redraw(minXY.x, maxXY.x);

                } else if (mode == TWO_FINGERS_DRAG) {
                    float oldDistance = distanceBetweenFingers;
                    distanceBetweenFingers = spacing(event);
                    // Spreading the fingers makes the new distance larger, so the scale is below 1
                    // and the window narrows (zooms in).
                    zoom(oldDistance / distanceBetweenFingers); //Zoom;
                    Redraw(minXY.x, maxXY.x);
                }
            } break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Spacing is stored on the second finger's down and becomes the base for the first
                // zoom step.
                distanceBetweenFingers = spacing(event);
                // If the distance between the two fingers more than 0.1px
                if (distanceBetweenFingers > 0.1f) { mode = TWO_FINGERS_DRAG;}
            } break;
        }
        return true; // indicate event was handled
    }

    /**
     * The window scales about its midpoint; for example 0 to 20 with scale 0.5 becomes 5 to 15.
     */
    private void zoom(float scale){
        float domainSpan = maxXY.x - minXY.x;
        float domainMidPoint = maxXY.x - domainSpan / 2.0f;
        float offset = domainSpan * scale / 2.0f;
        minXY.x = domainMidPoint - offset;
        maxXY.x = domainMidPoint + offset;
        // The left edge may not pass the last point's x.
        minXY.x = Math.min(minXY.x,mSeries.getX(mSeries.size()-1).floatValue()); //max = right == last series point X
        // A series of y values alone answers getX(1) with 1, even when it holds a single point.
        maxXY.x = Math.max(maxXY.x,mSeries.getX(1).floatValue()); //min = left = 1
        // The new width is kept when the window is shifted back.
        clampToDomainBounds(maxXY.x - minXY.x);
    }
    /**
     * Pixels are converted to data units; for example a span of 20 on a 400 px plot gives 0.05 per
     * pixel, so a pan of 40 px shifts the window by 2.
     */
    private void scroll(float pan) {
        float domainSpan = maxXY.x - minXY.x;
        float step = domainSpan / mXYPlot.getWidth();
        float offset = pan * step;
        minXY.x = minXY.x + offset;
        maxXY.x = maxXY.x + offset;
        clampToDomainBounds(domainSpan);
    }

    /**
     * Shifts the window back between the first and last x while keeping the given width, at most
     * the whole series; only one side is enforced per call.
     */
    private void clampToDomainBounds(float domainSpan) {
        float leftBoundary  = mSeries.getX(0).floatValue();
        float rightBoundary = mSeries.getX(mSeries.size()-1).floatValue();
        // The width is capped at the full series span; for x from 0 to 9, a requested span of 15
        // becomes 9. A window starting at -2 then becomes 0 to 9.
        domainSpan = Math.min(domainSpan, rightBoundary - leftBoundary);
        // enforce left side boundary:
        if (minXY.x < leftBoundary) {
            minXY.x = leftBoundary;
            maxXY.x = leftBoundary + domainSpan;
        // enforce right side boundary:
        } else if (maxXY.x > mSeries.getX(mSeries.size()-1).floatValue() ) {
            // The window is pinned to the last x and keeps its width, taken back from there.
            maxXY.x = rightBoundary;
            minXY.x = rightBoundary - domainSpan;
        }
    }
    // Determine the space between the first two fingers
    @SuppressLint("FloatMath")
    private float spacing(MotionEvent event) {
        // Reads pointers 0 and 1, so at least two fingers must be down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }
}
