/*
 * The state of a job that is finishing, handed back to the job when it completes.
 */
package unnamed;

public interface ResultHandler {
}
