package com.galritro.apac.tracking;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would and runs it for -Dseconds (default 60), playing -Droute when
 * given. Not part of the test run: see the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.HostedApp.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost(true);
        host.launch(new Intent(Intent.ACTION_MAIN));
        String route = System.getProperty("route", "");
        long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
        if (!route.isEmpty()) host.playRoute(route);
        host.run(Math.max(0, end - System.currentTimeMillis()));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("[host] notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
