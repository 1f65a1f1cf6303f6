/*
 * Holds bytes that cannot change after creation: copyFrom copies the caller's range in, and
 * toByteArray hands out a fresh copy.
 */
package app.util;

import java.util.Arrays;

// An immutable run of bytes.
public final class ByteData {
    /**
     * One shared zero-length instance, so callers may compare against it by identity.
     */
    public static final ByteData EMPTY = new ByteData(new byte[0]);

    private final byte[] bytes;

    private ByteData(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteData copyFrom(byte[] data, int offset, int length) {
        return new ByteData(Arrays.copyOfRange(data, offset, offset + length));
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }
}
