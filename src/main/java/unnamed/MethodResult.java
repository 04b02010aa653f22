/*
 * The answer to one method call: d is success with a value, a is an error with code, message and
 * details, b says the method is not implemented. Each call gets exactly one answer.
 */
package unnamed;

public interface MethodResult {
    void d(Object result);

    void a(String errorCode, String errorMessage, Object errorDetails);

    void b();
}
