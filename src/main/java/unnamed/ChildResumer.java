/*
 * Job node that, on cancellation, moves along a chain of JobCancelHandler entries and tries to
 * attach a new ChildResumer to each entry's job. When no entry is left, it completes the parent
 * with the target and state.
 */
package unnamed;

import kotlin.Unit;
public final class ChildResumer extends AbstractJobNode {
    public final Job2 parent;
    public final ResultHandler target;
    public final JobCancelHandler child;
    public final Object state;

    public ChildResumer(Job2 job2, ResultHandler resultHandler, JobCancelHandler handler, Object obj) {
        this.parent = job2;
        this.target = resultHandler;
        this.child = handler;
        this.state = obj;
    }

    @Override
    public final Object invoke(Object effect) {
        onCancelled((Throwable) effect);
        return Unit.INSTANCE;
    }

    @Override
    public final void onCancelled(Throwable exception) {
        JobCancelHandler current = Job2.D(this.child);
        Job2 parent = this.parent;
        ResultHandler target = this.target;
        Object state = this.state;
        if (current != null) {
            // The walk stops at the first entry for which AndroidUtils.m returns anything other
            // than Suspended.NOT_ATTACHED; only when every entry gives Suspended.NOT_ATTACHED does
            // the final parent call run.
            do {
                if (AndroidUtils.m(current.job, new ChildResumer(parent, target, current, state), 1) != Suspended.NOT_ATTACHED) {
                    return;
                }

                current = Job2.D(current);
            } while (current != null);
        }

        parent.l(parent.t(target, state));
    }
}
