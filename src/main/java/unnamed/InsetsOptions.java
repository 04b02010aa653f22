/*
 * Immutable value object that holds an integer type with visible and animated flags, all fixed at
 * construction.
 */
package unnamed;

public final class InsetsOptions {

    public final int type;

    public final boolean visible;

    public final boolean animated;

    public InsetsOptions(int type, boolean visible, boolean animated) {
        this.type = type;
        this.visible = visible;
        this.animated = animated;
    }
}
