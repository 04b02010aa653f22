/*
 * A rectangle in window coordinates.
 */
package unnamed;

/**
 * Holds four edges fixed at construction; the constructor does not check that left ≤ right or top
 * ≤ bottom.
 */
public final class WindowRect {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public WindowRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
