/*
 * Callback that moves a result onto the main thread. Kind 0 posts the received bytes to an
 * AppStartup through MessageTask, and any other kind posts a Boolean to a MethodResult through
 * ResultRunnable. invoke always returns Unit.INSTANCE.
 */
package unnamed;

import kotlin.Unit;
import android.os.Handler;
import android.os.Looper;

public final class UiPoster implements Disposable {

    public final int kind;

    public final Object target;

    public UiPoster(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit result = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                // The argument's type depends on kind, and a wrong type fails this cast on the
                // calling thread, before anything is posted.
                byte[] bytes = (byte[]) obj;
                new Handler(Looper.getMainLooper()).post(new MessageTask(3, (AppStartup) this.target, bytes));
                break;
            default:
                boolean booleanValue = ((Boolean) obj).booleanValue();
                new Handler(Looper.getMainLooper()).post(new ResultRunnable((MethodResult) this.target, booleanValue, 5));
                break;
        }
        return result;
    }
}
