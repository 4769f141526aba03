/*
 * Base class for both key kinds: it passes the public or private flag up to KeyMaterial and keeps
 * the algorithm as params.
 */
package keys;

import crypto.KeyMaterial;

public abstract class AsymmetricKey extends KeyMaterial {
    public final KeyAlgorithm params;

    public AsymmetricKey(boolean isPublic, KeyAlgorithm algorithm) {
        super(isPublic);
        this.params = algorithm;
    }

    public KeyAlgorithm getParams() {
        return this.params;
    }
}
