/*
 * An input event for one platform view.
 */
package unnamed;

public final class ViewEvent {
}
