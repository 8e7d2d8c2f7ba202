/*
 * Robolectric test that plays synthetic horizontal drags on the list and checks which stored rows
 * survive in the table, the adapter and Utils.bfValue. drag sends a down event, four moves and an
 * up, then idles the main looper so any posted work finishes before the asserts. Each drag acts on
 * the list left by the one before, so the steps must stay in this order.
 */
package ru.syletia.asthmaplot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** A row swiped sideways leaves the table and the list. */
public class SwipeDeleteTest extends AppTestBase {

    /**
     * Returns the event to the pool once it has been dispatched.
     */
    private static void touch(ListView list, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the row at childIndex sideways by dx pixels in four moves taking millis. */
    static void drag(ListView list, int childIndex, float dx, long millis) {
        View row = list.getChildAt(childIndex);
        // Starting at a quarter of the width keeps a 0.7-width drag on screen, ending at 0.95 of
        // the width.
        float x = list.getWidth() / 4f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(list, t, t, MotionEvent.ACTION_DOWN, x, y);
        // Evenly spaced steps: for dx 100 and millis 40, the moves land at x+25 at t+10 up to
        // x+100 at t+40.
        for (int i = 1; i <= 4; i++) touch(list, t, t + millis * i / 4, MotionEvent.ACTION_MOVE, x + dx * i / 4, y);
        touch(list, t, t + millis, MotionEvent.ACTION_UP, x + dx, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipedOrFlungRowIsDeletedShortDragIsNot() {
        String first = daysAgo(3), second = daysAgo(2), third = daysAgo(1);
        store(first, 400, "a");
        store(second, 500, "b");
        store(third, 600, "c");
        start();
        ListView list = list();
        List<String> all = Arrays.asList(first + ";400;a", second + ";500;b", third + ";600;c");

        // A tenth of the width over a full second is neither a swipe nor a fling, so all three
        // rows stay.
        drag(list, 1, list.getWidth() / 10f, 1000);
        assertEquals(all, tableRows());
        assertEquals(3, list.getAdapter().getCount());

        // Child 1 is the 500 row, so only the 400 and 600 values remain.
        drag(list, 1, list.getWidth() * 0.7f, 300);
        assertEquals(Arrays.asList(first + ";400;a", third + ";600;c"), tableRows());
        assertEquals(Arrays.<Number>asList(400, 600), Utils.bfValue);
        assertEquals(2, list.getAdapter().getCount());

        // A short fast drag is a fling
        drag(list, 0, -list.getWidth() / 4f, 40);
        // Child 0 is now the 400 row.
        assertEquals(Arrays.asList(third + ";600;c"), tableRows());
    }
}
