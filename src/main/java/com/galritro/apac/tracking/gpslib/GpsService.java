/*
 * Runs as a foreground Android service that takes GPS fixes from an external receiver or an
 * internal handler, rebroadcasts the chosen fix every second, keeps a distance odometer saved
 * through a content provider, and shows fix quality in a notification. onCreate registers power
 * and external-GPS receivers, loads the odometer, schedules an alarm that saves it, and calls
 * checkPower, which starts the listener and timers when power is connected or ignored. Power
 * events and alarms come back as action intents that onStartCommand dispatches. The started flag,
 * odometer fields and last fix are static, so they outlive one service instance and are read by
 * the static getters.
 */
package com.galritro.apac.tracking.gpslib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.SystemClock;

import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.device.UtilsKt;
import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.common.gps.MovementData;
import com.galritro.apac.common.gps.OdometerData;
import com.galritro.apac.common.ivu.IVUComms;
import com.galritro.apac.common.notification.CommonNotificationBuilderKt;
import com.galritro.apac.tracking.R;
import com.galritro.apac.tracking.notification.TrackingNotification;
import com.galritro.apac.tracking.settings.TrackingSettings;
import com.galritro.apac.tracking.util.GpsLogger;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.opengts.util.GeoPoint;

public class GpsService extends Service {

    private static final String LOG_TAG = "GpsService";

    private static final String NOTIFICATION_TITLE = "GalriTro Tracking";

    /**
     * Period in milliseconds of the broadcast timer, which also waits this long before the first
     * run, so POSITION_UPDATE goes out about once a second.
     */
    private static final long UPDATE_TIME_INTERVAL = 1000;

    /**
     * 5 * 60 * 1000 = 300000 ms, a five-minute in-process save that runs alongside the
     * AlarmManager save from scheduleSaveOdometer.
     */
    private static final long ODOMETER_UPDATE_TIME_INTERVAL = 5 * 60 * 1000;

    /**
     * Every action below is built on this prefix; the power receiver and the alarm start the
     * service with these actions, and onStartCommand matches them by equality.
     */
    public static final String PREFIX = "com.galritro.gps.action.LIB_";

    public static final String ACTION_ENABLE_GPS = PREFIX + "ENABLE_GPS";

    public static final String ACTION_DISABLE_GPS = PREFIX + "DISABLE_GPS";

    public static final String ACTION_UPDATE_LOCATION = PREFIX + "UPDATE_LOCATION";

    public static final String ACTION_UPDATE_LOCATION_TEST = PREFIX + "UPDATE_LOCATION_TEST";

    public static final String ACTION_SAVE_ODOMETER = PREFIX + "SAVE_ODOMETER";

    private InternalGPSHandler internalGPSHandler;

    private ExternalGPSReceiver externalGPSReceiver;

    private TrackingSettings settings;

    private Utils deviceUtils;

    private IVUComms ivu;

    /**
     * Threshold in km/h: fixes slower than this count as stationary and add no distance; onCreate
     * overwrites the default from settings.
     */
    float minMovingSpeed = 0;

    /**
     * Upper limit in km/h on the speed implied by distance over elapsed time between two odometer
     * points; a step above it is not added.
     */
    float maxMovingSpeed = 150;

    /**
     * Prevents checkPower and the external-GPS callback from starting the timers twice, and makes
     * updateGPSNotification show "Disabled" while false; power loss, the disable action and
     * onDestroy reset it.
     */
    private static boolean started = false;

    /**
     * Previous odometer point as "lat/lon" text, the form GeoPoint parses back in updateOdometer;
     * it is also persisted so distance continues across restarts.
     */
    private static String odoLastLocation = null;

    private static Long odoLastLocationTime = null;

    /**
     * Accumulated distance in meters; null after getOdometerFromDB means the provider returned no
     * row.
     */
    private static Long odometer = null;

    /**
     * Fix most recently broadcast by sendLocation; getLastGps and getFullLocationJSON read it, and
     * it is null before the first broadcast.
     */
    private static GpsData lastGps;

