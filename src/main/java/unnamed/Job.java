/*
 * Something registered on a job that can take itself off it again.
 */
package unnamed;

public interface Job {
    void removeFromJob();
}
