package com.pririto.td2recovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Launcher launcher = new Launcher();
    private final Context context = RuntimeEnvironment.getApplication();

    private File file(String name, int size) throws Exception {
        File file = new File(context.getCacheDir(), name);
        byte[] data = new byte[size];
        data[0] = 0x42;
        Files.write(file.toPath(), data);
        return file;
    }

    private byte[] selected() throws Exception { return Files.readAllBytes(new File(context.getFilesDir(), "firmware.bin").toPath()); }

    @Test public void picksAFullBinAndRefusesAnotherSize() throws Exception {
        launcher.start();
        launcher.tap(R.id.select_firmware);
        launcher.pick(file("dump.bin", FirmwareImage.SIZE));
        assertTrue(launcher.screen().contains("Selected: dump.bin"));
        assertEquals("dump.bin", context.getSharedPreferences("selection", 0).getString("name", null));
        launcher.tap(R.id.select_firmware);
        launcher.pick(file("DOWNLOAD.BIN", FirmwareImage.SIZE + 1));
        String screen = launcher.screen();
        assertTrue(screen.contains(Lang.error(context, "BIN_SIZE")));
        assertTrue("the earlier selection stays", screen.contains("Selected: dump.bin"));
        assertArrayEquals(Files.readAllBytes(file("dump.bin", FirmwareImage.SIZE).toPath()), selected());
    }

    @Test public void presetSelectsItsImageAndLabel() throws Exception {
        launcher.start();
        launcher.tap(R.id.select_usb_hybrid);
        assertTrue(launcher.screen().contains("Selected: TD2 USB Hybrid · Test"));
        try (InputStream asset = context.getAssets().open("firmware/td2-usb-hybrid-test.bin")) {
            assertArrayEquals(FirmwareImage.read(asset), selected());
        }
    }

    @Test public void shareReportHandsOnBothReports() throws Exception {
        launcher.start();
        launcher.tap(R.id.share_report);
        assertTrue(launcher.screen().contains("There is no report yet."));
        AppState.update(context, new JSONObject().put("last_restore", new JSONObject().put("state", "no_flash_write"))
                .put("last_bluetooth", new JSONObject().put("serial", "98920012345")), true);
        launcher.tap(R.id.share_report);
        assertEquals(1, launcher.handedOn.size());
        String shared = launcher.handedOn.get(0);
        assertTrue(shared, shared.startsWith("android.intent.action.SEND") && shared.contains("no_flash_write") && shared.contains("98920012345"));
    }

    @Test public void instructionsShowTheDiagramViewerAndCommunityLink() throws Exception {
        launcher.start();
        launcher.tap(R.id.open_instructions);
        Activity help = launcher.foreground();
        assertTrue(help instanceof HelpActivity);
        launcher.tap(R.id.board_guide);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        launcher.tap(R.id.close_image);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        launcher.tap(R.id.community_link);
        assertEquals("android.intent.action.VIEW https://binunlock.com", launcher.handedOn.get(0));
    }

    @Test @Config(qualifiers = "ru") public void russianTextOnlyForRussian() throws Exception {
        Activity main = launcher.start();
        assertTrue(launcher.screen().contains("Восстановить прошивку"));
        main.getResources().getConfiguration().setLocale(java.util.Locale.forLanguageTag("uk"));
        assertEquals("Restore firmware", Lang.t(main, "Восстановить прошивку", "Restore firmware"));
    }

    @Test public void firstMatchingErrorWins() {
        assertEquals(Lang.error(context, "FLASH_VERIFY"), Lang.error(context, "IllegalStateException: USB FLASH_VERIFY at 12"));
        assertEquals(Lang.error(context, "USB"), Lang.error(context, "IOException: USB_PERMISSION_OR_DISCONNECTED"));
    }
}
