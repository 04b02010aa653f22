/*
 * Creates reflection objects; Kotlin's full reflection library supplies a subclass when present.
 */
package unnamed;

public class ReflectionFactory {
}
