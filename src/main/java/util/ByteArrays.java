/*
 * Byte array helpers.
 */
package util;

public final class ByteArrays {
    private ByteArrays() {
    }

    // A fresh copy, so neither side can change the other's bytes; null stays null.
    public static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }
}
