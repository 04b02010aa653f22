/*
 * A change of size of one platform view.
 */
package unnamed;

public final class ViewUpdate {
}
