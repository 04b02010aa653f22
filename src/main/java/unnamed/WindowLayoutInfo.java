/*
 * The layout of one window as its listeners see it: the display features (folds) in it. Two
 * layouts are equal when their feature lists are.
 */
package unnamed;

import java.util.List;

public final class WindowLayoutInfo {
    public final List displayFeatures;

    public WindowLayoutInfo(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WindowLayoutInfo && this.displayFeatures.equals(((WindowLayoutInfo) obj).displayFeatures);
    }

    @Override
    public int hashCode() {
        return this.displayFeatures.hashCode();
    }
}
