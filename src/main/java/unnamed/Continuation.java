/*
 * The rest of a suspended computation, which receives the computation's result.
 */
package unnamed;

public interface Continuation {
}
