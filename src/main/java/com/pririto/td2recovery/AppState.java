package com.pririto.td2recovery;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The app's one JSON state, shared by the UI thread and the service's worker thread. It lives in
 * memory and, on durable updates, in app_state.json in the files folder.
 */
final class AppState {
    private static File file;
    private static JSONObject state = new JSONObject();

    /**
     * Loads the stored state once per process. A state still marked busy was left by an operation
     * whose process is gone, so it becomes "interrupted" and is written back.
     */
    static synchronized void initialize(Context c) {
        File f = new File(c.getFilesDir(), "app_state.json");
        if (f.equals(file)) return;
        file = f;
        state = new JSONObject();
        try {
            state = new JSONObject(new String(new AtomicFile(f).readFully(), StandardCharsets.UTF_8));
        } catch (Exception ignored) { }
        try {
            if (state.optBoolean("busy"))
                update(c, new JSONObject().put("busy", false).put("stage", "interrupted"), true);
        } catch (Exception ignored) { }
    }

    /**
     * Merges the given keys and keeps the others. Only a durable update writes the file.
     */
    static synchronized void update(Context c, JSONObject changes, boolean durable) throws Exception {
        initialize(c);
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            state.put(key, changes.get(key));
        }
        if (!durable) return;
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream out = atomic.startWrite();
        try {
            out.write(state.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(out);
        } catch (Exception e) {
            atomic.failWrite(out);
            throw e;
        }
    }

    static synchronized JSONObject get(Context c) throws Exception {
        initialize(c);
        return new JSONObject(state.toString());
    }

    private AppState() {}
}
