/*
 * A physical key code paired with its logical key code.
 */
package unnamed;

public final class KeyBinding {
    public final long physicalKey;
    public final long logicalKey;

    public KeyBinding(long physicalKey, long logicalKey) {
        this.physicalKey = physicalKey;
        this.logicalKey = logicalKey;
    }
}
