/*
 * Immutable value for one fold in a window: its bounds, type and state. The constructor checks the
 * bounds, and equality and hashing use all three fields.
 */
package unnamed;

public final class FoldingFeature {
    public final WindowRect bounds;
    public final FoldType state;
    public final FoldType type;

    public FoldingFeature(WindowRect windowRect, FoldType type, FoldType state) {
        this.bounds = windowRect;
        this.type = type;
        this.state = state;
        // Throws only when both width and height are zero, so a thin strip passes; for example
        // left=right=100, top=0, bottom=800 is accepted.
        if (!((windowRect.right - windowRect.left == 0 && windowRect.bottom - windowRect.top == 0) ? false : true)) {
            throw new IllegalArgumentException("Bounds must be non zero");
        } else if (!(windowRect.left == 0 || windowRect.top == 0)) {
            throw new IllegalArgumentException("Bounding rectangle must start at the top or left window edge for folding features");
        }
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A null argument gives a null class, so the check below returns false rather than
        // throwing.
        Class cls = obj != null ? obj.getClass() : null;
        if (!FoldingFeature.class.equals(cls)) {
            return false;
        }
        FoldingFeature foldingFeature = (FoldingFeature) obj;
        // type and state share the FoldType enum, so comparing them by reference is exact.
        if (!this.bounds.equals(foldingFeature.bounds) || this.type != foldingFeature.type) {
            return false;
        }
        return this.state == foldingFeature.state;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Works out to (bounds*31 + type)*31 + state, the usual 31-multiplier chain over the same
        // fields equals compares.
        return this.state.hashCode() + ((this.type.hashCode() + (this.bounds.hashCode() * 31)) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return FoldingFeature.class.getSimpleName() + " { " + this.bounds + ", type=" + this.type + ", state=" + this.state + " }";
    }
}
