/*
 * Base of value wrappers.
 */
package unnamed;

public abstract class WrapperBase {
}
