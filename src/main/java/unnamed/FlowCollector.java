/*
 * Receives the values of a flow.
 */
package unnamed;

public interface FlowCollector {
}
