/*
 * Drives the main screen against a running scale script and checks what the screen shows, sends
 * and enables for the SMART, TCS and ACS scale types. Each test calls start, which launches the
 * script with the given arguments and stores its port and type in preferences, then builds the
 * screen. Assertions then run the main looper through await until the screen or the lines the
 * scale received settle. The first argument to start is the type the app is set to, and --type is
 * the one the script speaks, so the two can differ on purpose. MainActivity.m_bOpenSuccess is
 * static, so each check reads the value left by the latest screen built.
 */
package com.example.zqebtest;

import static com.example.zqebtest.ScaleStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ScaleAppTestBase {

    @Test
    public void startConnectsAndSendsBackRate() throws Exception {
        start("SMART", "--type", "SMART", "--load", "1.234");
        assertTrue(main.getTitle().toString().matches("ZQEBTest V1\\.0\\s+SDK Version:1\\.0"));
        assertTrue(MainActivity.m_bOpenSuccess);
        assertEquals("净重", text(R.id.tvTextNetWeight));
        assertEquals("单价", text(R.id.tvTextPrice));
        assertFalse(main.findViewById(R.id.ButSetCorp).isEnabled());
        // The screen sends backrate 0 on its own once the port is open; await gives the scale's
        // reader thread time to collect the line.
        assertTrue(await(() -> scale.received().contains("backrate 0")));
    }

    @Test
    public void unopenedPortShowsFailureAndDisablesButtons() throws Exception {
        start("SMART", "--type", "SMART");
        // The first start only creates the scale and stores its port; the port is then replaced
        // with a name no device has, and restart builds a new screen that reads it.
        ScaleStandIn.preferences().edit().putString("Port_List", "ttyNoSuchPort").commit();
        restart();
        assertFalse(MainActivity.m_bOpenSuccess);
        assertEquals("打开端口失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(main.findViewById(R.id.ButAutoRead).isEnabled());
        assertFalse(main.findViewById(R.id.ButNetWeight).isEnabled());
    }

    @Test
    public void autoReadShowsSmartWeightAndStability() throws Exception {
        start("SMART", "--type", "SMART", "--load", "1.234");
        click(R.id.ButAutoRead);
        assertTrue(await(() -> text(R.id.tvNetWeight).equals("1.234") && text(R.id.tvState).equals("稳定")));
        // The new load is shown as 2.500 with three decimals, and the state turns unstable.
        scale.tell("load 2.5");
        assertTrue(await(() -> text(R.id.tvNetWeight).equals("2.500") && text(R.id.tvState).equals("不稳定")));
        // A second click stops reading, and the button's text goes back to its start label.
        click(R.id.ButAutoRead);
        assertTrue(await(() -> text(R.id.ButAutoRead).equals("开始读数")));
    }

    @Test
    public void tareAndZeroOnSmartScale() throws Exception {
        start("SMART", "--type", "SMART", "--load", "1.234");
        click(R.id.ButAutoRead);
        click(R.id.ButNetWeight);
        assertTrue(await(() -> scale.received().contains("tare") && text(R.id.tvNetWeight).equals("0.000")));
        // With the tare taken at 1.234, a load of 2 shows as net 2 - 1.234 = 0.766.
        scale.tell("load 2");
        assertTrue(await(() -> text(R.id.tvNetWeight).equals("0.766")));
        click(R.id.ButSetZero);
        assertTrue(await(() -> scale.received().contains("zero") && text(R.id.tvNetWeight).equals("0.000")));
    }

    @Test
    public void tcsShowsGrossTareAndNetAfterTareAndZero() throws Exception {
        start("TCS", "--type", "TCS", "--load", "1.234");
        assertEquals("毛重", text(R.id.tvTextNetWeight));
        assertEquals("净重", text(R.id.tvTextTotal));
        click(R.id.ButAutoRead);
        assertTrue(await(() -> text(R.id.tvNetWeight).equals("1.234")));
        // On TCS the tare appears in tvPrice and the net in tvTotal: gross 1.234 less tare 1.234
        // gives net 0.000, and zero then clears the tare.
        click(R.id.ButNetWeight);
        assertTrue(await(() -> text(R.id.tvPrice).equals("1.234")));
        assertTrue(await(() -> text(R.id.tvTotal).equals("0.000")));
        click(R.id.ButSetZero);
        assertTrue(await(() -> scale.received().contains("zero") && text(R.id.tvPrice).equals("0.000")));
    }

    @Test
    public void acsPolledShowsWeightPriceAndTotal() throws Exception {
        start("ACS", "--type", "ACS", "--load", "1.5", "--price", "2");
        assertFalse(main.findViewById(R.id.ButNetWeight).isEnabled());
        assertFalse(main.findViewById(R.id.ButSetZero).isEnabled());
        click(R.id.ButAutoRead);
        // Load 1.5 at price 2 gives total 1.5 × 2 = 3.00; price and total use two decimals while
        // weight keeps three.
        assertTrue(await(() -> text(R.id.tvNetWeight).equals("1.500") && text(R.id.tvPrice).equals("2.00")
                && text(R.id.tvTotal).equals("3.00") && text(R.id.tvState).equals("稳定")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvState).getVisibility());
        click(R.id.ButAutoRead);
        assertTrue(await(() -> main.findViewById(R.id.tvState).getVisibility() == View.INVISIBLE));
    }

    @Test
    public void backRateMakesTheAcsScaleSendOnItsOwn() throws Exception {
        start("ACS", "--type", "ACS", "--load", "1.5");
        ((Spinner) main.findViewById(R.id.SpinBackRate)).setSelection(2);
        click(R.id.ButBackRate);
        assertTrue(MainActivity.m_bOpenSuccess);
        assertTrue(ScaleStandIn.preferences().getBoolean("ZDMode", false));
        click(R.id.ButAutoRead);
        assertTrue(await(() -> text(R.id.tvNetWeight).equals("1.500")));
        assertTrue(scale.received().contains("backrate 2"));
        // With the scale sending on its own, the screen gets weights without ever asking with
        // read.
        assertFalse(scale.received().contains("read"));
    }

    @Test
    public void replyOfTheWrongLengthIsNotShown() throws Exception {
        // The app expects SMART replies but the scale answers in TCS form; after at least three
        // read polls the weight field must still be empty.
        start("SMART", "--type", "TCS", "--load", "1.234");
        click(R.id.ButAutoRead);
        assertTrue(await(() -> scale.received().stream().filter("read"::equals).count() >= 3));
        assertEquals("", text(R.id.tvNetWeight));
    }

    @Test
    public void setBaudOnSmartScale() throws Exception {
        start("SMART", "--type", "SMART");
        ((Spinner) main.findViewById(R.id.SpinBaud)).setSelection(3);
        click(R.id.ButSetBaud);
        assertTrue(await(() -> scale.received().contains("baud 19200")));
    }

    @Test
    public void companyNameIsKeptAsTypedAndSentToTcsScale() throws Exception {
        start("TCS", "--type", "TCS");
        ((EditText) main.findViewById(R.id.etCorp)).setText("好运超市");
        click(R.id.ButSetCorp);
        assertTrue(await(() -> scale.received().contains("corp 好运超市")));
        // The typed name survives building a new screen, so it is stored, not only held by the
        // view.
        restart();
        assertEquals("好运超市", text(R.id.etCorp));
    }

    @Test
    public void settingsChangeTypeAndPortAndTheScreenReconnects() throws Exception {
        start("SMART", "--type", "SMART");
        // A second scale speaking TCS gets its own port; the settings screen is pointed at it, and
        // the main screen must reconnect to it on resume.
        try (ScaleStandIn tcsScale = new ScaleStandIn("--type", "TCS", "--load", "3")) {
            SettingsActivity settings = openFromMenu(R.id.action_settings, SettingsActivity.class).get();
            ((ListPreference) settings.findPreference("Type_List")).setValue("TCS");
            ((ListPreference) settings.findPreference("Port_List")).setValue(tcsScale.portName);
            // The result comes back as cancelled, so the new type and port must be picked up from
            // the stored preferences when the screen resumes.
            shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
            controller.resume();
            assertEquals("毛重", text(R.id.tvTextNetWeight));
            assertTrue(main.findViewById(R.id.ButSetCorp).isEnabled());
            click(R.id.ButAutoRead);
            assertTrue(await(() -> text(R.id.tvNetWeight).equals("3.000")));
            assertTrue(tcsScale.received().contains("backrate 0"));
        }
    }
}
