/*
 * Runs one restore over USB or one Bluetooth probe at a time, as a foreground service with the
 * work on its own thread. onStartCommand claims the static ACTIVE flag, writes the starting state
 * to AppState, posts the notification, takes a wake lock and starts the worker. run produces a
 * result JSON, publish streams throttled progress into AppState and the notification, and finish
 * writes the final state and releases the lock, the flag and the service. After the flag is
 * claimed, every path ends in finish.
 */
package com.pririto.td2recovery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class RecoveryService extends Service {
    /**
     * These two actions are the only ones accepted; any other action, or a null intent, stops that
     * start at once.
     */
    static final String PROBE = "com.pririto.td2recovery.PROBE";
    static final String RESTORE = "com.pririto.td2recovery.RESTORE";
    /**
     * Used both to create the channel and to build notifications on API 26 and above, so the two
     * must stay equal.
     */
    private static final String CHANNEL = "td2_operations";
    /**
     * Static, so one process never runs two operations even if the service instance changes.
     */
    private static final AtomicBoolean ACTIVE = new AtomicBoolean();
    private PowerManager.WakeLock wakeLock;
    /**
     * Both hold SystemClock.elapsedRealtime values and start at 0, so the first publish after boot
     * both persists and notifies.
     */
    private long notifiedAt;
    private long persistedAt;
    /**
     * Volatile because onStartCommand writes it on the main thread while finish reads it on the
     * worker thread.
     */
    private volatile int ignoredStartId;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null || (!RESTORE.equals(intent.getAction()) && !PROBE.equals(intent.getAction())))
        { stopSelf(startId); return START_NOT_STICKY; }
        // ACTIVE is static, so a start that arrives while an operation is running is ignored. The
        // running operation later calls stopSelf with the newest of its own and the ignored startIds.
        if(!ACTIVE.compareAndSet(false, true)) { ignoredStartId = startId; return START_NOT_STICKY; }
        // If setup fails after ACTIVE was claimed, the catch still goes through finish, so the
        // flag and the service are released.
        try {
            AppState.initialize(this);
            // "kind" is read back in finish to pick the success message and the key the result is
            // stored under.
            JSONObject initial = new JSONObject()
                    .put("busy", true).put("ok", false)
                    .put("progress", 0).put("phase_percent", 0)
                    .put("stage", RESTORE.equals(intent.getAction()) ? "prepare" : "connect")
                    .put("kind", RESTORE.equals(intent.getAction()) ? "restore" : "bluetooth")
                    .put("message", "").put("operation_started_at", System.currentTimeMillis());
            // The last argument is the same flag publish computes as durable; here it is forced on
            // so the new operation's state is kept at once.
            AppState.update(this, initial, true);
            if(Build.VERSION.SDK_INT >= 26)
                getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            Notification notification = notification(Lang.stage(this, initial.optString("stage")), 0);
            if(Build.VERSION.SDK_INT >= 29) {
                startForeground(41, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(41, notification);
            }
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TD2Recovery:operation");
            // The 30 minute timeout lets the lock drop even if finish never runs; finish releases
            // it earlier when it is still held.
            wakeLock.acquire(30L * 60L * 1000L);
            new Thread(() -> run(intent, startId), "td2-operation").start();
        } catch(Exception e) { finish(errorReport(e), startId); }
        return START_NOT_STICKY;
    }

    /**
     * Any exception becomes an error report, so finish is always reached with a non-null result.
     */
    private void run(Intent intent, int startId) {
        JSONObject result;
        try {
            if (RESTORE.equals(intent.getAction())) {
                UsbManager um = (UsbManager) getSystemService(USB_SERVICE);
                // Looks the device up by the name passed in the "usb_device" extra; a missing
                // entry yields null and is rejected below.
                UsbDevice d = um.getDeviceList().get(intent.getStringExtra("usb_device"));
                // The message contains "USB", so Lang.error shows the cable and OTG advice for
                // every one of these rejections.
                if(d == null || d.getVendorId() != 0x03eb || d.getProductId() != 0x6124
                        || !um.hasPermission(d)) throw new IOException("USB_PERMISSION_OR_DISCONNECTED");
                byte[] firmware;
                try(InputStream in=new AtomicFile(new File(getFilesDir(), "firmware.bin")).openRead()){firmware=FirmwareImage.read(in);}
                RecoveryEngine engine = new RecoveryEngine(this);
                result = engine.restore(d, firmware, new RecoveryEngine.Listener() {
                    public void progress(String stage, int done, int total) {
                        // Computed in long so done * 100 cannot overflow, and Math.max keeps a
                        // zero total from dividing by zero. Example: done 524288 of total 1048576
                        // gives phase 50; in "write" that is 20 + 30 = 50 overall. Preparing fills
                        // 0–18, writing 20–80, verifying 80–98, boot shows 99, and any other stage
                        // name shows 100.
                        int phase = (int) (done * 100L / Math.max(1, total));
                        // Each phase fills its own share of the overall progress bar.
                        int overall =
                                stage.equals("prepare") ? phase * 18 / 100 :
                                stage.equals("write") ? 20 + phase * 60 / 100 :
                                stage.equals("verify") ? 80 + phase * 18 / 100 :
                                stage.equals("boot") ? 99 : 100;
                        publish(stage, overall, phase);
                    }
                    // The toString round trip stores a separate copy of the report. Failures are
                    // swallowed, so saving a checkpoint can never abort the restore.
                    public void checkpoint(JSONObject report) {
                        try {
                            AppState.update(RecoveryService.this, new JSONObject()
                                    .put("last_restore", new JSONObject(report.toString())), true);
                        } catch(Exception ignored) { }
                    }
                });
                // The displayed name comes from the "selection" preferences, falling back to
                // "firmware.bin".
                result.put("filename", getSharedPreferences("selection",0)
                        .getString("name","firmware.bin"));
            } else {
                String address = intent.getStringExtra("address");
                // The probe reports one percentage, used for both overall and phase progress.
                result = BluetoothProbe.run(address, (stage, percent) ->
                        publish(stage, percent, percent));
            }
        } catch(Exception e) { result = errorReport(e); }
        finish(result, startId);
    }

    /**
     * Every call updates AppState, but it is persisted at most every 2 seconds and the
     * notification is refreshed at most every second. Exceptions are dropped so that a progress
     * failure never stops the operation.
     */
    private void publish(String stage, int progress, int phase) {
        long now = SystemClock.elapsedRealtime();
        try {
            // Persist to disk and refresh the notification only at limited rates.
            boolean durable = now - persistedAt >= 2_000L;
            AppState.update(this, new JSONObject().put("stage", stage).put("progress", progress)
                    .put("phase_percent", phase), durable);
            if(durable) persistedAt = now;
            if(now - notifiedAt >= 1_000L) {
                getSystemService(NotificationManager.class).notify(41, notification(Lang.stage(this,
                        stage), progress));
                notifiedAt = now;
            }
        } catch(Exception ignored) { }
    }

    private void finish(JSONObject result, int startId) {
        try {
            JSONObject old = AppState.get(this);
            // The kind stored at start decides between restore and Bluetooth wording and the
            // result key.
            boolean restore = "restore".equals(old.optString("kind"));
            // A result without an "ok" field counts as a failure.
            boolean ok = result.optBoolean("ok");
            String message = ok ? (restore ? Lang.t(this,
                        "Запись и полное обратное чтение совпали. Перезапустите питание прибора, затем проверьте Bluetooth.",
                        "Writing and full readback match. Power-cycle the adapter, then check Bluetooth.")
                        : Lang.t(this,
                        "Все 4 ответа проверены. Работа с блоками автомобиля этим тестом не проверяется.",
                        "All 4 responses verified. This test does not check communication with vehicle ECUs."))
                    : Lang.error(this, result.optString("error"));
            // This state overrides the message whether or not "ok" is set, so the user is warned
            // not to repeat writing.
            if("commit_state_unknown".equals(result.optString("state"))) message = Lang.t(this,
                    "Данные прошивки проверены, но финальное состояние загрузки не подтверждено. Сохраните отчёт; не запускайте запись повторно вслепую.",
                    "Firmware data verified, but final boot state is unconfirmed. Save the report; do not blindly repeat writing.");
            AppState.update(this, new JSONObject().put("busy", false).put("ok", ok)
                    .put("stage", ok ? "complete" : "error")
                    .put("progress", ok ? 100 : old.optInt("progress"))
                    .put("message", message)
                    .put(restore ? "last_restore" : "last_bluetooth", result), true);
        } catch(Exception ignored) { } finally {
            if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            ACTIVE.set(false);
            stopForeground(true);
            // stopSelf(int) stops only when given the newest startId. If this run is 3 and a start
            // with id 5 was ignored, stopSelf(5) is called so the service really stops.
            stopSelf(Math.max(startId, ignoredStartId));
        }
    }

    private JSONObject errorReport(Exception e) {
        JSONObject report = new JSONObject();
        // The "SimpleName: message" format is what Lang.error searches for its keywords.
        try { report.put("ok", false).put("error", e.getClass().getSimpleName() + ": " + e.getMessage()); }
        catch(Exception ignored) { }
        return report;
    }

    private Notification notification(String text, int progress) {
        // Tapping the notification opens MainActivity. It stays ongoing, alerts only once and
        // shows progress out of 100.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ?
                new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name)).setContentText(text)
                .setContentIntent(pi).setProgress(100, progress, false)
                .setOngoing(true).setOnlyAlertOnce(true).build();
    }
}
