/*
 * Cancellation exception that carries the cancelled job and compares by value. Two instances are
 * equal when message, job and cause all match, and hashCode mixes the same three values.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class JobCancellationException extends CancellationException {
    public final transient JobSupport job;

    public JobCancellationException(String message, Throwable cause, JobSupport job) {
        super(message);
        this.job = job;
        if (cause != null) {
            initCause(cause);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != this) {
            return (obj instanceof JobCancellationException) && AndroidUtils.areEqual(((JobCancellationException) obj).getMessage(), getMessage()) && AndroidUtils.areEqual(((JobCancellationException) obj).job, this.job) && AndroidUtils.areEqual(((JobCancellationException) obj).getCause(), getCause());
        }
        return true;
    }

    @Override
    public final Throwable fillInStackTrace() {
        // Sets an empty trace and skips the stack walk, so these exceptions are cheap to create.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }

    @Override
    public final int hashCode() {
        String message = getMessage();
        // Example: a job hash of 5 and a message hash of 2 give (5 + 62) * 31 = 2077, plus 0 when
        // there is no cause.
        int hash = (this.job.hashCode() + (message.hashCode() * 31)) * 31;
        Throwable cause = getCause();
        return hash + (cause != null ? cause.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return super.toString() + "; job=" + this.job;
    }
}
