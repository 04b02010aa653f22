/*
 * Continuation frame that keeps a suspended call's locals across resumption. On resume it stores
 * the result, sets the top bit of bits, and calls MathUtils.compute again with itself.
 */
package unnamed;

public final class SuspendContinuation extends ContinuationBase {
    public SuspendTransform blockFn;
    public FlowCollector collector;
    public int bits;
    public boolean started;
    public ContinuationScope ownerScope;
    public Object result;

    @Override // unnamed.ContinuationBase
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The OR sets only the sign bit, so any lower bits already in bits are kept.
        this.bits |= 0x80000000;
        return MathUtils.compute(null, null, false, this);
    }

    public SuspendContinuation(Continuation completion) {
        super(completion);
    }
}
