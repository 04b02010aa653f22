/*
 * A mutable box for one reference. The location request fills it with its listener after the
 * timeout task that reads it has been built.
 */
package unnamed;

public final class ObjectHolder {
    public Object value;
}
