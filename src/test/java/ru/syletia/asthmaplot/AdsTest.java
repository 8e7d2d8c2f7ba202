package ru.syletia.asthmaplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The ads banner and its hidden switch. */
public class AdsTest extends AppTestBase {

    private LinearLayout mainLayout() {
        return (LinearLayout) activity.findViewById(R.id.llMainActivity);
    }

    @Test
    public void bannerIsShownWhenAdsAreOn() {
        start();
        assertEquals(2, mainLayout().getChildCount());
        assertTrue(mainLayout().getChildAt(1) instanceof AdView);
        controller.pause().resume().pause().stop().destroy();
    }

    @Test
    public void hiddenCommentFlipsAdsAndRestartLeavesBannerOut() {
        start();
        AddPeakFlowWindow add = (AddPeakFlowWindow) menu(R.id.action_add_point);
        add.mComments.setText("81234567890");
        add.mCancelButton.performClick();
        assertEquals(0, MainActivity.sAdsShow);
        assertEquals(0, pref("feedback_rating"));
        AlertDialog hidden = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Restart", hidden.mOkButton.getText().toString());
        hidden.mOkButton.performClick();

        Intent restart = shadowOf(activity).getNextStartedActivity();
        controller.pause();
        start(restart);
        assertEquals(1, mainLayout().getChildCount());
        assertEquals(0, tableRows().size());
    }
}
