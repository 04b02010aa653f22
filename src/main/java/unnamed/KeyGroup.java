/*
 * A modifier mask with the key bindings that set it.
 */
package unnamed;

public final class KeyGroup {
    public final int mask;
    public final KeyBinding[] keys;

    public KeyGroup(int mask, KeyBinding[] keys) {
        this.mask = mask;
        this.keys = keys;
    }
}
