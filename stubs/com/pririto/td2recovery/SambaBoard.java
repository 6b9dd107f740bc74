/*
 * Answers SAM-BA monitor commands at once from in-memory state. Only SRAM holds data, apart from
 * the chip-ID and flash controller registers; other addresses read as zero and drop writes.
 */
package com.pririto.td2recovery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the adapter's board in recovery mode on USB (vendor 0x03eb, product 0x6124): a CDC
 * device whose data interface carries a SAM-BA boot monitor. The monitor parses the commands that
 * RecoveryEngine sends (N#, w, W, S with its payload, R) and answers from its own state: the CHIPID
 * registers, SRAM and the EEFC flash controller (GETD, GGPB and GLB). It has no G command: the
 * flash applet that would run can't be had. Not a device: a plain stand-in for tests and the
 * launcher.
 */
public final class SambaBoard {
    public static final long CIDR = 0x400E0940L, EXID = 0x400E0944L, FCR = 0x400E0C04L, FSR = 0x400E0C08L, FRR = 0x400E0C0CL;
    public static final long SRAM = 0x20400000L;
    public static final int FLASH_SIZE = 1 << 20, PAGE_SIZE = 512, LOCK_REGIONS = 128;

    /** Fields a test can set before the host talks to the board. */
    public long cidr = 0xA1020C01L, exid = 2L, gpnvm = 0L;
    public final boolean[] locked = new boolean[LOCK_REGIONS];

    private final byte[] sram = new byte[0x60000];
    private final ArrayDeque<Long> results = new ArrayDeque<>();
    private long status = 1L;
    private final StringBuilder command = new StringBuilder();
    private long payloadAddress;
    private int payloadLeft;
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private int toHostRead;

    /** Plugs the board in; the connection shadow below routes bulk transfers to it. */
    public UsbDevice attach(Context context, boolean permission) {
        UsbInterface comm = new UsbInterface(0, 0, "CDC", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "SAM-BA", 0xC0, 50);
        configuration.setInterfaces(new UsbInterface[]{comm, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x03eb, 0x6124, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Atmel", "SAM-BA", "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() { @Override public String getSerial(String packageName) { return ""; } });
        Connection.board = this;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Bulk OUT: an S payload goes to SRAM, anything else is command text up to '#'. */
    synchronized int fromHost(byte[] buffer, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            if (payloadLeft > 0) { poke(payloadAddress++, buffer[i]); payloadLeft--; continue; }
            if (buffer[i] != '#') { command.append((char) (buffer[i] & 0xFF)); continue; }
            run(command.toString().trim());
            command.setLength(0);
        }
        return length;
    }

    /** Bulk IN: what the monitor has queued, or -1 as a timeout when it has nothing. */
    synchronized int toHost(byte[] buffer, int offset, int length) {
        byte[] queued = toHost.toByteArray();
        int n = Math.min(length, queued.length - toHostRead);
        // Returns -1 at once when nothing is queued, whereas Android's bulkTransfer would first
        // wait up to the timeout.
        if (n <= 0) return -1;
        System.arraycopy(queued, toHostRead, buffer, offset, n);
        toHostRead += n;
        if (toHostRead == queued.length) { toHost.reset(); toHostRead = 0; }
        return n;
    }

    private void run(String line) {
        if (line.isEmpty()) return;
        String[] args = line.substring(1).split(",");
        long address = args.length > 0 && !args[0].isEmpty() ? Long.parseLong(args[0], 16) : 0;
        long value = args.length > 1 ? Long.parseLong(args[1], 16) : 0;
        switch (line.charAt(0)) {
            case 'N': toHost.writeBytes("\n\r".getBytes(StandardCharsets.US_ASCII)); break;
            case 'w': long word = readWord(address); for (int i = 0; i < 4; i++) toHost.write((int) (word >> (8 * i))); break;
            case 'W': writeWord(address, value); break;
            case 'S': payloadAddress = address; payloadLeft = (int) value; break;
            case 'R': for (long a = address; a < address + value; a++) toHost.write(peek(a)); break;
            // Any other command letter is dropped without a reply.
            default: break;
        }
    }

    private long readWord(long address) {
        if (address == CIDR) return cidr;
        if (address == EXID) return exid;
        if (address == FSR) return status;
        if (address == FRR) return results.isEmpty() ? 0 : results.poll();
        long word = 0;
        for (int i = 3; i >= 0; i--) word = (word << 8) | (peek(address + i) & 0xFF);
        return word;
    }

    private void writeWord(long address, long value) {
        if (address == FCR) { flashCommand(value); return; }
        for (int i = 0; i < 4; i++) poke(address + i, (byte) (value >> (8 * i)));
    }

    /** EEFC: a command with the 0x5A key queues its result words for FRR; FSR bit 0 is ready. */
    private void flashCommand(long value) {
        results.clear();
        // Every command finishes at once, so FSR reads ready straight away; on a real EEFC, FRDY
        // stays clear while a command runs.
        status = 1L;
        if ((value >>> 24) != 0x5A) { status |= 2L; return; }
        switch ((int) (value & 0xFF)) {
            case 0x00: // GETD: id, size, page size, planes and their sizes, lock regions and their sizes
                results.add(cidr); results.add((long) FLASH_SIZE); results.add((long) PAGE_SIZE);
                results.add(1L); results.add((long) FLASH_SIZE); results.add((long) LOCK_REGIONS);
                for (int i = 0; i < LOCK_REGIONS; i++) results.add((long) (FLASH_SIZE / LOCK_REGIONS));
                break;
            case 0x0D: results.add(gpnvm); break; // GGPB
            case 0x0A: // GLB: one bit per lock region, 32 to a word
                for (int w = 0; w < LOCK_REGIONS / 32; w++) {
                    long bits = 0;
                    for (int b = 0; b < 32; b++) if (locked[w * 32 + b]) bits |= 1L << b;
                    results.add(bits);
                }
                break;
            // Flash commands other than GETD, GGPB and GLB, such as page writes, erases and lock
            // or GPNVM changes, only set the error bit here and leave the flash as it was.
            default: status |= 2L;
        }
    }

    private int peek(long address) { return address >= SRAM && address < SRAM + sram.length ? sram[(int) (address - SRAM)] & 0xFF : 0; }
    private void poke(long address, byte value) { if (address >= SRAM && address < SRAM + sram.length) sram[(int) (address - SRAM)] = value; }

    /** Robolectric's own connection shadow can't feed bulk IN transfers; this one hands them to the board. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        static SambaBoard board;
        @Implementation protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
        @Implementation protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // The timeout argument is not used.
            return endpoint.getDirection() == UsbConstants.USB_DIR_IN ? board.toHost(buffer, offset, length) : board.fromHost(buffer, offset, length);
        }
    }
}
