/*
 * Reference to a class as Kotlin reflection sees it; jClass is the Java class.
 */
package unnamed;

public final class KClassRef {
    public final Class jClass;

    public KClassRef(Class jClass) {
        this.jClass = jClass;
    }
}
