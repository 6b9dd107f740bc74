package com.pririto.td2recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A new process: AppState forgets what it loaded. */
    private static void restart() throws Exception {
        Field file = AppState.class.getDeclaredField("file");
        file.setAccessible(true);
        file.set(null, null);
    }

    @Test public void busyStateLeftByAKilledProcessLoadsAsInterrupted() throws Exception {
        AppState.initialize(context);
        AppState.update(context, new JSONObject().put("busy", true).put("stage", "write").put("kind", "restore"), true);
        AppState.update(context, new JSONObject().put("progress", 40), false);
        restart();
        AppState.initialize(context);
        JSONObject state = AppState.get(context);
        assertFalse(state.getBoolean("busy"));
        assertEquals("interrupted", state.getString("stage"));
        assertEquals("restore", state.getString("kind"));
        assertFalse("a memory-only update is not in the file", state.has("progress"));
        restart();
        assertEquals("written back", "interrupted", AppState.get(context).getString("stage"));
        assertEquals("Previous operation interrupted", Lang.stage(context, AppState.get(context).getString("stage")));
    }
}
