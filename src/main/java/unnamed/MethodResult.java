/*
 * The answer to one method call: success carries a value, error carries a code, message and
 * details, notImplemented says the method is not implemented. Each call gets exactly one answer.
 */
package unnamed;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
