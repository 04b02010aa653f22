/*
 * A one-argument callback: invoke takes the value and returns a result (Unit when there is none).
 */
package unnamed;

public interface Disposable {
    Object invoke(Object obj);
}
