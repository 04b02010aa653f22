/*
 * Holds a transport and its settings together as one immutable pair.
 */
package unnamed;

public final class DriverPair {
    public final Transport transport;
    public final EngineChannelHandler settings;

    public DriverPair(Transport transport, EngineChannelHandler settings) {
        this.transport = transport;
        this.settings = settings;
    }
}
