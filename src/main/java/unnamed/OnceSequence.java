/*
 * Wraps a generator sequence so that it can be iterated only once. The atomic getAndSet gives the
 * inner sequence to exactly one iterator() caller, even across threads, and every later call goes
 * to Failures.illegalState.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class OnceSequence implements ItemSequence {

    public final AtomicReference source;

    public OnceSequence(GeneratorSequence sequence) {
        this.source = new AtomicReference(sequence);
    }

    @Override
    public final Iterator iterator() {
        ItemSequence sequence = (ItemSequence) this.source.getAndSet(null);
        if (sequence != null) {
            return sequence.iterator();
        }
        Failures.illegalState("This sequence can be consumed only once.");
        return null;
    }
}
