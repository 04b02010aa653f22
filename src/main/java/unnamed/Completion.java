/*
 * The list of nodes attached to a job. This object is the list's head, where the circle of nodes
 * begins and ends; the job is active while it holds the list.
 */
package unnamed;

public final class Completion extends AbstractJobBase implements Incomplete {

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public Completion getList() {
        return this;
    }
}
