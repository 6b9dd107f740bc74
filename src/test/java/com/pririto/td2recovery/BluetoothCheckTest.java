package com.pririto.td2recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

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

    @Test public void secondStartDuringACheckEndsWithTheCheck() throws Exception {
        Activity main = launcher.start();
        Intent probe = new Intent(main, RecoveryService.class).setAction(RecoveryService.PROBE).putExtra("address", launcher.adapter.address);
        ServiceController<RecoveryService> service = Robolectric.buildService(RecoveryService.class, probe).create();
        // The check waits for AppState, so it is still running when the second start arrives.
        synchronized (AppState.class) { service.startCommand(0, 1); service.startCommand(0, 2); }
        Launcher.awaitOperation();
        assertEquals(2, shadowOf(service.get()).getStopSelfId());
    }
}
