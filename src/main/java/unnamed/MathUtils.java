/*
 * compute is a suspending call written out by hand: it applies block to collector, and its result
 * is the block's result, whether that comes at once or, after the block suspended, through the
 * SuspendContinuation frame that resumes it.
 */
package unnamed;

public abstract class MathUtils {
    public static Object compute(SuspendTransform block, FlowCollector collector, boolean started, Continuation continuation) {
        // A frame with the top bit of bits set is being resumed, and carries the block's result.
        if (continuation instanceof SuspendContinuation) {
            SuspendContinuation frame = (SuspendContinuation) continuation;
            if ((frame.bits & 0x80000000) != 0) {
                frame.bits &= 0x7fffffff;
                return frame.result;
            }
        }
        SuspendContinuation frame = new SuspendContinuation(continuation);
        frame.blockFn = block;
        frame.collector = collector;
        frame.started = started;
        return block.invoke(collector, frame);
    }
}
