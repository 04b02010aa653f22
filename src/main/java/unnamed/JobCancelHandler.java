/*
 * Links a child job to the job this handler is attached to. Cancelling that job cancels childJob,
 * and childCancelled pushes a child's failure up to the job.
 */
package unnamed;

import kotlin.Unit;
import java.util.concurrent.CancellationException;

public final class JobCancelHandler extends CompletionHandler implements ChildHandle {

    public final JobSupport childJob;

    public JobCancelHandler(JobSupport childJob) {
        this.childJob = childJob;
    }

    @Override
    public final boolean childCancelled(Throwable cause) {
        JobSupport job = getJob();
        return (cause instanceof CancellationException) || (job.tryCancel(cause) && job.isCancelling());
    }

    @Override
    public final Object invoke(Object cause) {
        onCancelled((Throwable) cause);
        return Unit.INSTANCE;
    }

    @Override
    public final void onCancelled(Throwable cause) {
        this.childJob.tryCancel(getJob());
    }
}
