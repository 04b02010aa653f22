/*
 * Where window-layout listener calls are run; passed along with the listener when it attaches.
 */
package unnamed;

public interface ComponentContext {
}
