/*
 * One action on a semantics node of the screens, passed through to the engine.
 */
package unnamed;

public final class SemanticsAction {
}
