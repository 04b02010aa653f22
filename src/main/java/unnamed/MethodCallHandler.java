/*
 * Handles the method calls that arrive on one method channel; onMethodCall answers through result.
 */
package unnamed;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
