/*
 * Predicate over sidecar display features that is true when the feature's rectangle starts at the
 * left or top window edge, the same rule FoldingFeature enforces; INSTANCE is a shared singleton.
 */
package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

public final class FoldEdgeFilter extends LambdaBase implements Disposable {
    public static final FoldEdgeFilter INSTANCE = new FoldEdgeFilter(1);

    @Override
    public final Object invoke(Object obj) {
        // The cast means an argument that is not a SidecarDisplayFeature throws
        // ClassCastException.
        return isOnWindowEdge((SidecarDisplayFeature) obj);
    }

    public final Boolean isOnWindowEdge(SidecarDisplayFeature sidecarDisplayFeature) {
        return sidecarDisplayFeature.getRect().left == 0 || sidecarDisplayFeature.getRect().top == 0;
    }

    public FoldEdgeFilter(int i) {
        super(i);
    }
}
