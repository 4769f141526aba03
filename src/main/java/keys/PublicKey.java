/*
 * Public key that stores encoded bytes; the constructor and getEncoded both pass the bytes through
 * ByteArrays.copy, and super receives true.
 */
package keys;

import util.ByteArrays;

public class PublicKey extends AsymmetricKey {
    public final byte[] encodedKey;

    public PublicKey(KeyAlgorithm algorithm, byte[] encoded) {
        super(true, algorithm);
        this.encodedKey = ByteArrays.copy(encoded);
    }

    public byte[] getEncoded() {
        return ByteArrays.copy(this.encodedKey);
    }
}
