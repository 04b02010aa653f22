/*
 * Markers of the job code; NOT_ATTACHED is the handle returned when a node could not be attached
 * to a job.
 */
package unnamed;

public final class Suspended {
    public static final Suspended NOT_ATTACHED = new Suspended();

    private Suspended() {
    }
}
