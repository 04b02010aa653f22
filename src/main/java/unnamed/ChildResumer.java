/*
 * Job node that, on cancellation, moves along a chain of JobCancelHandler entries and tries to
 * attach a new ChildResumer to each entry's job. When no entry is left, it completes the parent
 * with the target and state.
 */
package unnamed;

import kotlin.Unit;
public final class ChildResumer extends AbstractJobNode {
    public final JobSupport parent;
    public final ResultHandler target;
    public final JobCancelHandler child;
    public final Object state;

    public ChildResumer(JobSupport parent, ResultHandler resultHandler, JobCancelHandler handler, Object state) {
        this.parent = parent;
        this.target = resultHandler;
        this.child = handler;
        this.state = state;
    }

    @Override
    public final Object invoke(Object effect) {
        onCancelled((Throwable) effect);
        return Unit.INSTANCE;
    }

    @Override
    public final void onCancelled(Throwable exception) {
        JobCancelHandler current = JobSupport.nextChild(this.child);
        JobSupport parent = this.parent;
        ResultHandler target = this.target;
        Object state = this.state;
        if (current != null) {
            // The walk stops at the first entry for which attachNode returns anything other
            // than Suspended.NOT_ATTACHED; only when every entry gives Suspended.NOT_ATTACHED does
            // the final parent call run.
            do {
                if (AndroidUtils.attachNode(current.job, new ChildResumer(parent, target, current, state), 1) != Suspended.NOT_ATTACHED) {
                    return;
                }

                current = JobSupport.nextChild(current);
            } while (current != null);
        }

        parent.afterCompletion(parent.finalizeFinishingState(target, state));
    }
}
