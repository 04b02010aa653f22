/*
 * Posted to the main thread to give one answer to a MethodResult: the value itself, or, when the
 * value is an exception (a failed document write), SAVE_ERROR with its message. kind tells the
 * posting sites apart and does not change the answer.
 */
package unnamed;

public final class ResultRunnable implements Runnable {
    public final MethodResult result;
    public final Object value;
    public final int kind;

    public ResultRunnable(MethodResult result, Object value, int kind) {
        this.result = result;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.value instanceof Exception) {
            this.result.error("SAVE_ERROR", ((Exception) this.value).getMessage(), null);
        } else {
            this.result.success(this.value);
        }
    }
}
