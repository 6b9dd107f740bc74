package com.pririto.td2recovery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * A full flash image is exactly 1024 × 1024 = 1,048,576 bytes. Size and readback errors carry the
 * tokens that Lang.error looks for.
 */
final class FirmwareImage {
    static final int SIZE = 1_048_576;

    static void requireSize(byte[] image) {
        if (image == null || image.length != SIZE)
            throw new IllegalArgumentException("BIN_SIZE " + (image == null ? "null" : image.length));
    }

    /**
     * Reads at most one byte past 1 MiB, so an oversized file is refused without reading it all.
     */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(SIZE);
        byte[] buffer = new byte[8192];
        int n;
        while (out.size() <= SIZE && (n = in.read(buffer, 0, Math.min(buffer.length, SIZE + 1 - out.size()))) != -1)
            out.write(buffer, 0, n);
        byte[] image = out.toByteArray();
        requireSize(image);
        return image;
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder(64);
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
            hex.append(String.format(Locale.US, "%02x", b & 0xFF));
        return hex.toString();
    }

    static void verify(byte[] expected, byte[] readBack) {
        int length = Math.min(expected.length, readBack == null ? 0 : readBack.length);
        for (int i = 0; i < length; i++)
            if (expected[i] != readBack[i]) throw new IllegalStateException("FLASH_VERIFY at " + i);
        if (readBack == null || readBack.length != expected.length)
            throw new IllegalStateException("FLASH_VERIFY at " + length);
    }

    private FirmwareImage() {}
}
