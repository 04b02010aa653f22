/*
 * Callback that takes a value and a continuation and returns an object.
 */
package unnamed;

public interface SuspendTransform {
    Object invoke(Object obj, ContinuationBase continuationBase);
}
