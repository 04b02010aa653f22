/*
 * Owner of a listener scope; platform is the handler that listeners attach to.
 */
package unnamed;

public final class ScopeOwner {
    public final Object platform;

    public ScopeOwner(Object platform) {
        this.platform = platform;
    }
}
