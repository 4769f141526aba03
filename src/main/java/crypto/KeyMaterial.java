/*
 * Base of all key material: remembers whether the key is the public half of a pair.
 */
package crypto;

public class KeyMaterial {
    private final boolean isPublic;

    public KeyMaterial(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isPublic() {
        return this.isPublic;
    }
}
