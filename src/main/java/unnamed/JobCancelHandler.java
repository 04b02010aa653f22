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
    public final boolean childCancelled(Throwable th) {
        JobSupport job = getJob();
        return (th instanceof CancellationException) || (job.tryCancel(th) && job.isCancelling());
    }

    @Override
    public final Object invoke(Object obj) {
        onCancelled((Throwable) obj);
        return Unit.INSTANCE;
    }

    @Override
    public final void onCancelled(Throwable th) {
        this.childJob.tryCancel(getJob());
    }
}
