/*
 * Starts the download service as a foreground service (API 26 and above) and, inside it, enters
 * the foreground with the progress notification 0x228D as a data-sync service (API 29 and above).
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;

public final class Api26Helper {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(0x228D, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
