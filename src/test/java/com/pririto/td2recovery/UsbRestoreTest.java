package com.pririto.td2recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbRestoreTest {
    private final Launcher launcher = new Launcher();

    private JSONObject restore() throws Exception {
        Activity main = launcher.start();
        launcher.tap(R.id.select_stock_firmware);
        launcher.tap(R.id.restore_adapter);
        launcher.press("Write");
        return AppState.get(main).getJSONObject("last_restore");
    }

    @Test public void restorePassesTheChecksAndStopsAtTheApplet() throws Exception {
        JSONObject report = restore();
        assertEquals("no_flash_write", report.getString("state"));
        assertEquals("applet", report.getString("stage"));
        assertEquals("A1020C01", report.getString("cidr"));
        assertEquals("00000002", report.getString("exid"));
        assertEquals(0, report.getLong("gpnvm_before"));
        assertEquals(1_048_576, report.getInt("flash_size"));
        assertEquals("TD2 Original · V20.45", report.getString("filename"));
        assertTrue(launcher.screen().contains("Not completed\n[progress 0%]\n" + Lang.error(launcher.foreground(), report.getString("error"))));
    }

    @Test public void bootFromFlashNeedsRecoveryMode() throws Exception {
        launcher.board.gpnvm = 2;
        assertTrue(restore().getString("error").contains("ROM_REQUIRED"));
        assertTrue(launcher.screen().contains("Put the adapter into recovery mode."));
    }

    @Test public void anotherChipIsRefused() throws Exception {
        launcher.board.cidr = 0xA1120E01L;
        assertTrue(restore().getString("error").contains("MCU_UNSUPPORTED"));
    }

    /** Records what RestoreSequence asks of the flash, with the readback and boot bits it is given. */
    private static final class Flash implements RestoreSequence.Flash {
        final List<String> calls = new ArrayList<>();
        byte[] readBack; long bits;
        public void write(byte[] image) { calls.add("write"); if (readBack == null) readBack = image.clone(); }
        public byte[] read() { calls.add("read"); return readBack; }
        public void beforeCommit() { calls.add("beforeCommit"); }
        public void enableBoot() { calls.add("enableBoot"); }
        public long bootBits() { calls.add("bootBits"); return bits; }
    }

    private static String failure(byte[] image, long before, Flash flash) {
        try { RestoreSequence.run(image, before, flash); fail(); return null; } catch (Exception e) { return e.getMessage(); }
    }

    @Test public void restoreSequenceOrder() throws Exception {
        byte[] image = new byte[FirmwareImage.SIZE];
        Flash ok = new Flash();
        ok.bits = 0x102;
        assertEquals(0x102, RestoreSequence.run(image, 0x100, ok));
        assertEquals(List.of("write", "read", "beforeCommit", "enableBoot", "bootBits"), ok.calls);

        Flash shortImage = new Flash();
        assertTrue(failure(new byte[1000], 0, shortImage).contains("BIN_SIZE"));
        assertTrue(shortImage.calls.isEmpty());

        Flash badReadback = new Flash();
        badReadback.readBack = image.clone();
        badReadback.readBack[777] = 1;
        assertEquals("FLASH_VERIFY at 777", failure(image, 0, badReadback));
        assertFalse(badReadback.calls.contains("enableBoot"));

        Flash wrongBits = new Flash();
        wrongBits.bits = 3;
        assertEquals("BOOT_VERIFY", failure(image, 0, wrongBits));
    }
}
