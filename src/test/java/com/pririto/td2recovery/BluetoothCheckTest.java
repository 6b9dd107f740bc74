package com.pririto.td2recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCheckTest {
    private final Launcher launcher = new Launcher();

    @Test public void checkShowsTheAdaptersSummaryAndDetails() throws Exception {
        Activity main = launcher.start();
        launcher.tap(R.id.check_bluetooth);
        assertTrue(launcher.screen().contains("All 4 responses verified."));
        assertTrue(((TextView) main.findViewById(R.id.adapter_summary)).getText().toString().contains("98920012345"));
        TextView details = main.findViewById(R.id.adapter_details);
        launcher.tap(R.id.toggle_adapter_details);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertTrue(details.getText().toString().contains("hardware: TVCI-3 CORE V2.0"));
    }

    @Test public void replyWithoutItsFieldIsNotVerified() throws Exception {
        launcher.adapter.fields.put("voltage", " ");
        Activity main = launcher.start();
        launcher.tap(R.id.check_bluetooth);
        JSONObject report = AppState.get(main).getJSONObject("last_bluetooth");
        assertFalse(report.optBoolean("ok"));
        assertEquals("IOException: BT_REPLY voltage: VOLT=", report.getString("error"));
    }

    @Test public void silentAdapterTimesOut() throws Exception {
        launcher.adapter.silent = true;
        Activity main = launcher.start();
        launcher.tap(R.id.check_bluetooth);
        String error = AppState.get(main).getJSONObject("last_bluetooth").getString("error");
        assertTrue(error, error.contains("BT_TIMEOUT"));
        assertTrue(launcher.screen().contains("The adapter did not respond in time."));
    }
}
