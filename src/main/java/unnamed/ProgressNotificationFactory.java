/*
 * Builds the ongoing download notification, posted under id 0x228D (8845): a bar out of 100
 * for progress 0 and up, capped at 100, and an indeterminate bar below 0. Also closes a stream
 * after a failure without hiding that failure.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class ProgressNotificationFactory {
    public static Notification build(Context context, String title, String message, int progress) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ChannelFactory.createBuilder(context) : new Notification.Builder(context);
        builder.setContentTitle(title).setContentText(message).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setOnlyAlertOnce(true);
        if (progress < 0) {
            builder.setProgress(0, 0, true);
        } else {
            builder.setProgress(100, Math.min(progress, 100), false);
        }
        return builder.build();
    }

    // A close failure is added to cause as suppressed; with no cause it is thrown.
    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
