/*
 * Holds a transport and its settings together as one immutable pair.
 */
package unnamed;

public final class DriverPair {
    public final Transport transport;
    public final Settings2 settings;

    public DriverPair(Transport transport, Settings2 settings) {
        this.transport = transport;
        this.settings = settings;
    }
}
