/*
 * Plays the device and Android around the tracking app in Robolectric tests. HostedApp sets
 * grants, the IMEI, power and media before the app's own onCreate runs. pump starts the services
 * and activities the app has queued. runUntil alternates pump with 50 ms of main-looper time and a
 * 50 ms sleep, logging each new dialog and toast. GPS readings arrive as EXTERNAL_GPS broadcasts,
 * one at a time or from a route file at one per second. close destroys services, stops the comms
 * client, wipes the databases and resets process-wide static fields by reflection, so the next
 * test starts fresh.
 */
package com.galritro.apac.tracking;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run (what Android and the device do): device state, the user's grants,
 * starting what the app asks to start, the main looper in real time and the external GPS device.
 */
public class AppHost {
    /** Each run its own device, so runs on one broker don't meet; -Dimei fixes it. */
    public static final String IMEI = System.getProperty("imei",
            "35" + String.format("%013d", (long) (Math.random() * 1e13)));

    /** The app as a device starts it: device state and grants are there before the app runs. */
    public static class HostedApp extends TrackingApplication {
        @Override
        public void onCreate() {
            // Device state comes first so the app's onCreate already sees the IMEI, the
            // permissions and the battery.
            device(this);
            try {
                // A thread of the last test's app may have built the database again for its files.
                field(com.galritro.apac.common.db.CommonDatabase.class, "instance").set(null, null);
            } catch (ReflectiveOperationException e) {
                // A reflection failure stops the run instead of letting the test continue against
                // a stale database.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<>();
    /**
     * Intents that resolve to no activity of this package; start records them here instead of
     * starting them.
     */
    public final List<Intent> toOtherApps = new ArrayList<>();
    /** Every service start the app asked for, in order. */
    public final List<Intent> startedServices = new ArrayList<>();
    /**
     * Keeps each started activity's controller so that a single-top launch can deliver newIntent
     * to it.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /**
     * At most one controller per service class. Repeated starts reuse it, as Android reuses a
     * running service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final boolean verbose;
    private Dialog lastDialog;
    private String lastToast;

    public AppHost(boolean verbose) {
        this.verbose = verbose;
    }

    static void device(Application app) {
        ShadowApplication shadow = shadowOf(app);
        // Granted up front, so no permission prompt appears during a run.
        shadow.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        // The "35" prefix plus 13 zero-padded digits gives 15 digits.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(IMEI);
        setPower(app, true);
        // The device plays sounds (the notification alert).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Battery state; broadcasts the plug change when asked. */
    public static void setPower(Context context, boolean plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        // Level 45 out of scale 50 reports a charge of 90 percent; voltage is in millivolts.
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
        battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 4123);
        // A sticky broadcast, so later registrations for ACTION_BATTERY_CHANGED receive this state
        // straight away.
        context.sendStickyBroadcast(battery);
    }

    public void plug(boolean plugged) {
        setPower(app, plugged);
        // setPower updates the sticky battery state first, so receivers of the plug broadcast read
        // the matching value.
        app.sendBroadcast(new Intent(plugged ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
    }

    /** The launcher opening the app. */
    public void launch(Intent intent) {
        start(intent.setComponent(new ComponentName(app, TrackingActivity.class)));
    }

    /** Starts each activity and service the app asked Android to start. */
    public void pump() {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        // Services are drained before activities. Each loop runs until the queue is empty, so
        // starts queued during this pump are handled here too.
        while ((intent = shadow.getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadow.getNextStartedActivity()) != null) {
            start(intent);
        }
    }

    private void start(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // Unresolved intents and intents for other packages are only recorded and logged.
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            toOtherApps.add(intent);
            log("intent to another app: " + intent + " " + intent.getExtras());
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity top = activities.isEmpty() ? null : activities.get(activities.size() - 1);
            // Single-top applies through either the manifest launch mode or the intent flag.
            boolean singleTop = info.activityInfo.launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            // Only a top activity of the same class that is not finishing gets newIntent;
            // otherwise a new instance is stacked.
            if (singleTop && top != null && top.getClass() == cls && !top.isFinishing()) {
                log("new intent to: " + cls.getSimpleName());
                controllers.get(top).newIntent(intent);
                return;
            }
            log("activity started: " + cls.getSimpleName());
            // setup takes the activity through create, start and resume, so it is on screen when
            // recorded.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            activities.add(controller.get());
            controllers.put(controller.get(), controller);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            log("no service for " + intent);
            return;
        }
        try {
            Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            // Recorded only when the intent resolves to a service.
            startedServices.add(intent);
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                log("service created: " + cls.getSimpleName());
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            // Each start passes flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the run as the end of the process would: services stop, the connection closes. */
    public void close() {
        // A failing destroy is only logged, so the services after it are still destroyed.
        for (ServiceController<? extends Service> controller : services.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                log("destroy: " + e);
            }
        }
        try {
            // The comms client is stopped before the database is closed.
            Object client = field(com.galritro.apac.common.application.BaseApplication.class, "commsClient").get(app);
            if (client != null) ((com.galritro.apac.common.net.CommsClient) client).stop();
            // Process-wide state starts afresh with the next test's process.
            com.galritro.apac.common.db.CommonDatabase.get(app).clearAllTables();
            com.galritro.apac.common.db.CommonDatabase.get(app).close();
            app.deleteDatabase("geofence.db");
            app.deleteDatabase("odometer.db");
            field(com.galritro.apac.common.db.CommonDatabase.class, "instance").set(null, null);
            // Each reset goes by field name, so a field that no longer exists ends the run with
            // IllegalStateException.
            field(Class.forName("com.galritro.apac.tracking.TrackingActivityKt"), "allServicesStarted").set(null, false);
            Class<?> gps = com.galritro.apac.tracking.gpslib.GpsService.class;
            field(gps, "started").set(null, false);
            for (String name : new String[] {"odoLastLocation", "odoLastLocationTime", "odometer", "lastGps"}) {
                field(gps, name).set(null, null);
            }
            field(com.galritro.apac.tracking.gpslib.ExternalGPSReceiver.class, "lastSpeedBeforeInvalid").set(null, -1f);
            Class<?> internal = com.galritro.apac.tracking.gpslib.InternalGPSHandler.class;
            field(internal, "hdop").set(null, 99f);
            field(internal, "numSatellites").set(null, 0);
            field(internal, "lastGPS").set(null, null);
            Class<?> tracking = com.galritro.apac.tracking.gpstracking.GPSTrackingService.class;
            ((java.util.Set<?>) field(tracking, "latestGpsDataList").get(null)).clear();
            field(tracking, "ignitionState").set(null, false);
            field(com.galritro.apac.tracking.geofence.GeofenceSpeedEventService.class, "speedGeofence").set(null, null);
            field(com.galritro.apac.tracking.ui.GeofenceNotificationActivity.class, "notificationList").set(null, new ArrayList<>());
            Class<?> notification = com.galritro.apac.tracking.notification.TrackingNotification.class;
            for (String name : new String[] {"notificationBuilder", "notficationPendingIntent", "gpsNotification"}) {
                field(notification, name).set(null, null);
            }
            field(com.galritro.apac.common.gps.AppGps.class, "lastGps").set(null, null);
            field(com.galritro.apac.common.permissions.OverlayPermissionActivity.class, "overlayPermissionAsked").set(null, false);
            field(com.karumi.dexter.Dexter.class, "instance").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens up a declared field of exactly this class; inherited fields are not found.
     */
    private static java.lang.reflect.Field field(Class<?> cls, String name) throws NoSuchFieldException {
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Android stopping one service (its process ending); the next start creates it anew. */
    public void stopService(Class<? extends Service> cls) {
        // The controller is removed before it is destroyed, so the next start of the same class
        // creates a new service.
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) controller.destroy();
    }

    /**
     * Gives null when the class was never started or was stopped.
     */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Runs the main looper in real time for ms milliseconds. */
    public void run(long ms) {
        runUntil(ms, () -> false);
    }

    /** Runs the main looper in real time until the condition holds or ms pass; returns it. */
    public boolean runUntil(long ms, BooleanSupplier done) {
        // Stops at a wall-clock deadline. Each pass advances the looper clock by 50 ms and sleeps
        // 50 ms, so run(1000) makes about ten passes.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pump();
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            report();
            // The condition is checked after each pass; a true result returns at once without
            // sleeping.
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A final pump and idle run whatever is due now, and the condition is checked once more.
        pump();
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    /** The external GPS device: one EXTERNAL_GPS broadcast. */
    public void gps(double lat, double lon, float speed, float hdop, int sats) {
        Intent fix = new Intent("EXTERNAL_GPS");
        fix.putExtra("lat", lat);
        fix.putExtra("lon", lon);
        fix.putExtra("speed", speed);
        fix.putExtra("hdop", hdop);
        fix.putExtra("sats", sats);
        // Stamped with the current time, so each reading is fresh when sent.
        fix.putExtra("timestamp", System.currentTimeMillis());
        app.sendBroadcast(fix);
    }

    /** Plays a route file (one line a second: lat, lon, speed m/s, hdop, sats). */
    public void playRoute(String file) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split(",");
                // Lines with fewer than five fields are skipped. A field that does not parse
                // throws out of the method.
                if (f.length < 5) continue;
                gps(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()), Float.parseFloat(f[2].trim()),
                        Float.parseFloat(f[3].trim()), Integer.parseInt(f[4].trim()));
                // For example, "51.5, -0.12, 13.9, 0.9, 8" sends that reading, then runs one
                // second before the next line.
                run(1000);
            }
        }
    }

    private void report() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is showing and differs from the last one logged is reported.
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            log("dialog: " + describe(dialog.getWindow().getDecorView()));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // Toasts are compared by text, so a repeat of the same text is not logged again.
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
            log("toast: " + toast);
        }
    }

    static String describe(android.view.View view) {
        StringBuilder text = new StringBuilder();
        // Gathers the visible non-empty texts of the tree, depth first, each in brackets.
        if (view instanceof android.widget.TextView && view.isShown()) {
            CharSequence t = ((android.widget.TextView) view).getText();
            if (t != null && t.length() > 0) text.append(" [").append(t).append(']');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) text.append(describe(group.getChildAt(i)));
        }
        return text.toString();
    }

    private void log(String line) {
        // Output appears only when verbose was passed to the constructor.
        if (verbose) System.out.println("[host] " + line);
    }
}
