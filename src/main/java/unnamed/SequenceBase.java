/*
 * Empty abstract layer over ClosedMarker that adds no members of its own.
 */
package unnamed;

public abstract class SequenceBase extends ClosedMarker {
}
