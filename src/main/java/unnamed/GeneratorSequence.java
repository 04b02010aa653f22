/*
 * A sequence whose items are produced while it is iterated.
 */
package unnamed;

public interface GeneratorSequence extends ItemSequence {
}
