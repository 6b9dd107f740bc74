package com.pririto.td2recovery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.AtomicFile;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static final int BG = 0xFF12171E, INK = 0xFFF2F4F7, MUTED = 0xFFB9C2CE, RED = 0xFFE63042;
  private static final int PICK_FIRMWARE = 1, BLUETOOTH_PERMISSION = 2;
  private static final String USB_PERMISSION = "com.pririto.td2recovery.USB_PERMISSION";
  // The two bundled presets: asset, SHA-256 of the shipped file, Russian and English label.
  private static final String[][] PRESETS = {
      {"firmware/td2-original-v20.45.bin", "4b918841ba353522ad864bd749b9a092b94f8f49c8a64241ae4061403c909cf7", "TD2 Оригинал · V20.45", "TD2 Original · V20.45"},
      {"firmware/td2-usb-hybrid-test.bin", "4acb411a2d43eca6b17030d9a4e1b1b53afd54d8d4aab1959469b08b8047bbbb", "TD2 USB Hybrid · тестовая", "TD2 USB Hybrid · Test"}};
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable poll = new Runnable() { @Override public void run() { status(); handler.postDelayed(this, 500); } };
  private TextView stage, message, board, selected, notice, summary, details; private ProgressBar progress;
  private final BroadcastReceiver usb = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {
    // After the user's answer the permission is read back from UsbManager itself.
    if (USB_PERMISSION.equals(intent.getAction())) { UsbDevice d = board(); if (d != null && usbManager().hasPermission(d)) startRestore(d); else notice(Lang.error(MainActivity.this, "USB")); }
    refresh(); } };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state); AppState.initialize(this); getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
    ScrollView root = new ScrollView(this); root.setBackgroundColor(BG); insets(root);
    LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(20), dp(18), dp(20), dp(26)); root.addView(c, new ScrollView.LayoutParams(-1, -2));
    c.addView(text(getString(R.string.app_name), 24, INK));
    stage = text("", 17, INK); add(c, stage, 18);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); add(c, progress, 8);
    message = text("", 14, MUTED); add(c, message, 8);
    board = text("", 14, INK); add(c, board, 14);
    notice = text("", 14, RED); notice.setVisibility(View.GONE); add(c, notice, 10);
    add(c, text(tr("Прошивка", "Firmware"), 17, INK), 22);
    selected = text("", 14, MUTED); add(c, selected, 8);
    add(c, button(R.id.select_firmware, tr("Выбрать свой BIN (1 МиБ)", "Select your own BIN (1 MiB)"), v -> pickFirmware()), 8);
    for (String[] p : PRESETS) add(c, button(p == PRESETS[0] ? R.id.select_stock_firmware : R.id.select_usb_hybrid, tr(p[2], p[3]), v -> selectPreset(p)), 8);
    add(c, button(R.id.restore_adapter, tr("Восстановить прошивку", "Restore firmware"), v -> confirmRestore()), 14);
    add(c, text(tr("Прибор", "Adapter"), 17, INK), 22);
    add(c, button(R.id.check_bluetooth, tr("Проверить прибор", "Check adapter"), v -> checkBluetooth()), 8);
    summary = text("", 14, MUTED); summary.setId(R.id.adapter_summary); add(c, summary, 8);
    add(c, button(R.id.toggle_adapter_details, tr("Подробнее о приборе", "Adapter details"), v -> details.setVisibility(details.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)), 8);
    details = text("", 13, MUTED); details.setId(R.id.adapter_details); details.setVisibility(View.GONE); add(c, details, 8);
    add(c, button(R.id.share_report, tr("Отправить отчёт", "Share report"), v -> shareReport()), 22);
    add(c, button(R.id.open_instructions, tr("Инструкция", "Instructions"), v -> startActivity(new Intent(this, HelpActivity.class))), 8);
    IntentFilter filter = new IntentFilter(USB_PERMISSION); filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(usb, filter, RECEIVER_NOT_EXPORTED); else registerReceiver(usb, filter);
    setContentView(root); root.requestApplyInsets(); refresh(); }
  @Override protected void onResume() { super.onResume(); refresh(); handler.postDelayed(poll, 500); }
  @Override protected void onPause() { handler.removeCallbacks(poll); super.onPause(); }
  @Override protected void onDestroy() { unregisterReceiver(usb); super.onDestroy(); }

  /** Shows the attached board and the selection, then AppState. */
  private void refresh() {
    board.setText(board() != null ? tr("Прибор в режиме восстановления", "Adapter in recovery mode") : tr("Прибор в режиме восстановления не подключён", "No adapter in recovery mode attached"));
    String name = selectionName(); selected.setText(name != null ? tr("Выбрано: ", "Selected: ") + name : tr("Образ не выбран", "No image selected"));
    status(); }
  /** Shows AppState's status and last Bluetooth report; the only part that changes while an operation runs. */
  private void status() {
    JSONObject s; try { s = AppState.get(this); } catch (Exception e) { s = new JSONObject(); }
    stage.setText(Lang.stage(this, s.optString("stage"))); progress.setProgress(s.optInt("progress")); message.setText(s.optString("message"));
    JSONObject bt = s.optJSONObject("last_bluetooth");
    if (bt == null) summary.setText(tr("Прибор ещё не проверялся", "No adapter has been checked yet"));
    else if (!bt.optBoolean("ok")) summary.setText(Lang.error(this, bt.optString("error")));
    else summary.setText(tr("Серийный номер ", "Serial number ") + bt.optString("serial") + " · " + tr("ПО ", "Software ") + bt.optString("software") + " · " + bt.optString("voltage"));
    StringBuilder lines = new StringBuilder();
    if (bt != null) for (Iterator<String> k = bt.keys(); k.hasNext(); ) { String key = k.next(); lines.append(key).append(": ").append(bt.opt(key)).append('\n'); }
    details.setText(lines.toString().trim()); }

  private void pickFirmware() { notice(null); startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_FIRMWARE); }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    if (request != PICK_FIRMWARE || result != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData(); byte[] image;
    try (InputStream in = getContentResolver().openInputStream(uri)) { image = FirmwareImage.read(in); }
    catch (Exception e) { notice(Lang.error(this, String.valueOf(e.getMessage()))); return; }
    store(image, displayName(uri)); }
  private String displayName(Uri uri) {
    try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
    } catch (Exception ignored) { }
    return uri.getLastPathSegment(); }
  /** A preset whose bytes don't match its hash selects nothing. */
  private void selectPreset(String[] preset) {
    notice(null); byte[] image;
    try (InputStream in = getAssets().open(preset[0])) { image = FirmwareImage.read(in); if (!preset[1].equals(FirmwareImage.sha256(image))) throw new IllegalStateException("BUNDLED_IMAGE_INTEGRITY"); }
    catch (Exception e) { notice(Lang.error(this, "BUNDLED_IMAGE_INTEGRITY")); return; }
    store(image, tr(preset[2], preset[3])); }
  /** RecoveryService reads the image from firmware.bin and the name from the "selection" preferences. */
  private void store(byte[] image, String name) {
    AtomicFile file = new AtomicFile(new File(getFilesDir(), "firmware.bin")); FileOutputStream out = null;
    try { out = file.startWrite(); out.write(image); file.finishWrite(out); }
    catch (Exception e) { if (out != null) file.failWrite(out); notice(Lang.error(this, String.valueOf(e.getMessage()))); return; }
    getSharedPreferences("selection", 0).edit().putString("name", name).apply(); refresh(); }
  private String selectionName() { return new File(getFilesDir(), "firmware.bin").isFile() ? getSharedPreferences("selection", 0).getString("name", null) : null; }

  private UsbManager usbManager() { return (UsbManager) getSystemService(USB_SERVICE); }
  private UsbDevice board() {
    for (UsbDevice d : usbManager().getDeviceList().values()) if (d.getVendorId() == 0x03eb && d.getProductId() == 0x6124) return d;
    return null; }
  private void confirmRestore() {
    notice(null); String name = selectionName(); UsbDevice d = board();
    if (name == null) { notice(tr("Сначала выберите образ прошивки.", "Select a firmware image first.")); return; }
    if (d == null) { notice(Lang.error(this, "USB")); return; }
    new AlertDialog.Builder(this).setTitle(tr("Восстановить прошивку", "Restore firmware"))
        .setMessage(tr("Записать «" + name + "» в прибор?", "Write “" + name + "” to the adapter?"))
        .setNegativeButton(tr("Отмена", "Cancel"), null)
        .setPositiveButton(tr("Записать", "Write"), (dialog, which) -> requestUsb()).show(); }
  /** The answer comes back to the usb receiver as the USB_PERMISSION broadcast. */
  private void requestUsb() {
    UsbDevice d = board(); if (d == null) { notice(Lang.error(this, "USB")); return; }
    if (usbManager().hasPermission(d)) { startRestore(d); return; }
    Intent answer = new Intent(USB_PERMISSION).setPackage(getPackageName());
    usbManager().requestPermission(d, PendingIntent.getBroadcast(this, 0, answer, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)); }
  private void startRestore(UsbDevice d) { startOperation(new Intent(this, RecoveryService.class).setAction(RecoveryService.RESTORE).putExtra("usb_device", d.getDeviceName())); }
  private void startOperation(Intent intent) { if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent); else startService(intent); refresh(); }

  private void checkBluetooth() {
    notice(null);
    if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, BLUETOOTH_PERMISSION); return; }
    BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    List<BluetoothDevice> paired = new ArrayList<>();
    if (adapter != null && adapter.isEnabled()) paired.addAll(adapter.getBondedDevices());
    if (paired.isEmpty()) { notice(tr("Сопрягите прибор в настройках Bluetooth Android.", "Pair the adapter in Android's Bluetooth settings.")); return; }
    if (paired.size() == 1) { probe(paired.get(0)); return; }
    String[] names = new String[paired.size()];
    for (int i = 0; i < names.length; i++) { String n = paired.get(i).getName(); names[i] = (n != null ? n + " · " : "") + paired.get(i).getAddress(); }
    new AlertDialog.Builder(this).setTitle(tr("Выберите прибор", "Choose the adapter")).setItems(names, (dialog, which) -> probe(paired.get(which))).show(); }
  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    if (request == BLUETOOTH_PERMISSION && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) checkBluetooth(); }
  private void probe(BluetoothDevice device) { startOperation(new Intent(this, RecoveryService.class).setAction(RecoveryService.PROBE).putExtra("address", device.getAddress())); }

  private void shareReport() {
    notice(null); StringBuilder report = new StringBuilder();
    try { JSONObject s = AppState.get(this);
      if (s.has("last_restore")) report.append(tr("Восстановление по USB", "USB restore")).append('\n').append(s.getJSONObject("last_restore").toString(2)).append("\n\n");
      if (s.has("last_bluetooth")) report.append(tr("Проверка по Bluetooth", "Bluetooth check")).append('\n').append(s.getJSONObject("last_bluetooth").toString(2)).append('\n');
    } catch (Exception ignored) { }
    if (report.length() == 0) { notice(tr("Отчёта пока нет.", "There is no report yet.")); return; }
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)).putExtra(Intent.EXTRA_TEXT, report.toString().trim());
    startActivity(Intent.createChooser(send, tr("Отправить отчёт", "Share report"))); }

  private void notice(String value) { notice.setText(value); notice.setVisibility(value == null ? View.GONE : View.VISIBLE); }
  private Button button(int id, String label, View.OnClickListener listener) { Button b = new Button(this); b.setId(id); b.setText(label); b.setAllCaps(false); b.setOnClickListener(listener); return b; }
  private TextView text(String value, int sp, int color) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setLineSpacing(dp(3), 1); return t; }
  private void add(LinearLayout c, View view, int top) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(top); c.addView(view, p); }
  private void insets(View view) { view.setOnApplyWindowInsetsListener((v, i) -> { v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom()); return i.consumeSystemWindowInsets(); }); }
  private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
  private String tr(String ru, String en) { return Lang.t(this, ru, en); }
}
