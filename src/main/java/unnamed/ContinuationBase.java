/*
 * Frame of a suspended call. completion is the caller's continuation; invokeSuspend resumes the call
 * with a result.
 */
package unnamed;

public abstract class ContinuationBase implements Continuation {
    public final Continuation completion;

    public ContinuationBase(Continuation completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);
}
