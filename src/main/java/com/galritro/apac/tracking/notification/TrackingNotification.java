/*
 * Holds one notification shared across the process in static fields. The first
 * createOrUpdateNotification call builds it through the common builder with whatever
 * notficationPendingIntent holds at that moment; later calls rebuild it only when
 * updateNotification is true. getNotificationForService makes sure the channel exists and returns
 * the current notification, so after the first call it keeps the last icon and text set rather
 * than the initial ones.
 */
package com.galritro.apac.tracking.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.galritro.apac.common.notification.CommonNotificationBuilderKt;
import com.galritro.apac.tracking.R;

import timber.log.Timber;

public class TrackingNotification {
    public static NotificationCompat.Builder notificationBuilder;
    public static PendingIntent notficationPendingIntent;
    public static Notification gpsNotification;

    public static void createOrUpdateNotification(Context context, int icon, String title, String text, boolean updateNotification) {
        if (notificationBuilder == null) {
            notificationBuilder = CommonNotificationBuilderKt.getServiceNotificationBuilder(context, icon, title, text, notficationPendingIntent);
            gpsNotification = notificationBuilder.build();
        } else {
            if (updateNotification) {
                notificationBuilder.setSmallIcon(icon);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(text);
                gpsNotification = notificationBuilder.build();
            }
        }
    }

    public static void cancelGPSNotification(Context context){
        Timber.d("CANCELED GPS NOTIFICATION");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the same ID RouteToService passes to startForeground; cancelAll then also
        // removes every other notification this app has posted.
        manager.cancel(1007);
        manager.cancelAll();
    }

    public static Notification getNotificationForService(Context context) {
        CommonNotificationBuilderKt.createServiceNotificationChannel(context);
        createOrUpdateNotification(context, R.drawable.gpsunknown, context.getString(R.string.teletrac_tracking), context.getString(R.string.init_speed_events), false);
        return gpsNotification;
    }
}
