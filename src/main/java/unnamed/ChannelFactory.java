/*
 * The two notification channels and the builder on them (API 26 and above). The progress channel
 * carries the ongoing ECU and download notifications, the completion channel the finished-download
 * and update notices. Each channel is made in steps (create, configure, badge, visibility) so each
 * caller picks the steps it needs.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class ChannelFactory {
    public static final String PROGRESS_CHANNEL = "progress";
    public static final String COMPLETION_CHANNEL = "completion";

    // Every caller checks the release first; this only fails if one does not.
    public static void checkChannelSupport() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UnsupportedOperationException("Saluran notifikasi butuh Android 8.0");
        }
    }

    // Low importance: the bar updates often and must not sound each time.
    public static NotificationChannel createProgressChannel() {
        return new NotificationChannel(PROGRESS_CHANNEL, "Progres", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureProgressChannel(NotificationChannel channel) {
        channel.setDescription("Progres proses ECU dan unduhan");
    }

    public static void applyProgressChannelVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static NotificationChannel createCompletionChannel() {
        return new NotificationChannel(COMPLETION_CHANNEL, "Selesai", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void configureCompletionChannel(NotificationChannel channel) {
        channel.setDescription("Pemberitahuan unduhan selesai dan pembaruan");
    }

    public static void applyCompletionChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void applyCompletionChannelVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    // The progress channel exists from MainActivity.onCreate on.
    public static Notification.Builder createBuilder(Context context) {
        return createBuilder(context, PROGRESS_CHANNEL);
    }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
