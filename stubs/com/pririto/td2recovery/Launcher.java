/*
 * Drives the app as Android and a user would, except that every request is answered yes. Runtime
 * and USB permissions are always granted. Services run to the end before the next step. Other apps
 * are never started, only recorded.
 */
package com.pririto.td2recovery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Starts the app under Robolectric as Android's launcher does, with the stand-in board attached and
 * the stand-in Bluetooth adapter paired, and plays Android's and the user's part and no more:
 * steps "tap:VIEW_ID_NAME", "press:TEXT" (a dialog button or list item) and "pick:FILE" (answers
 * the open-document picker). It runs the activities and services the app starts, allows the USB
 * permission request and grants runtime permissions. After each step it prints the screen's texts
 * and what the app handed to other apps; at the end it writes a PNG of the screen.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.pririto.td2recovery.Launcher -Dexec.args="tap:open_instructions"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Launcher {
    public final SambaBoard board = new SambaBoard();
    public final SppAdapter adapter = new SppAdapter();
    public final List<String> handedOn = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Intent picker;
    private ShadowActivity.PermissionsRequest answered;

    public static void main(String[] args) {
        System.setProperty("launcher.steps", String.join("\n", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        start();
        System.out.println(screen());
        for (String step : System.getProperty("launcher.steps", "").split("\n")) {
            if (step.isEmpty()) continue;
            step(step);
            System.out.println("> " + step + "\n" + screen());
        }
        File png = new File(System.getProperty("launcher.png", "target/screen.png")).getAbsoluteFile();
        screenshot(png);
        System.out.println("screenshot: " + png);
    }

    /** Attaches the board, pairs the adapter and opens MainActivity. */
    public Activity start() throws Exception {
        board.attach(RuntimeEnvironment.getApplication(), false);
        adapter.pair();
        stack.add(Robolectric.buildActivity(MainActivity.class).setup());
        android();
        return foreground();
    }

    public Activity foreground() { return stack.get(stack.size() - 1).get(); }

    public void step(String step) throws Exception {
        String value = step.substring(step.indexOf(':') + 1);
        if (step.startsWith("tap:")) tap(R.id.class.getField(value).getInt(null));
        else if (step.startsWith("press:")) press(value);
        else if (step.startsWith("pick:")) pick(new File(value));
        else throw new IllegalArgumentException("unknown step " + step);
    }

    /** Taps a view of the open dialog or, with none, of the foreground activity. */
    public void tap(int id) throws Exception {
        View view = dialog() != null ? dialog().findViewById(id) : null;
        if (view == null) view = foreground().findViewById(id);
        if (view == null) throw new IllegalStateException("no view " + id + " on screen");
        view.performClick();
        android();
    }

    public void press(String text) throws Exception {
        Dialog dialog = dialog();
        if (!(dialog instanceof AlertDialog)) throw new IllegalStateException("no dialog open");
        AlertDialog alert = (AlertDialog) dialog;
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = alert.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && text.contentEquals(button.getText())) { button.performClick(); android(); return; }
        }
        for (int i = 0; alert.getListView() != null && i < alert.getListView().getCount(); i++)
            if (text.equals(String.valueOf(alert.getListView().getItemAtPosition(i)))) { shadowOf(alert).clickOnItem(i); android(); return; }
        throw new IllegalStateException("no button or item " + text);
    }

    /** Answers the open-document picker with a file of this machine. */
    public void pick(File file) throws Exception {
        if (picker == null) throw new IllegalStateException("no picker open");
        Intent request = picker; picker = null;
        // Answers with a file: URI made by Uri.fromFile, whereas Android's document picker returns
        // a content: URI from a documents provider.
        shadowOf(foreground()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        android();
    }

    /** Does what Android does for the app until nothing is left to do. */
    public void android() throws Exception {
        for (boolean busy = true; busy; ) {
            busy = false;
            // Each round moves the main looper's clock on by one second, so posted work with a
            // shorter delay runs at once rather than in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) { runService(service); busy = true; }
            UsbPermissionDialog usb = UsbPermissionDialog.asked;
            if (usb != null) { UsbPermissionDialog.asked = null; usb.allow(); busy = true; }
            ShadowActivity.PermissionsRequest permissions = shadowOf(foreground()).getLastRequestedPermission();
            if (permissions != null && permissions != answered) {
                answered = permissions;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions.requestedPermissions);
                int[] results = new int[permissions.requestedPermissions.length];
                // The results array is all zeros, and 0 is PERMISSION_GRANTED, so every request is
                // granted; Android would show the request and let the user deny it.
                foreground().onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, results);
                busy = true;
            }
            Intent started = shadowOf(foreground()).getNextStartedActivity();
            if (started != null) { open(started); busy = true; }
            if (stack.size() > 1 && foreground().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).resume();
                busy = true;
            }
        }
    }

    private void runService(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Starts the service and then blocks until its operation thread has ended, whereas on
        // Android the service would run alongside the app.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        awaitOperation();
    }

    /** Waits until the operation thread that RecoveryService started has ended. */
    public static void awaitOperation() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("td2-operation")) thread.join();
    }

    private void open(Intent intent) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        if (intent.getComponent() != null && pkg.equals(intent.getComponent().getPackageName())) {
            stack.get(stack.size() - 1).pause();
            try {
                stack.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
            } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        } else if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
            picker = intent;
        } else {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent shown = inner != null ? inner : intent;
            String text = shown.getStringExtra(Intent.EXTRA_TEXT);
            handedOn.add(shown.getAction() + " " + (text != null ? text : String.valueOf(shown.getData())));
        }
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts on screen, the open dialog's after the activity's, then what went to other apps. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        texts(foreground().getWindow().getDecorView(), out);
        if (dialog() != null) { out.append("-- dialog --\n"); texts(dialog().getWindow().getDecorView(), out); }
        for (String h : handedOn) out.append("-- handed to another app: ").append(h).append('\n');
        handedOn.clear();
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate() == false) out.append("[progress ").append(((ProgressBar) view).getProgress()).append("%]\n");
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getCount(); i++) out.append("* ").append(list.getItemAtPosition(i)).append('\n');
            return;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    public void screenshot(File png) throws Exception {
        View root = foreground().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog() != null) {
            View top = dialog().getWindow().getDecorView();
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    /** Android's USB permission dialog, answered by a user who allows. */
    @Implements(UsbManager.class)
    public static class UsbPermissionDialog extends ShadowUsbManager {
        static UsbPermissionDialog asked;
        private UsbDevice device;
        private PendingIntent answer;
        /**
         * Records the request instead of showing Android's dialog; android() then always allows
         * it.
         */
        @Implementation protected void requestPermission(UsbDevice device, PendingIntent answer) { this.device = device; this.answer = answer; asked = this; }
        void allow() throws Exception {
            grantPermission(device);
            answer.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
    }
}
