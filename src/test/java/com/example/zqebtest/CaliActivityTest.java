package com.example.zqebtest;

import static com.example.zqebtest.ScaleStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaliActivityTest extends ScaleAppTestBase {
    private ActivityController<CaliActivity> caliController;
    private CaliActivity cali;

    @After
    public void leaveCali() {
        // Only when the test left the screen open; the back-key test tears it down itself and
        // clears the controller.
        if (caliController != null) caliController.pause().stop().destroy();
    }

    private void openCali() throws Exception {
        start("SMART", "--type", "SMART", "--load", "5");
        caliController = openFromMenu(R.id.action_cali, CaliActivity.class);
        cali = caliController.get();
    }

    private boolean reads(String range, String weight, String net) {
        // tvRead separates range, weight and net with tabs.
        return text(cali, R.id.tvRead).equals(String.format("量程:%s\t砝码:%s\t净重:%s", range, weight, net));
    }

    private void setRange(int rangeIndex, int weightIndex) {
        ((Spinner) cali.findViewById(R.id.SpinMaxRange)).setSelection(rangeIndex);
        ((Spinner) cali.findViewById(R.id.SpinWeights)).setSelection(weightIndex);
        // Indices (1, 1) give range 15 and weight 10, and (3, 1) give range 60 and weight 10, as
        // the received commands show.
        click(cali, R.id.butSetRange);
    }

    private void adj(String password) {
        click(cali, R.id.butADJ);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setRangeShowsLiveReadingsAndZeroClearsThem() throws Exception {
        openCali();
        setRange(1, 1);
        assertTrue(await(() -> scale.received().contains("range 15,10") && reads("15", "10", "5.000")));
        click(cali, R.id.butClear);
        assertTrue(await(() -> scale.received().contains("zero") && reads("15", "10", "0.000")));
    }

    @Test
    public void setRangeRejectsAWeightAboveTheRangeOrBelowFifteenPercent() throws Exception {
        openCali();
        setRange(0, 3);
        assertEquals("砝码重量不能大于最大称量", ShadowToast.getTextOfLatestToast());
        setRange(3, 0);
        // Range 60 needs a weight of at least 9, which weight index 0 is below.
        assertEquals("砝码重量应至少为最大称量的15%", ShadowToast.getTextOfLatestToast());
        setRange(3, 1);
        assertTrue(await(() -> scale.received().contains("range 60,10")));
        // Only the accepted selection sends a range command; both rejected ones send nothing.
        assertEquals(1, scale.received().stream().filter(line -> line.startsWith("range")).count());
    }

    @Test
    public void adjIsSentOnlyWithTheRightPassword() throws Exception {
        openCali();
        setRange(1, 1);
        adj("123456");
        // A wrong password only shows a toast and sends nothing.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        adj("135246");
        // After adj, the net reading shows the 10 weight.
        assertTrue(await(() -> scale.received().contains("adj") && reads("15", "10", "10.000")));
        assertEquals(1, scale.received().stream().filter("adj"::equals).count());
    }

    @Test
    public void leavingByTheSystemBackKeyStopsThePolling() throws Exception {
        openCali();
        // The back key, then full teardown; the main screen resumes and must see the calibration
        // screen's polling threads end.
        cali.onBackPressed();
        caliController.pause().stop().destroy();
        caliController = null;
        controller.resume();
        assertTrue(await(ScaleAppTestBase::readThreadsEnded));
        click(R.id.ButAutoRead);
        // The main screen can still read the scale after the calibration screen is gone.
        assertTrue(await(() -> text(R.id.tvNetWeight).equals("5.000")));
    }
}
