/*
 * The transport half of a DriverPair.
 */
package unnamed;

public interface Transport {
}