    /*
     * Restarts this service with the enable or disable action when power is connected or disconnected.
     */
    private BroadcastReceiver powerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Power events are not acted on here but sent back as ENABLE or DISABLE actions, so
            // the power.ignore check in onStartCommand applies to them too.
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                UtilsKt.startServiceNow(context, new Intent(ACTION_ENABLE_GPS));
            } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                UtilsKt.startServiceNow(context, new Intent(ACTION_DISABLE_GPS));
            }
        }
    };


    public GpsService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ivu = IVUComms.getInstance(this);
        final IntentFilter pf = new IntentFilter();
        pf.addAction(Intent.ACTION_POWER_CONNECTED);
        pf.addAction(Intent.ACTION_POWER_DISCONNECTED);

        registerReceiver(powerReceiver, pf);

        GpsLogger.verbose(LOG_TAG, "Creating the GpsService Service");

        // settings and internalGPSHandler have to exist before checkPower and the odometer code
        // below, which read them.
        settings = new TrackingSettings(this);
        deviceUtils = new Utils(getApplicationContext());
        internalGPSHandler = new InternalGPSHandler(this);
        //ToDo: Get it from the Tracking module
        minMovingSpeed = settings.getInt("filter.speed.min", "TRACKING"); //in km/h
        // With no stored row, a row is inserted first and odometer then starts at 0; every later
        // save uses update against that row.
        getOdometerFromDB();
        if (odometer == null) {
            saveOdometerToDB(true);
            odometer = 0L;
        }
        // This alarm save is cancelled only in onDestroy, so it keeps firing while power is off.
        scheduleSaveOdometer();

        // externalGPSReceiver is created before checkPower because sendLocation asks it whether
        // its last location is valid.
        externalGPSReceiver = new ExternalGPSReceiver(this);
        final IntentFilter pef = new IntentFilter();
        pef.addAction("EXTERNAL_GPS");
        registerReceiver(externalGPSReceiver, pef);
        // External data can start broadcasting and odometer timers while stopped; this path does
        // not enable the internal listener.
        externalGPSReceiver.setExtGPSConnectedCallback(
                new ExtGPSConnectedCallback() {
                    @Override
                    public void ExtGPSConnected() {
                        if (!started) {
                            GpsLogger.verbose(LOG_TAG, "Data available in External GPS. Enabling the" +
                                    " GPSListener.");
                            scheduleBroadcast();
                            scheduleOdometerPersistence();
                            sendLocation("com.galritro.gps.action.START_GPS");
                            started = true;
                        }
                    }
                }
        );


        // following will use external GPS is already connected. Otherwise, it will use internal.
        checkPower();

        CommonNotificationBuilderKt.createServiceNotificationChannel(this);
        // Builds the notification that startForeground posts under id 1007; updateGPSNotification
        // notifies with the same id, so later updates replace it.
        updateGPSNotification(0, 99F, true, false);
        startForeground(1007, TrackingNotification.gpsNotification);
    }

    /**
     * Routes ACTION_UPDATE_LOCATION back into onStartCommand, where the Location extra under
     * KEY_LOCATION_CHANGED is read.
     */
    private PendingIntent getLocationUpdateIntent() {
        return PendingIntent.getService(this, 0, new Intent(ACTION_UPDATE_LOCATION), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(externalGPSReceiver);
        unregisterReceiver(powerReceiver);
        cancelSaveOdometer();
        cancelBroadcast();
        cancelOdometerPersistTimer();
        internalGPSHandler.enableListener(false);
        // Reset because the flag is static and would otherwise block a later onCreate from
        // starting the timers.
        started = false;
        super.onDestroy();
    }

    /**
     * Only the first row is read; when the cursor is empty the static fields keep whatever value
     * they already hold in this process.
     */
    private void getOdometerFromDB() {
        Cursor cursor = getContentResolver().query(OdometerData.CONTENT_URI, null, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            odometer = cursor.getLong(cursor.getColumnIndex("DISTANCE"));
            odoLastLocation = cursor.getString(cursor.getColumnIndex("LAST_LOCATION"));
            odoLastLocationTime = cursor.getLong(cursor.getColumnIndex("LAST_LOCATION_TIME"));
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Synchronized because the five-minute Timer thread and onStartCommand both call it; _ID is
     * fixed at 0, and update passes a null selection so it covers the whole table.
     */
    private synchronized void saveOdometerToDB(boolean insert) {
        GpsLogger.debug(LOG_TAG, "Persisting odometer to DB: " + odometer + " meters");
        final ContentValues values = new ContentValues();
        values.put("_ID", 0);
        values.put("DISTANCE", odometer);
        values.put("LAST_LOCATION", odoLastLocation);
        values.put("LAST_LOCATION_TIME", odoLastLocationTime);
        if (insert) {
            getContentResolver().insert(OdometerData.CONTENT_URI, values);
        } else {
            getContentResolver().update(OdometerData.CONTENT_URI, values, null, null);
        }
    }

    private void scheduleSaveOdometer() {
        AlarmManager am = (AlarmManager) getSystemService(Service.ALARM_SERVICE);

        // The setting is in seconds; for 60 the alarm repeats every 60000 ms, first firing 5000 ms
        // after scheduling, and wakes the device.
        long interval = settings.getInt("odo.save.interval", "COMMON");
        GpsLogger.debug(LOG_TAG, "Scheduling ododmeter save every " + interval + " Seconds");
        //set the repeating alarm
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 5000, interval * 1000, getOdometerSaveIntent());
    }

    private void cancelSaveOdometer() {
        GpsLogger.debug(LOG_TAG, "Cancelling save odometer alarm");
        AlarmManager am = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
        am.cancel(getOdometerSaveIntent());
    }

    private PendingIntent getOdometerSaveIntent() {
        // The same action, package and request code 0 produce a matching PendingIntent, which is
        // what lets cancelSaveOdometer remove the alarm set here.
        return PendingIntent.getService(this, 0, new Intent(ACTION_SAVE_ODOMETER).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GpsLogger.info(LOG_TAG, "!Starting with " + (intent != null ? intent : "null"));

        super.onStartCommand(intent, flags, startId);

        // A null intent, as on a sticky restart, is handled like ENABLE.
        final String action = intent != null ? intent.getAction() : null;
        if (action == null || ACTION_ENABLE_GPS.equals(action)) {
            // start libraries and setup data sending as required

            checkPower();
            // Refreshed on enable and disable; until the first such command it is false and the
            // internal broadcast is skipped.
            shouldBroadcastInternalGPS = deviceUtils.isApplicationInstalled("com.galritro.apac.speedassist");

        } else if (ACTION_DISABLE_GPS.equals(action)) {
            // stop libraries unless power is ignored
            if (!settings.getBoolean("power.ignore", "TRACKING")) {
                // With power.ignore set, DISABLE only refreshes the flag below and everything
                // keeps running.
                GpsLogger.debug(LOG_TAG, "Received LIB_DISABLE_GPS action. Stopping the GPS Library");
                internalGPSHandler.enableListener(false);
                cancelBroadcast();
                cancelOdometerPersistTimer();
                sendLocation("com.galritro.gps.action.STOP_GPS");
                // The odometer is saved before started is cleared, unlike the power-loss branch of
                // checkPower, which stops timers without saving.
                saveOdometerToDB(false);
                started = false;
            }
            shouldBroadcastInternalGPS = deviceUtils.isApplicationInstalled("com.galritro.apac.speedassist");

        } else if (ACTION_UPDATE_LOCATION.equals(action)) {

            Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
            internalGPSHandler.onActionUpdateLocation(location);

        } else if (ACTION_SAVE_ODOMETER.equals(action)) {
            saveOdometerToDB(false);
        }

        // START_STICKY makes the system restart the service with a null intent, which goes through
        // the enable branch.
        return START_STICKY;
    }

    Timer broadcastTimer = null;
    private boolean shouldBroadcastInternalGPS;

    /**
     * Any running timer is cancelled first, so only one broadcast thread exists; its task calls
     * synchronized methods from a background thread.
     */
    private void scheduleBroadcast() {
        GpsLogger.debug(LOG_TAG, "Scheduling Broadcast cycle");
        if (broadcastTimer != null) {
            broadcastTimer.cancel();
            broadcastTimer.purge();
        }

        broadcastTimer = new Timer();
        broadcastTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        sendLocation("com.galritro.gps.action.POSITION_UPDATE");
                        if (shouldBroadcastInternalGPS) {
                            sendInternalLocation("com.galritro.gps.action.INTERNAL_POSITION_UPDATE");
                        }
                    }
                },
                UPDATE_TIME_INTERVAL,
                UPDATE_TIME_INTERVAL
        );
    }

    private void cancelBroadcast() {
        GpsLogger.debug(LOG_TAG, "Cancelling Broadcast cycle");
        if (broadcastTimer != null) {
            broadcastTimer.cancel();
            broadcastTimer.purge();
            broadcastTimer = null;
        }
    }

    Timer odometerPersistTimer = null;

    /**
     * Replaces any earlier timer in the same way as scheduleBroadcast.
     */
    private void scheduleOdometerPersistence() {
        GpsLogger.debug(LOG_TAG, "Scheduling Odometer Persist Timer");
        if (odometerPersistTimer != null) {
            odometerPersistTimer.cancel();
            odometerPersistTimer.purge();
        }

        odometerPersistTimer = new Timer();
        odometerPersistTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        saveOdometerToDB(false);
                    }
                },
                ODOMETER_UPDATE_TIME_INTERVAL,
                ODOMETER_UPDATE_TIME_INTERVAL
        );
    }

    private void cancelOdometerPersistTimer() {
        GpsLogger.debug(LOG_TAG, "Cancelling Odometer Persist Timer cycle");
        if (odometerPersistTimer != null) {
            odometerPersistTimer.cancel();
            odometerPersistTimer.purge();
            odometerPersistTimer = null;
        }
    }

    /**
     * Stops everything and clears the notification when power is off and not ignored; otherwise
     * starts listener, timers and a START_GPS broadcast once, using started to skip repeats.
     */
    private void checkPower() {
        boolean ignorePower = settings.getBoolean("power.ignore", "TRACKING");
        if (!com.galritro.apac.tracking.util.UtilsKt.isPowerConnected(this) && !ignorePower) {
            cancelBroadcast();
            cancelOdometerPersistTimer();
            internalGPSHandler.enableListener(false);
            TrackingNotification.cancelGPSNotification(this);
            started = false;
            GpsLogger.verbose(LOG_TAG, "Power disconnected. disabling the GPSListener.");
        } else {
            if (!started) {
                GpsLogger.verbose(LOG_TAG, "Power Connected. Enabling the GPSListener.");
                internalGPSHandler.enableListener(true);
                scheduleBroadcast();
                scheduleOdometerPersistence();
                sendLocation("com.galritro.gps.action.START_GPS");
                started = true;
            } else {
                GpsLogger.verbose(LOG_TAG, "Power Connected but already started so not enabling again");
            }
        }
    }

    /**
     * Implemented in onCreate and handed to ExternalGPSReceiver, which calls it when external data
     * becomes available.
     */
    public interface ExtGPSConnectedCallback {

        void ExtGPSConnected();
    }


    /**
     * Prefers the external fix while its receiver reports a valid last location, otherwise the
     * internal one plus a health check. A missing fix becomes GpsData(null, 0, 99F), which has no
     * location, so movement is reported unknown and the odometer is untouched; updateOdometer runs
     * before the intent is broadcast.
     */
    private synchronized void sendLocation(String action) {

        final Intent intent = new Intent(action);
        GpsData gps;
        if (externalGPSReceiver.isLastLocationValid()) {
            gps = externalGPSReceiver.getLastGPS();
            if (gps != null) {
                updateGPSNotification(gps.getNumSatellites(), gps.getHdop(), false, true);
            }
        } else {
            gps = internalGPSHandler.getLastGPS();
            if (gps != null) {
                updateGPSNotification(gps.getNumSatellites(), gps.getHdop(), internalGPSHandler.isNmeaTimeOut(), false);
            } else {
                updateGPSNotification(0, 99F, true, false);
            }
            internalGPSHandler.healthCheck();
        }
        if (gps == null) {
            gps = new GpsData(null, 0, 99F);
        }
        // Marks every fix broadcast through this path as coming from tracking, including the
        // placeholder.
        gps.source = "SOURCE_TRACKING";

        intent.putExtra(GpsData.EXTRA_GALRITRO_GPS_DATA, gps);
        sendMovementBroadcast(gps);
        updateOdometer(gps);
        sendBroadcast(intent);
        lastGps = gps;
    }

    /**
     * Internal-only broadcast: no notification update, movement or odometer, and the external
     * receiver is not consulted.
     */
    private synchronized void sendInternalLocation(String action) {
        final Intent intent = new Intent(action);
        GpsData gps = internalGPSHandler.getLastGPS();
        internalGPSHandler.healthCheck();
        if (gps == null) {
            gps = new GpsData(null, 0, 99F);
        }
        intent.putExtra(GpsData.EXTRA_GALRITRO_GPS_DATA, gps);
        sendBroadcast(intent);
    }

    /**
     * Speed is m/s times 3.6. Example with minMovingSpeed 5: speed 10 m/s is 36 km/h, 100 m in
     * 5000 ms gives 100/5000*3600 = 72 km/h, below 150, so 100 is added; the same 100 m in 1000 ms
     * gives 360 km/h and is skipped.
     */
    private void updateOdometer(GpsData gps) {
        if (gps == null || gps.getLocation() == null || !gps.isValid()) {
            return;
        }
        Location loc = gps.getLocation();
        long now = new Date().getTime();
        if ((odoLastLocation != null) && (odoLastLocationTime != null)) {
            GeoPoint currentPoint = new GeoPoint();
            currentPoint.setLatitude(loc.getLatitude());
            currentPoint.setLongitude(loc.getLongitude());
            GeoPoint previousPoint = new GeoPoint(odoLastLocation);
            long distance = (long) previousPoint.metersToPoint(currentPoint);
            float spd = gps.getSpeed() * 3.6f;
            // Wall-clock time is used, so a time loaded from the provider is compared directly
            // with the current time after a restart.
            float timeSpan = now - odoLastLocationTime;
            if ((spd >= minMovingSpeed) && (distance > 0) && (timeSpan > 0.0f)
                    && ((((distance / timeSpan) * 3600) < maxMovingSpeed))) {
                // meters per millisecond * 3600 = km/h
                odometer += distance;
            }
        } else {
            // With no previous point, as on the first valid fix ever, the odometer restarts at 0.
            odometer = 0L;
        }
        // The baseline moves even when a step was rejected, so the next distance is measured from
        // this fix.
        odoLastLocation = loc.getLatitude() + "/" + loc.getLongitude();
        odoLastLocationTime = now;
        gps.setOdometer(odometer);
    }

    private void sendMovementBroadcast(GpsData gps) {
        final MovementData data = new MovementData();
        if (gps == null || gps.getLocation() == null || !gps.isValid()) {
            data.setVehicleStateUnknown();
        } else {
            // A negative speed leaves the state as the MovementData constructor set it.
            if (gps.getSpeed() >= 0) {
                float spd = gps.getSpeed() * 3.6f;
                if (spd >= minMovingSpeed) {
                    data.setVehicleStateMoving();
                } else {
                    data.setVehicleStateStationary();
                }
            }
        }
        data.setLastUpdated(new Date().getTime());
        final Intent intent = new Intent("com.galritro.gps.action.MOVEMENT_UPDATE");
        intent.putExtra(MovementData.EXTRA_TN_MOVEMENT_DATA, data);
        sendBroadcast(intent);
    }

    /**
     * Timed out gives Unknown; otherwise HDOP at most 4.0 with at least 4 satellites gives Valid,
     * else Invalid. The startup values 0 satellites and HDOP 99 with timeout show Unknown; HDOP
     * 2.5 with 3 satellites shows Invalid.
     */
    private synchronized void updateGPSNotification(final int numSatellites, final float hdop, final boolean
            isTimedOut, final boolean external) {
        if (started) {
            int iconId = R.drawable.gpsunknown;
            GPS_Status gpsStatus = GPS_Status.UNKNOWN;
            String notificationMessage = "";
            String externalStr = external ? " EXT" : "";

            // check for NMEA timed out
            if (true == isTimedOut) {
                notificationMessage = "GPS Status: Unknown";
                gpsStatus = GPS_Status.UNKNOWN;
                iconId = R.drawable.gpsunknown;
            } else if ((hdop <= 4.0f) && (numSatellites >= 4)) {
                notificationMessage = "GPS Status: Valid" + " (HDOP=" + hdop + " Satellites=" + numSatellites + ")";
                gpsStatus = GPS_Status.VALID;
                iconId = R.drawable.gpsok;
            } else {
                notificationMessage = "GPS Status: Invalid" + " (HDOP=" + hdop + " Satellites=" + numSatellites + ")";
                gpsStatus = GPS_Status.INVALID;
                iconId = R.drawable.gpsbad;
            }
            TrackingNotification.createOrUpdateNotification(this, iconId, NOTIFICATION_TITLE, notificationMessage + externalStr, true);

            // Supplies an empty service PendingIntent when the notification has none.
            if (null == TrackingNotification.notficationPendingIntent) {
                TrackingNotification.notficationPendingIntent = PendingIntent.getService(this, 0, new Intent(), 0);
            }
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(1007, TrackingNotification.gpsNotification);
        } else {
            TrackingNotification.createOrUpdateNotification(this, R.drawable.gpsbad, NOTIFICATION_TITLE, "Disabled", false);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(1007, TrackingNotification.gpsNotification);
        }
    }

    /**
     * Built from the last broadcast fix, which is null until sendLocation has run once.
     */
    public static JSONObject getFullLocationJSON() throws JSONException {
        return GpsData.createLocationJSON(lastGps);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private enum GPS_Status {
        UNKNOWN,
        VALID,
        INVALID
    }

    public static GpsData getLastGps() {
        return lastGps;
    }
}
