/*
 * The scope a suspended call runs in.
 */
package unnamed;

public interface ContinuationScope {
}
