/*
 * Restores a 1 MiB firmware image to a microcontroller over USB, using its boot monitor's text
 * command protocol, and returns a JSON report of how far it got. restore opens the bulk endpoints
 * and checks the chip ID, SRAM, flash geometry, boot bits and lock bits. It then loads a
 * hash-checked flash applet into SRAM and hands write, readback and boot-bit callbacks to
 * RestoreSequence. All device access goes through Samba's word, block and raw-byte commands; the
 * flash controller is driven by command() until the applet is loaded, then through FlashApplet's
 * SRAM mailbox. The engine's stage and progress flags are written as work advances, and the catch
 * block reads them to classify a failure.
 */
package com.pririto.td2recovery;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class RecoveryEngine {
    private static final String TAG = "TD2RecoveryUSB";
    /**
     * Milliseconds; used both as the bulk read timeout and as the polling deadline for flash
     * controller commands.
     */
    private static final int USB_TIMEOUT = 5_000;
    /**
     * Milliseconds per outgoing bulk transfer; a write that moves nothing within this time fails
     * the call rather than being retried.
     */
    private static final int USB_WRITE_TIMEOUT = 1_200;
    private static final int PAGE_SIZE = 512;
    /**
     * Exact image length accepted; also the required flash size and lock coverage, and one of the
     * two memory sizes the applet may report.
     */
    private static final int IMAGE_SIZE = 1_048_576;
    private static final int FCMD_GETD = 0x00;
    private static final int FCMD_GLB = 0x0A;
    private static final int FCMD_GGPB = 0x0D;
    /**
     * Flash controller command, status and result registers: command() writes the first and polls
     * the second, and descriptor, GPNVM and lock replies are streamed out of the third.
     */
    private static final long EEFC_FCR = 0x400E0C04L;
    private static final long EEFC_FSR = 0x400E0C08L;
    private static final long EEFC_FRR = 0x400E0C0CL;
    private static final long CHIPID_CIDR = 0x400E0940L;
    private static final long CHIPID_EXID = 0x400E0944L;
    /**
     * Compared against CIDR with its low five bits cleared, so any value in those bits is
     * accepted.
     */
    private static final long CIDR_MASKED = 0xA1020C00L;
    private static final long EXID_EXPECTED = 2L;
    /**
     * Placed in the top byte of every word written to the command register.
     */
    private static final long FKEY = 0x5A000000L;
    /**
     * Applet mailbox, 0x40 bytes above the applet load address: command word at offset 0, status
     * at 4, then argument or result words at 8, 0x0C and 0x10.
     */
    private static final long MAILBOX = 0x20401040L;
    private static final long APPLET_ADDR = 0x20401000L;

    /**
     * checkpoint receives the live report object itself, so its contents at that moment describe
     * what has been confirmed so far.
     */
    interface Listener {
        void progress(String stage, int done, int total);
        void checkpoint(JSONObject report);
    }

    private final Context context;
    private final UsbManager usbManager;
    /**
     * Name of the phase in progress; it is logged and copied into the report when an exception
     * escapes restore.
     */
    private String stage = "prepare";
    /**
     * Together with the next two flags, set as the write, the commit and the post-commit check are
     * reached; the catch block picks the failure state from the latest one set.
     */
    private boolean writeStarted;
    private boolean commitIssued;
    private boolean commitVerified;

    RecoveryEngine(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Any Exception raised during the restore is caught and summarised into the returned report
     * with ok false, and the USB connection is closed on both paths.
     */
    JSONObject restore(
            UsbDevice device,
            byte[] image,
            Listener listener) {
        JSONObject result = new JSONObject();
        UsbDeviceConnection connection = null;
        try {
            // Checked first, before the device is opened or anything else is put in the report.
            FirmwareImage.requireSize(image);
            result.put("kind", "restore")
                    .put("started_at", System.currentTimeMillis());
            result.put("image_sha256", FirmwareImage.sha256(image))
                    .put("image_size", image.length);
            listener.progress("prepare", 0, 100);
            Transport transport = openTransport(device);
            connection = transport.connection;
            Samba samba = new Samba(connection, transport.in, transport.out);
            // readWord below parses exactly four raw bytes as its reply, so this mode switch must
            // come before the first register read.
            samba.binaryMode();
            stage = "chip";
            long cidr = samba.readWord(CHIPID_CIDR);
            long exid = samba.readWord(CHIPID_EXID);
            result.put("cidr", String.format(Locale.US, "%08X", cidr))
                    .put("exid", String.format(Locale.US, "%08X", exid));
            // The low five bits of CIDR are masked off before comparing, and EXID must equal 2
            // exactly; either mismatch aborts before any memory is written.
            if ((cidr & 0xFFFFFFE0L) != CIDR_MASKED || exid != EXID_EXPECTED) {
                throw new IllegalStateException("MCU_UNSUPPORTED");
            }

            // Check SRAM with a test pattern, then put the original contents back
            byte[] originalSramBlock = samba.read(APPLET_ADDR, 64, null);
            // Pattern byte i is i*37+19 truncated to a byte: 19, 56, 93, 130 for i = 0..3, and at
            // i = 7 the value 278 wraps to 22.
            byte[] testSramBlock = new byte[64];
            for (int i = 0; i < testSramBlock.length; i++) {
                testSramBlock[i] = (byte) (i * 37 + 19);
            }
            samba.writeMemory(APPLET_ADDR, testSramBlock, 0, testSramBlock.length);
            if (!Arrays.equals(testSramBlock, samba.read(APPLET_ADDR, 64, null))) {
                throw new IllegalStateException("SRAM_VERIFY");
            }
            // Writing back the saved block and checking it too leaves SRAM as it was found; either
            // comparison failing throws SRAM_VERIFY.
            samba.writeMemory(APPLET_ADDR, originalSramBlock, 0, originalSramBlock.length);
            if (!Arrays.equals(originalSramBlock, samba.read(APPLET_ADDR, 64, null))) {
                throw new IllegalStateException("SRAM_VERIFY");
            }

            FlashDescriptor descriptor = readFlashDescriptor(samba);
            // All three must match the constants: 1 MiB of flash, 512-byte pages, and lock regions
            // that together cover the full 1 MiB.
            if (descriptor.size != IMAGE_SIZE
                    || descriptor.pageSize != PAGE_SIZE
                    || descriptor.lockBytes != IMAGE_SIZE) {
                throw new IllegalStateException("FLASH_GEOMETRY");
            }
            // Get GPNVM bits leaves its answer in the result register, which is read on the next
            // line.
            command(samba, FCMD_GGPB, 0, USB_TIMEOUT);
            long originalGpnvm = samba.readWord(EEFC_FRR);
            result.put("gpnvm_before", originalGpnvm)
                    .put("flash_size", descriptor.size)
                    .put("page_size", descriptor.pageSize);
            // Bits 0 and 1 of the GPNVM word must both be clear at the start; the raw value is
            // already in the report when this throws.
            if ((originalGpnvm & 3L) != 0) throw new IllegalStateException("ROM_REQUIRED");
            // lockCount from the descriptor decides how many result words are checked.
            if (!lockBitsAreClear(samba, descriptor.lockCount)) {
                throw new IllegalStateException("FLASH_LOCKED");
            }

            stage = "applet";
            byte[] appletCode;
            // The asset is read fully into memory through a 4 KiB buffer, and try-with-resources
            // closes it even if reading throws.
            try (InputStream asset = context.getAssets().open("applet-flash-samv7.bin")) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] tmp = new byte[4096];
                int read;
                while ((read = asset.read(tmp)) != -1) buffer.write(tmp, 0, read);
                appletCode = buffer.toByteArray();
            }
            // The applet bytes must hash to this fixed SHA-256 digest, checked before any of them
            // reach SRAM.
            if (!"9f000bb5ff7bb9d00d0320c06c388d3fa8fb44b3eea082c02965898b43d54af0"
                    .equals(FirmwareImage.sha256(appletCode))) {
                throw new IllegalStateException("APPLET_ASSET");
            }
            FlashApplet applet = new FlashApplet(samba, appletCode);
            // initialize loads and verifies the applet, runs its INIT command and fixes the
            // staging buffer used by every later read and write.
            applet.initialize();

            stage = "prepare";
            // A full readback of the current flash is hashed into the report before anything is
            // written, with progress shown under "prepare".
            result.put("flash_before_sha256", FirmwareImage.sha256(applet.readImage(
                    IMAGE_SIZE,
                    (done, total) -> listener.progress("prepare", done, total))));
            // Exercises the staging path with the first chunk of the new image only; no flash
            // command is issued.
            applet.verifyPayload(image);

            // RestoreSequence receives the image, the starting GPNVM word and these callbacks, and
            // returns the final GPNVM word; each callback updates stage or the flags so the catch
            // block can tell how far it got.
            long finalGpnvm = RestoreSequence.run(
                    image,
                    originalGpnvm,
                    new RestoreSequence.Flash() {
                        @Override
                        public void write(byte[] value) {
                            stage = "write";
                            // writeStarted is set and the report checkpointed before the first
                            // flash byte is sent, so the caller holds a report marking flash as
                            // possibly changed before it is touched.
                            writeStarted = true;
                            listener.checkpoint(result);
                            applet.writeImage(value, (done, total) ->
                                    listener.progress("write", done, total));
                        }

                        @Override
                        public byte[] read() {
                            stage = "verify";
                            return applet.readImage(IMAGE_SIZE,
                                    (done, total) ->
                                            listener.progress("verify", done, total));
                        }

                        @Override
                        public void beforeCommit() throws Exception {
                            stage = "boot";
                            // Set before the checkpoint and before enableBoot can run, so any
                            // later failure is reported as commit_state_unknown.
                            commitIssued = true;
                            result.put("readback_verified", true)
                                    .put("boot_commit_started", true);
                            listener.checkpoint(result);
                            listener.progress("boot", 0, 1);
                        }

                        @Override
                        public void enableBoot() {
                            // Sets GPNVM bit 1 through the applet's mailbox command rather than
                            // through command().
                            applet.setGpnvm(1, true);
                        }

                        @Override
                        public long bootBits() {
                            // Rereads the GPNVM word straight from the flash controller,
                            // independent of the applet.
                            command(samba, FCMD_GGPB, 0, USB_TIMEOUT);
                            return samba.readWord(EEFC_FRR);
                        }
                    });
            // Reached only after RestoreSequence.run returns; from here on a thrown exception is
            // reported as verified_commit_report_error.
            commitVerified = true;
            result.put("gpnvm_after", finalGpnvm)
                    .put("state", "verified_restored")
                    .put("ok", true)
                    .put("readback_verified", true)
                    .put("gpnvm1", true)
                    .put("gpnvm0", false);
            listener.progress("complete", 1, 1);
        } catch (Exception exception) {
            // The logged stage is whichever phase last set it, for example "chip" for a failed ID
            // or descriptor read, or "boot" once beforeCommit has run.
            Log.e(TAG, "Recovery stage=" + stage, exception);
            try {
                // State precedence is commitVerified, then commitIssued, then writeStarted, else
                // no_flash_write; an exception in the read callback after write has run gives
                // incomplete_in_rom. A failure while filling these fields is swallowed so the
                // report is still returned.
                result.put("ok", false)
                        .put("error", exception.getClass().getSimpleName() + ": "
                                + exception.getMessage())
                        .put("stage", stage)
                        .put("flash_may_have_changed", writeStarted)
                        .put("state", commitVerified ? "verified_commit_report_error"
                                : commitIssued ? "commit_state_unknown"
                                        : writeStarted ? "incomplete_in_rom" : "no_flash_write");
            } catch (Exception ignored) {
            }
        } finally {
            // connection is still null if openTransport threw; openTransport closes its own
            // connection when the claim fails.
            if (connection != null) connection.close();
        }
        try {
            // Added after the connection is closed, on success and failure alike.
            result.put("finished_at", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Picks an interface that has both a bulk IN and a bulk OUT endpoint, preferring a CDC data
     * class interface and otherwise keeping the first suitable one; within an interface, the last
     * bulk endpoint seen in each direction wins. The last communication class interface seen is
     * remembered for line setup.
     */
    private Transport openTransport(UsbDevice device) {
        UsbInterface selected = null;
        UsbInterface cdcInterface = null;
        UsbEndpoint input = null;
        UsbEndpoint output = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface item = device.getInterface(i);
            if (item.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                cdcInterface = item;
            }
            UsbEndpoint inEndpoint = null;
            UsbEndpoint outEndpoint = null;
            for (int j = 0; j < item.getEndpointCount(); j++) {
                UsbEndpoint endpoint = item.getEndpoint(j);
                // Interrupt and control endpoints are skipped; only bulk endpoints are used for
                // data.
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) inEndpoint = endpoint;
                else outEndpoint = endpoint;
            }
            if (inEndpoint != null && outEndpoint != null) {
                if (item.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    selected = item;
                    input = inEndpoint;
                    output = outEndpoint;
                    // Breaking here ends the scan, so a communication interface listed after the
                    // chosen data interface is not found.
                    break;
                }
                if (selected == null) {
                    selected = item;
                    input = inEndpoint;
                    output = outEndpoint;
                }
            }
        }
        if (selected == null || input == null || output == null) {
            throw new IllegalStateException("SAM-BA bulk endpoints missing");
        }
        // Opened only after suitable endpoints are found, so a device without them is never
        // opened.
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) throw new IllegalStateException("cannot open SAM-BA USB device");
        if (cdcInterface != null) {
            // Claimed so the class requests below can be addressed to this interface's number.
            connection.claimInterface(cdcInterface, true);
            // CDC SET_LINE_CODING, then SET_CONTROL_LINE_STATE with DTR and RTS
            byte[] lineCoding = {0, 9, 0x3D, 0, 0, 0, 8};
            // Request type 0x21 is a host-to-device class request aimed at an interface; the
            // seven-byte array is sent as the line coding payload.
            connection.controlTransfer(0x21, 0x20, 0, cdcInterface.getId(),
                    lineCoding, lineCoding.length, 1_000);
            // Value 0x03 sets both control-line bits; the returned status is only logged, so a
            // failure here does not stop the restore.
            int status = connection.controlTransfer(0x21, 0x22, 0x03,
                    cdcInterface.getId(), null, 0, 1_000);
            Log.i(TAG, "CDC DTR/RTS result=" + status);
        }
        // The connection is closed before throwing because the caller never receives it on this
        // path.
        if (!connection.claimInterface(selected, true)) {
            connection.close();
            throw new IllegalStateException("cannot claim SAM-BA interface");
        }
        return new Transport(connection, input, output);
    }

    /**
     * Issues Get Descriptor and reads the reply words in order: a first word that is discarded,
     * flash size, page size, plane count, one word per plane (discarded), lock region count, then
     * one size per lock region, which are summed. The plane count (1..4) and lock count (1..256)
     * are range-checked before they are used as loop bounds; for example, 128 regions of 8192
     * bytes sum to 1_048_576.
     */
    private FlashDescriptor readFlashDescriptor(Samba samba) {
        command(samba, FCMD_GETD, 0, USB_TIMEOUT);
        samba.readWord(EEFC_FRR);
        long size = samba.readWord(EEFC_FRR);
        long page = samba.readWord(EEFC_FRR);
        long planes = samba.readWord(EEFC_FRR);
        if (planes < 1 || planes > 4) throw new IllegalStateException("invalid flash plane count " + planes);
        for (int i = 0; i < planes; i++) samba.readWord(EEFC_FRR);
        long lockCount = samba.readWord(EEFC_FRR);
        if (lockCount < 1 || lockCount > 256) {
            throw new IllegalStateException("invalid flash lock count " + lockCount);
        }
        long lockBytes = 0;
        for (int i = 0; i < lockCount; i++) lockBytes += samba.readWord(EEFC_FRR);
        return new FlashDescriptor(size, page, lockBytes, lockCount);
    }

    private boolean readGpnvm(Samba samba, int bit) {
        command(samba, FCMD_GGPB, 0, USB_TIMEOUT);
        long value = samba.readWord(EEFC_FRR);
        return ((value >> bit) & 1L) != 0;
    }

    /**
     * Lock bits come back packed 32 to a word, so ceil(lockCount/32) words are read; 128 regions
     * give 4 words, and any nonzero word means at least one region is locked.
     */
    private boolean lockBitsAreClear(Samba samba, long lockCount) {
        command(samba, FCMD_GLB, 0, USB_TIMEOUT);
        int words = (int) ((lockCount + 31) / 32);
        for (int i = 0; i < words; i++) {
            if (samba.readWord(EEFC_FRR) != 0) return false;
        }
        return true;
    }

    /**
     * The command word combines the key, a 16-bit argument shifted left by 8 and an 8-bit opcode,
     * so Get GPNVM bits with argument 0 becomes 0x5A00000D. After a 20 ms pause, the status
     * register is polled until bit 0 is set; then any of bits 1..3 being set throws. The deadline
     * is checked after each status read and before the ready test, so a status read past the
     * deadline ends in the timeout exception.
     */
    private void command(Samba samba, int command, long argument, int timeout) {
        samba.writeWord(EEFC_FCR, FKEY | ((argument & 0xFFFFL) << 8)
                | (command & 0xFFL));
        SystemClock.sleep(20);
        long deadline = SystemClock.elapsedRealtime() + timeout;
        while (true) {
            long status = samba.readWord(EEFC_FSR);
            if (SystemClock.elapsedRealtime() > deadline) break;
            if ((status & 1L) != 0) {
                if ((status & 0xEL) != 0) {
                    throw new IllegalStateException(String.format(
                            Locale.US, "EEFC command %02X failed FSR=%08X", command, status));
                }
                return;
            }
        }
        throw new IllegalStateException("EEFC command timeout " + command);
    }

    /**
     * Pairs the opened connection with the chosen bulk endpoints, so restore can close the
     * connection and build Samba from the same three values.
     */
    private static final class Transport {
        final UsbDeviceConnection connection;
        final UsbEndpoint in;
        final UsbEndpoint out;

        Transport(UsbDeviceConnection connection, UsbEndpoint in, UsbEndpoint out) {
            this.connection = connection;
            this.in = in;
            this.out = out;
        }
    }

    /**
     * lockBytes is the summed size of all lock regions, which restore compares against the flash
     * size.
     */
    private static final class FlashDescriptor {
        final long size;
        final long pageSize;
        final long lockBytes;
        final long lockCount;

        FlashDescriptor(long size, long pageSize, long lockBytes, long lockCount) {
            this.size = size;
            this.pageSize = pageSize;
            this.lockBytes = lockBytes;
            this.lockCount = lockCount;
        }
    }

    /**
     * Receives the running byte count and the requested total.
     */
    private interface Progress {
        void update(int done, int total);
    }

    /**
     * Sends ASCII commands over the bulk pair: hex fields ending in '#', with reads answered by
     * raw bytes. No reply is read for word writes, go or memory sends; fixed sleeps after them
     * pace the device.
     */
    private static final class Samba {
        final UsbDeviceConnection connection;
        final UsbEndpoint in;
        final UsbEndpoint out;

        Samba(UsbDeviceConnection connection, UsbEndpoint in, UsbEndpoint out) {
            this.connection = connection;
            this.in = in;
            this.out = out;
        }

        /**
         * The short read after a 100 ms pause discards whatever came back, and its byte count and
         * any timeout are ignored.
         */
        void binaryMode() {
            write("N#".getBytes(StandardCharsets.US_ASCII));
            SystemClock.sleep(100);
            byte[] drain = new byte[16];
            connection.bulkTransfer(in, drain, drain.length, 300);
        }

        /**
         * Sends "w<address>,#" and reads four reply bytes as a little-endian word masked to an
         * unsigned 32-bit value; bytes 01 02 00 00 give 0x00000201.
         */
        long readWord(long address) {
            write(String.format(Locale.US, "w%08x,#", address)
                    .getBytes(StandardCharsets.US_ASCII));
            return ByteBuffer.wrap(readExact(4))
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getInt() & 0xFFFF_FFFFL;
        }

        /**
         * Both fields are sent as eight lowercase hex digits, and nothing is read back.
         */
        void writeWord(long address, long value) {
            write(String.format(Locale.US, "W%08x,%08x#", address, value)
                    .getBytes(StandardCharsets.US_ASCII));
            SystemClock.sleep(1);
        }

        /**
         * Starts execution at the address; the caller detects completion by polling the mailbox.
         */
        void go(long address) {
            write(String.format(Locale.US, "G%08x#", address)
                    .getBytes(StandardCharsets.US_ASCII));
            SystemClock.sleep(1);
        }

        /**
         * Sends data in blocks of at most 128 bytes, each as an "S<address>,<length>#" header
         * followed by the raw bytes, with 2 ms pauses around the payload; 300 bytes go as 128, 128
         * and 44. Only a failed payload write is rewrapped with the block address.
         */
        void writeMemory(long address, byte[] data, int offset, int length) {
            for (int done = 0; done < length; ) {
                int block = Math.min(128, length - done);
                write(String.format(Locale.US, "S%08x,%08x#", address + done, block)
                        .getBytes(StandardCharsets.US_ASCII));
                SystemClock.sleep(2);
                byte[] payload = new byte[block];
                System.arraycopy(data, offset + done, payload, 0, block);
                try {
                    write(payload);
                } catch (RuntimeException exception) {
                    throw new IllegalStateException(String.format(
                            Locale.US, "SRAM block failed at %08X length=%d",
                            address + done, block), exception);
                }
                SystemClock.sleep(2);
                done += block;
            }
        }

        /**
         * Writes the range one little-endian word at a time with W commands, so address and length
         * must both be multiples of 4. A word is read back at the last word of each 128-byte span
         * and at the final word; for 512 bytes that is offsets 124, 252, 380 and 508. The callers
         * here read the whole range back afterwards.
         */
        void writePayloadWords(long address, byte[] data, int offset, int length) {
            if ((address & 3) != 0 || (length & 3) != 0) {
                throw new IllegalStateException("unaligned SRAM word payload");
            }
            ByteBuffer buffer = ByteBuffer.wrap(data, offset, length)
                    .order(ByteOrder.LITTLE_ENDIAN);
            for (int done = 0; done < length; done += 4) {
                long word = buffer.getInt() & 0xFFFF_FFFFL;
                write(String.format(Locale.US, "W%08x,%08x#", address + done, word)
                        .getBytes(StandardCharsets.US_ASCII));
                if ((done & 0x7F) == 0x7C || done + 4 == length) {
                    long verified = readWord(address + done);
                    if (verified != word) {
                        throw new IllegalStateException(String.format(
                                Locale.US, "SRAM word mismatch at %08X expected=%08X got=%08X",
                                address + done, word, verified));
                    }
                }
            }
        }

        /**
         * Reads with R commands of up to 1000 bytes, shrinking any power-of-two block above 32 by
         * one byte: 64 bytes are fetched as 63 then 1, while 1000-byte blocks are unaffected.
         * Progress, when given, gets the running total after each block.
         */
        byte[] read(long address, int length, Progress progress) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(length);
            int done = 0;
            while (done < length) {
                int block = Math.min(1_000, length - done);
                if (block > 32 && (block & (block - 1)) == 0) block--;
                write(String.format(Locale.US, "R%08x,%08x#", address + done, block)
                        .getBytes(StandardCharsets.US_ASCII));
                byte[] data = readExact(block);
                buffer.write(data, 0, data.length);
                done += block;
                if (progress != null) progress.update(done, length);
            }
            return buffer.toByteArray();
        }

        /**
         * Sends the whole array in as many bulk transfers as needed, copying the unsent tail into
         * a new buffer each round; a zero or negative result throws instead of retrying.
         */
        void write(byte[] data) {
            int done = 0;
            while (done < data.length) {
                int remaining = data.length - done;
                byte[] buffer = new byte[remaining];
                System.arraycopy(data, done, buffer, 0, remaining);
                int written = connection.bulkTransfer(out, buffer, remaining, USB_WRITE_TIMEOUT);
                if (written <= 0) {
                    throw new IllegalStateException("USB write failed n="
                            + written + " size=" + remaining + "; command not retried");
                }
                done += written;
            }
        }

        /**
         * Keeps reading until exactly length bytes have arrived, accepting short transfers; a zero
         * or negative result throws.
         */
        byte[] readExact(int length) {
            byte[] result = new byte[length];
            int done = 0;
            while (done < length) {
                int remaining = length - done;
                byte[] buffer = new byte[remaining];
                int read = connection.bulkTransfer(in, buffer, remaining, USB_TIMEOUT);
                if (read <= 0) throw new IllegalStateException("USB read timeout");
                System.arraycopy(buffer, 0, result, done, read);
                done += read;
            }
            return result;
        }
    }

    /**
     * Each operation writes a command and its arguments to the mailbox, jumps to the applet
     * through run, then reads results back from the argument words. buffer and bufferSize are set
     * by initialize and used as the SRAM staging area by every later call, so initialize must come
     * first.
     */
    private static final class FlashApplet {
        private static final int INIT = 0;
        private static final int WRITE = 2;
        private static final int READ = 3;
        private static final int GPNVM = 6;

        private final Samba samba;
        private final byte[] code;
        private long buffer;
        private int bufferSize;

        FlashApplet(Samba samba, byte[] code) {
            this.samba = samba;
            this.code = code;
        }

        /**
         * Loads the code at APPLET_ADDR and compares it byte by byte, then runs INIT with zeroed
         * arguments; INIT answers with a memory size, buffer address and buffer size in the three
         * argument words.
         */
        void initialize() {
            samba.writeMemory(APPLET_ADDR, code, 0, code.length);
            byte[] readBack = samba.read(APPLET_ADDR, code.length, null);
            for (int i = 0; i < code.length; i++) {
                if (readBack[i] != code[i]) {
                    throw new IllegalStateException("applet SRAM verify failed at " + i);
                }
            }
            // Mailbox layout: command, status, then three argument words
            samba.writeWord(MAILBOX + 0x00, INIT);
            samba.writeWord(MAILBOX + 0x08, 0);
            samba.writeWord(MAILBOX + 0x0C, 0);
            samba.writeWord(MAILBOX + 0x10, 0);
            run(INIT, 10_000);
            long memory = samba.readWord(MAILBOX + 0x08);
            buffer = samba.readWord(MAILBOX + 0x0C);
            bufferSize = (int) samba.readWord(MAILBOX + 0x10);
            // Memory must be 1 MiB or 2 MiB; the reported buffer must start above the loaded code,
            // end at or below 0x20460000, and hold between 512 and 0x60000 bytes.
            if ((memory != IMAGE_SIZE
                            && memory != 2L * IMAGE_SIZE)
                    || buffer < APPLET_ADDR + code.length || buffer >= 0x20460000L
                    || bufferSize < PAGE_SIZE || bufferSize > 0x60000
                    || buffer + bufferSize > 0x20460000L) {
                throw new IllegalStateException(String.format(
                        Locale.US, "invalid applet init mem=%08X buffer=%08X size=%08X",
                        memory, buffer, bufferSize));
            }
            // Caps the chunk at 16 KiB: a reported size of 0x60000 becomes 16384, while 8192 stays
            // 8192.
            int safeChunk = Math.min(bufferSize, 16 * 1024);
            Log.i(TAG, String.format(Locale.US,
                    "Applet INIT mem=%08X buffer=%08X chunk=%d",
                    memory, buffer, safeChunk));
            bufferSize = safeChunk;
            // The checked buffer address is replaced by a fixed one; of INIT's buffer results,
            // only the capped size is kept.
            buffer = 0x20410000L;
            Log.i(TAG, "Using dedicated aligned staging SRAM 20410000..20413FFF");
        }

        /**
         * For each chunk, the bytes are staged in SRAM, read back and compared, then the applet
         * programs that many bytes at the given flash offset. The applet must report exactly the
         * requested count; with 16384-byte chunks a 1 MiB image takes 64 rounds.
         */
        void writeImage(byte[] image, Progress progress) {
            for (int offset = 0; offset < image.length; ) {
                int size = Math.min(bufferSize, image.length - offset);
                samba.writePayloadWords(buffer, image, offset, size);
                byte[] readBack = samba.read(buffer, size, null);
                for (int i = 0; i < size; i++) {
                    if (readBack[i] != image[offset + i]) {
                        throw new IllegalStateException("SRAM payload mismatch at "
                                + (offset + i));
                    }
                }
                samba.writeWord(MAILBOX + 0x00, WRITE);
                samba.writeWord(MAILBOX + 0x08, buffer);
                samba.writeWord(MAILBOX + 0x0C, size);
                samba.writeWord(MAILBOX + 0x10, offset);
                run(WRITE, 20_000);
                int done = (int) samba.readWord(MAILBOX + 0x08);
                if (done != size) throw new IllegalStateException("short applet write " + done);
                offset += done;
                if (progress != null) progress.update(offset, image.length);
            }
        }

        /**
         * Stages only the first chunk and checks it by readback; nothing is sent to the applet.
         */
        void verifyPayload(byte[] image) {
            int size = Math.min(bufferSize, image.length);
            samba.writePayloadWords(buffer, image, 0, size);
            byte[] readBack = samba.read(buffer, size, null);
            for (int i = 0; i < size; i++) {
                if (readBack[i] != image[i]) {
                    throw new IllegalStateException("SRAM staging test differs at " + i);
                }
            }
        }

        /**
         * The applet copies each chunk of flash, starting at the given offset, into the staging
         * buffer, which is then read over USB and appended. A reported count other than the chunk
         * size throws.
         */
        byte[] readImage(int size, Progress progress) {
            ByteArrayOutputStream image = new ByteArrayOutputStream(size);
            int offset = 0;
            while (offset < size) {
                int chunk = Math.min(bufferSize, size - offset);
                samba.writeWord(MAILBOX + 0x00, READ);
                samba.writeWord(MAILBOX + 0x08, buffer);
                samba.writeWord(MAILBOX + 0x0C, chunk);
                samba.writeWord(MAILBOX + 0x10, offset);
                run(READ, 10_000);
                int done = (int) samba.readWord(MAILBOX + 0x08);
                if (done != chunk) throw new IllegalStateException("short applet read " + done);
                byte[] readBack = samba.read(buffer, chunk, null);
                image.write(readBack, 0, readBack.length);
                offset += readBack.length;
                if (progress != null) progress.update(offset, size);
            }
            return image.toByteArray();
        }

        /**
         * The set flag goes at offset 0x08 and the bit index at 0x0C; nothing is read back beyond
         * the status check in run.
         */
        void setGpnvm(int bit, boolean set) {
            samba.writeWord(MAILBOX + 0x00, GPNVM);
            samba.writeWord(MAILBOX + 0x08, set ? 1 : 0);
            samba.writeWord(MAILBOX + 0x0C, bit);
            run(GPNVM, 10_000);
        }

        /**
         * The applet signals completion by replacing the command word with its bitwise complement,
         * so WRITE (2) becomes 0xFFFFFFFD and INIT (0) becomes 0xFFFFFFFF. The mailbox is polled
         * every 10 ms until then or until the timeout, and a nonzero status word afterwards
         * throws.
         */
        private void run(int command, int timeout) {
            samba.go(APPLET_ADDR);
            SystemClock.sleep(20);
            long expected = (~command) & 0xFFFF_FFFFL;
            long deadline = SystemClock.elapsedRealtime() + timeout;
            while (samba.readWord(MAILBOX) != expected) {
                if (SystemClock.elapsedRealtime() > deadline) {
                    throw new IllegalStateException("applet timeout cmd=" + command);
                }
                SystemClock.sleep(10);
            }
            long status = samba.readWord(MAILBOX + 0x04);
            if (status != 0) {
                throw new IllegalStateException(String.format(
                        Locale.US, "applet cmd=%d status=%08X", command, status));
            }
        }
    }
}
