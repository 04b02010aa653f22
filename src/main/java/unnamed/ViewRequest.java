/*
 * A request to create one platform view.
 */
package unnamed;

public final class ViewRequest {
}
