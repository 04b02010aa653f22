/*
 * Markers of the job code; c is the handle returned when a node could not be attached to a job.
 */
package unnamed;

public final class Suspended {
    public static final Suspended c = new Suspended();

    private Suspended() {
    }
}
