/*
 * A job state in which the job has not completed; getList gives its node list, or null when it has
 * none.
 */
package unnamed;

public interface Incomplete {
    boolean isActive();

    Completion getList();
}
