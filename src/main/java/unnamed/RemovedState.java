/*
 * The empty active job state, to which a job returns when its only node removes itself: active,
 * with no node list.
 */
package unnamed;

public final class RemovedState implements Incomplete {

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public Completion getList() {
        return null;
    }
}
