/*
 * Restores flash in a fixed order: check the image size and the starting flags, write, read back
 * and compare, run the pre-commit hook, enable boot, then confirm the final flags. A failed size
 * or flag check stops the run before anything is written.
 */
package com.pririto.td2recovery;

final class RestoreSequence {
    interface Flash { void write(byte[] image) throws Exception; byte[] read() throws Exception; void beforeCommit() throws Exception; void enableBoot() throws Exception; long bootBits() throws Exception; }
    static long run(byte[] image, long beforeFlags, Flash f) throws Exception {
        FirmwareImage.requireSize(image);
        // If either of the two low bits is set, the run refuses before writing, and Lang.error
        // shows the recovery-mode advice.
        if ((beforeFlags & 3L) != 0) throw new IllegalStateException("ROM_REQUIRED");
        f.write(image); FirmwareImage.verify(image, f.read()); f.beforeCommit(); f.enableBoot();
        // After enabling boot, only bit 1 may have been added to the original flags.
        long after = f.bootBits(); if (after != (beforeFlags | 2L)) throw new IllegalStateException("BOOT_VERIFY");
        return after;
    }
    private RestoreSequence() {}
}
