package ru.syletia.asthmaplot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

/** Settings → Language restarts the activity in Russian, and again in English. */
public class LanguageTest extends AppTestBase {

    private String switchLanguage() {
        settings(R.id.rbLanguage);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        controller.pause();
        start(restart);
        return ((TextView) list().getChildAt(0).findViewById(R.id.lv_medlist_item_text)).getText().toString();
    }

    @Test
    public void languageSwitchesToRussianAndBack() {
        store(daysAgo(1), 400, "x");
        start();
        assertEquals("Пиковый поток: 400", switchLanguage());
        assertEquals("Peak flow: 400", switchLanguage());
    }
}
