/*
 * Names the algorithm a key belongs to.
 */
package keys;

public class KeyAlgorithm {
    public final String name;

    public KeyAlgorithm(String name) {
        this.name = name;
    }
}
