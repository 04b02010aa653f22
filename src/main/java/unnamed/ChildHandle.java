/*
 * Link from a job to one child job; childCancelled reports the child's failure to the job and says
 * whether the job took care of it.
 */
package unnamed;

public interface ChildHandle {
    boolean childCancelled(Throwable cause);
}
