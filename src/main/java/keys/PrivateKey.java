/*
 * Private key that stores encoded bytes; the constructor and getEncoded both pass the bytes
 * through ByteArrays.copy, and super receives false.
 */
package keys;

import util.ByteArrays;

public class PrivateKey extends AsymmetricKey {
    public final byte[] encodedKey;

    public PrivateKey(KeyAlgorithm algorithm, byte[] encoded) {
        super(false, algorithm);
        this.encodedKey = ByteArrays.copy(encoded);
    }

    public byte[] getEncoded() {
        return ByteArrays.copy(this.encodedKey);
    }
}
