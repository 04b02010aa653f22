/*
 * Callback that moves a result onto the main thread. Kind 0 posts the received bytes to an
 * AppStartup through MessageTask, and any other kind posts a Boolean to a MethodResult through
 * ResultRunnable. invoke always returns Unit.INSTANCE.
 */
package unnamed;

import kotlin.Unit;
import android.os.Handler;
import android.os.Looper;

import com.renleria.stecuflasher.MainActivity;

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
        int i = this.kind;
        Object targetObject = this.target;
        switch (i) {
            case 0:
                // The argument's type depends on kind, and a wrong type fails this cast on the
                // calling thread, before anything is posted.
                byte[] bytes = (byte[]) obj;
                int i2 = MainActivity.ZERO;
                new Handler(Looper.getMainLooper()).post(new MessageTask(3, (AppStartup) targetObject, bytes));
                break;
            default:
                boolean booleanValue = ((Boolean) obj).booleanValue();
                int i3 = MainActivity.ZERO;
                new Handler(Looper.getMainLooper()).post(new ResultRunnable((MethodResult) targetObject, booleanValue, 5));
                break;
        }
        return result;
    }
}
