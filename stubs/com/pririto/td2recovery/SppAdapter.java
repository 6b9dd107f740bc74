/*
 * Replies come from the fields map with no delay. A line that matches none of
 * BluetoothProbe.REQUESTS gets "ERROR " and the line back.
 */
package com.pririto.td2recovery;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the adapter on Bluetooth: a paired device that answers BluetoothProbe's request
 * lines over the serial port profile from its own fields, on its own thread. Told to stay silent,
 * it reads the requests and answers none. Not a device: a plain stand-in for tests and the launcher.
 */
public final class SppAdapter {
    public String address = "00:12:6F:20:45:01";
    public boolean silent;
    public final Map<String, String> fields = new LinkedHashMap<>(Map.of(
            "serial", "98920012345", "hardware", "TVCI-3 CORE V2.0", "software", "V20.45", "status", "READY", "voltage", "12.6 V"));

    /**
     * Pairs the device and starts answering. Robolectric hands out one socket for every device, so
     * the stand-in takes it the way the app will; that call needs Bluetooth access for a moment.
     */
    public void pair() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        boolean granted = RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothProbe.SPP);
        // The permission is granted only long enough to take the socket and is then put back as it
        // was, so the app must still request it.
        if (!granted) shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BufferedReader in = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink(), StandardCharsets.US_ASCII));
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    if (silent) continue;
                    out.write((answer(line.trim()) + "\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            } catch (Exception closed) { }
        }, "spp-adapter");
        thread.setDaemon(true);
        thread.start();
    }

    /** "ID?" gets "ID=serial|hardware", and so on for each request the probe knows. */
    private String answer(String request) {
        for (String[] r : BluetoothProbe.REQUESTS) {
            if (!r[1].equals(request)) continue;
            StringBuilder reply = new StringBuilder(request.substring(0, request.length() - 1)).append('=');
            for (int i = 2; i < r.length; i++) reply.append(i > 2 ? "|" : "").append(fields.get(r[i]));
            return reply.toString();
        }
        return "ERROR " + request;
    }
}
