/*
 * Handles the method calls that arrive on one method channel; s answers through result.
 */
package unnamed;

public interface MethodCallHandler {
    void s(MethodCall call, MethodResult result);
}
