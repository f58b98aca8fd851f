/*
 * Tracks the vehicle against locally stored geofences in a long-running foreground service. Each
 * GPS fix from AppGps is tested against a shortlist of nearby geofences, and state changes produce
 * entry, exit, overtime and undertime events for the server, driver notifications, and start or
 * stop intents for GeofenceSpeedEventService. The shortlist is rebuilt on a background thread
 * after enough travel, on regaining a valid fix, and after server sync changes. That list is the
 * state shared by the GPS callback, the shortlisting task and the start-command handlers, and
 * accesses to it lock on the list object. Geofence definitions arrive through onSyncResponse and
 * are kept in a content provider, which every reload reads from; alarms, power events, external
 * geofence broadcasts and the settings observers all route their work through onStartCommand.
 */
package com.galritro.apac.tracking.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.Observer;

import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.device.UtilsKt;
import com.galritro.apac.common.drivernotification.GeofenceNotificationData;
import com.galritro.apac.common.drivernotification.models.AutoDismissType;
import com.galritro.apac.common.gps.AppGps;
import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.common.gps.GpsNotify;
import com.galritro.apac.common.gps.MovementData;
import com.galritro.apac.common.service.BaseService;
import com.galritro.apac.tracking.R;
import com.galritro.apac.tracking.TrackingApplication;
import com.galritro.apac.tracking.net.CommsReceiver;
import com.galritro.apac.tracking.notification.TrackingNotification;
import com.galritro.apac.tracking.settings.TrackingSettings;
import com.galritro.apac.tracking.util.GeofenceConstants;
import com.galritro.apac.tracking.util.GeofenceLogger;
import com.galritro.apac.tracking.util.SpeedEventsLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opengts.util.GeoPoint;

import timber.log.Timber;

public class GeofenceService extends BaseService implements GpsNotify, CommsReceiver {

    private static final String LOG_TAG = "GeofenceService";

    /**
     * When false, the per-fix and per-geofence debug lines in position handling and shortlisting
     * are skipped; errors, state changes and event sends are still logged.
     */
    boolean debugLogs = false;

    Handler handler = null;

    /**
     * True once a shortlist has been requested for the current run of valid fixes. It is reset on
     * any invalid or null fix, so the next valid fix rebuilds the shortlist around the new
     * position.
     */
    boolean shortlistedOnValidGps = false;
    /**
     * Geofences tested on every valid fix. It is read and changed from the GPS callback, the
     * shortlisting background thread and main-thread handlers, which is why each use synchronizes
     * on it. Entities in it are mutated in place and then persisted through updateGeofenceInDB.
     */
    private List<GeofenceEntity> shortlistedGeofences = new ArrayList<>();
    /**
     * Latest fix that passed validation. Its initial null location makes the transition methods
     * fall back to getDefaultGpsData until a real fix has been accepted.
     */
    private GpsData lastValidLocation = new GpsData(null, 0, 0);
    /**
     * Odometer reading at the last distance-triggered shortlist; -1 means no valid fix has been
     * seen yet, and the first valid fix only seeds it without triggering a rebuild.
     */
    private long lastOdometer = -1;

    AlarmManager alarmManager = null;

    /**
     * Whether this service last told the speed-event service to start. Only the start and stop
     * helpers change it, and the exit and delete paths check it before sending a stop.
     */
    boolean speedEventsStarted = false;
    /**
     * Number of consecutive fixes with poor HDOP or too few satellites; any good fix resets it to
     * zero.
     */
    int invalidGPSCount = 0;

    boolean geofenceDataCleared = false;
    boolean routeDataCleared = false;

    TrackingSettings settings = null;

    AppGps appGps = null;
    Utils deviceUtils = null;

    /**
     * Gates the MFT event and the driver notifications raised by local transitions. Geofence
     * events in sendGeofenceEvent also go out when only routeServiceEnabled is true.
     */
    boolean serviceEnabled = false;
    boolean routeServiceEnabled = false;

    /**
     * Last shortlisting task started; generateShortlist checks its status so that only one rebuild
     * runs at a time.
     */
    ShortlistGeofenceTask shortlistingTask;

    /**
     * Every non-null intent returns START_STICKY, so the system recreates the service after it is
     * killed; such a restart can arrive with a null intent, which does no work and answers
     * START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            String action = intent.getAction();
            if (action.equals("com.galritro.geofence.ACTION_PROCESS_EXTERNAL_GEOFENCE_NOTIFICATION")) {
                // The geofence comes as a parcel built by externalGeofenceReceiver. It is not
                // looked up in the store or the shortlist, and its notification is shown whatever
                // serviceEnabled is.
                GeofenceEntity geofence = intent.getParcelableExtra("com.galritro.geofence.EXTRA_GEOFENCE");
                String eventType = intent.getStringExtra("com.galritro.geofence.EXTRA_EVENT_TYPE");
                processGeofenceNotification(eventType, geofence);
            } else {
                if (!serviceEnabled) {
                    if (!routeDataCleared) {
                        routeDataCleared = true;
                    }
                    geofenceDataCleared = false;
                }

                // ACTION_SYNC comes from the repeating alarm and the settings observers,
                // ACTION_GEOFENCE_ON_IGN from the power receiver. Boot complete is handled like
                // ignition on. Unknown actions do nothing but still return START_STICKY.
                if (action.equals("com.galritro.geofence.ACTION_GENERATE_SHORTLIST")) {
                    generateShortlist();
                } else if ("com.galritro.geofence.ACTION_SYNC".equals(action)) {
                    sendMFTEvent();
                } else if ("com.galritro.geofence.ACTION_GEOFENCE_ON_IGN".equals(action)) {
                    onIgnitionOn();
                } else if ("com.galritro.geofence.ACTION_GEOFENCE_BOOT_COMPLETE".equals(action)) {
                    onBootComplete();
                }
            }
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Setup order matters here. serviceEnabled is read synchronously before onStartup, the alarm
     * and the GPS callback registration, so the first fixes and start commands see the right gate.
     * The stored geofences are loaded into the shortlist before the callback can deliver a fix.
     */
    @Override
    public void onCreate() {
        // Runs as a foreground service under notification id 1007 with the tracking notification,
        // so it keeps running while the app is in the background.
        startForeground(1007, TrackingNotification.getNotificationForService(this));

        ((TrackingApplication) getApplication()).comms.geofenceSyncReceiver = this;
        // The line above makes the comms layer hand server sync responses to onSyncResponse.
        // appGPS supplies both the fix callbacks and the odometer reported in events.
        appGps = ((TrackingApplication) getApplication()).appGPS;
        settings = new TrackingSettings(getApplicationContext());
        deviceUtils = new Utils(getApplicationContext());
        // Known before the first start commands (the boot IOR notifications), not only once the LiveData below delivers.
        serviceEnabled = settings.isGeofenceServiceEnabledSync() && !settings.getBoolean("disabled", "GEOFENCE");
        onStartup();
        scheduleCheck();
        appGps.registerCallback(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        registerReceiver(powerReceiver, filter);

        IntentFilter externalGeofenceFilter = new IntentFilter("ivu.GEOEN");
        externalGeofenceFilter.addAction("ivu.GEOEX");
        externalGeofenceFilter.addAction("ivu.GEOOT");
        externalGeofenceFilter.addAction("ivu.GEOUT");
        externalGeofenceFilter.addAction("ivu.IOR");
        registerReceiver(externalGeofenceReceiver, externalGeofenceFilter);

        // Recomputes the gate as "enabled and not switched off by the disabled setting". Only a
        // real change is logged. Switching on queues ACTION_SYNC, so an MFT event goes out at
        // once. Because onCreate already set serviceEnabled, a first delivery that matches it does
        // nothing.
        settings.isGeofenceServiceEnabled().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean enabled) {
                final boolean disabled = settings.getBoolean("disabled", "GEOFENCE");
                if (serviceEnabled != (enabled && !disabled)) {
                    serviceEnabled = enabled && !disabled;
                    GeofenceLogger.info(LOG_TAG, "Service Enabled: " + serviceEnabled);
                    if (serviceEnabled) {
                        UtilsKt.startServiceNow(GeofenceService.this, new Intent("com.galritro.geofence.ACTION_SYNC"));
                    }
                }
            }
        });

        // routeServiceEnabled starts false, so an initial true delivery counts as a change and
        // queues ACTION_SYNC. sendMFTEvent still sends only when serviceEnabled is true.
        settings.isRouteComplianceServiceEnabled().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean routeComplianceEnabled) {
                if (routeComplianceEnabled != routeServiceEnabled) {
                    GeofenceLogger.info(LOG_TAG, "Route Service Enabled: " + routeComplianceEnabled);
                    routeServiceEnabled = routeComplianceEnabled;
                    if (routeServiceEnabled) {
                        UtilsKt.startServiceNow(GeofenceService.this, new Intent("com.galritro.geofence.ACTION_SYNC"));
                    }
                }
            }
        });

        // One sync request right after creation, which sends an MFT event if geofencing is
        // enabled.
        UtilsKt.startServiceNow(this, new Intent("com.galritro.geofence.ACTION_SYNC"));

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        return null;
    }

    /**
     * Registers a repeating, inexact wakeup alarm that starts this service with ACTION_SYNC. The
     * alarmManager null check limits this to once per service instance. FLAG_UPDATE_CURRENT with
     * request code 0 reuses the same pending intent rather than adding a second one.
     */
    private void scheduleCheck() {
        GeofenceLogger.debug(LOG_TAG, "Scheduling geofence SYNC...");
        if (alarmManager == null) {
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent("com.galritro.geofence.ACTION_SYNC").setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
            // interval setting is in minutes
            long interval = settings.getInt("geofence.sync.interval", "GEOFENCE") * 60 * 1000;
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Example: with the setting at 15, the interval is 15 × 60 × 1000 = 900,000 ms. The
            // first sync comes about 15 minutes after creation and then roughly every 15 minutes,
            // with timing batched by the system.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+interval, interval, pendingIntent);
        }
    }

    /**
     * Loads every stored geofence, not only nearby ones, as the initial shortlist. Geofences that
     * were INSIDE before a restart are therefore tested on the first fix, before any shortlisting
     * task has run.
     */
    private void onStartup() {

        List<GeofenceEntity> currentGeofences = getAllLocalGeofences();

        synchronized (shortlistedGeofences) {
            shortlistedGeofences.clear();
            shortlistedGeofences = currentGeofences;

            for (GeofenceEntity geofence : currentGeofences) {
                if (geofence.getState().equals(GeofenceEntity.GeofenceState.INSIDE) || geofence.getState().equals(GeofenceEntity.GeofenceState.OUTSIDE)) {
                    // flag 1: point plausible, flag 2: point precise
                    geofence.clearFlag(1);
                    geofence.setFlag(2);
                }
            }
        }

        // Sends the speed service its generic start action; which geofence it should follow is
        // sent later by startSpeedEvents.
        initiateGeofenceSpeedEvents();
    }

    /**
     * Validates the fix, runs the inside/outside decision for each shortlisted geofence, then
     * decides whether the shortlist needs rebuilding. Called from onGPS for each non-null fix.
     */
    private void onPositionUpdate(final GpsData gpsData) {
        try {
            // A fix is poor when HDOP is above 4 or fewer than 3 satellites are used; HDOP of
            // exactly 4 with 3 satellites still passes.
            boolean hdopValid = !(gpsData.getHdop() > 4);
            boolean satelliteCountValid = gpsData.getNumSatellites() >= 3;

            if (!hdopValid || !satelliteCountValid) {
                invalidGPSCount++;
                // Poor fixes are tolerated until the count exceeds the threshold. With a threshold
                // of 3, the first three poor fixes keep their validity, and the fourth consecutive
                // one and every poor fix after it are marked invalid until a good fix resets the
                // count.
                if (invalidGPSCount > settings.getInt("invalid.gps.thershold", "GEOFENCE")) {
                    GeofenceLogger.debug(LOG_TAG, "Invalid location, HDOP:" + gpsData.getHdop() + " Sat:" + gpsData.getNumSatellites());
                    gpsData.setIsValid(false);
                }
            } else {
                invalidGPSCount = 0;
            }

            Timber.i("GeofenceService - gpsData.isValid()=" + gpsData.isValid() + " && gpsData.getLocation() != null=" + (gpsData.getLocation() != null));

            // Only a valid fix that carries a location runs the geofence tests; anything else goes
            // to the else branch below.
            if (gpsData.isValid() && gpsData.getLocation() != null) {
                GeoPoint point = new GeoPoint(gpsData.getLocation().getLatitude(), gpsData.getLocation().getLongitude());

                synchronized (shortlistedGeofences) {
                    if (shortlistedGeofences != null && shortlistedGeofences.size() > 0) {
                        if (debugLogs)
                            GeofenceLogger.debug(LOG_TAG, "Loc : " + point.toString() + " Odo:" + gpsData.getOdometer());

                        // Each shortlisted geofence is decided on its own, so overlapping
                        // geofences can each enter or exit on the same fix.
                        for (GeofenceEntity geofence : shortlistedGeofences) {
                            if (geofence.getGeoPolygon().isPointInside(point)) {
                                pointInside(geofence, gpsData);
                            } else {
                                pointOutside(geofence, gpsData);
                            }
                        }
                    } else {
                        if (debugLogs) GeofenceLogger.debug(LOG_TAG, "No shortlisted geofences, skipping geofence calculation");
                    }
                }
                if (lastOdometer == -1)
                    lastOdometer = gpsData.getOdometer();

                // Example: safety factor 500, lastOdometer 10,000 and a current reading of 10,520
                // give a difference of 520 ≥ 500, so the shortlist is rebuilt and lastOdometer
                // becomes 10,520. The same factor widens the shortlisting distance, so geofences
                // are listed before they are reached.
                long safetyFactor = settings.getInt("geofence.safety.factor", "GEOFENCE");
                if ((gpsData.getOdometer() - lastOdometer) >= safetyFactor) {
                    if (debugLogs)
                        GeofenceLogger.debug(LOG_TAG, "Generating shortlist on every " + safetyFactor + " meters travelled distance");

                    generateShortlist();

                    lastOdometer = gpsData.getOdometer();
                }
                // Stored after the tests, so the transition methods run by server sync use the
                // latest accepted position.
                lastValidLocation = gpsData;

                // On the first valid fix, both this check and the distance check above may ask for
                // a shortlist; generateShortlist ignores the second request while the first task
                // is still running.
                if (!shortlistedOnValidGps) {
                    if (debugLogs)
                        GeofenceLogger.debug(LOG_TAG, "Generating shortlist on valid gps");

                    generateShortlist();
                    shortlistedOnValidGps = true;
                }
            } else {

                // An unusable fix withdraws plausibility (flag 1) from every shortlisted geofence
                // and persists it, and forces a new shortlist on the next valid fix.
                clearAllPlausibleFlags();
                shortlistedOnValidGps = false;

            }
        } catch (Exception e) {
            // An exception only ends the handling of this fix; later fixes are still processed.
            Log.e(LOG_TAG, "Error processing location update: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the shortlist on an AsyncTask background thread from the stored geofences and the
     * current position. The list is emptied first and refilled one geofence at a time, so fixes
     * handled meanwhile see a partial or empty list. Without a location the list stays empty until
     * the next rebuild.
     */
    class ShortlistGeofenceTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                GeofenceLogger.debug(LOG_TAG, "Start of shortlisitng geofences...");

                String shortlistLog = "";
                long time = new Date().getTime();
                synchronized (shortlistedGeofences) {
                    shortlistedGeofences.clear();
                }
                Location currentLocation = AppGps.currentGps().getLocation();
                if ( currentLocation == null ) {
                    GeofenceLogger.debug(LOG_TAG, "Could not get current location, skipping shortlisting!");
                    return null;
                }

                // Fresh entities from the store replace the in-memory ones, so after a rebuild
                // each shortlisted geofence holds whatever state was last persisted.
                List<GeofenceEntity> geofences = getAllLocalGeofences();

                GeoPoint currentLoc = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                for (GeofenceEntity geofence : geofences) {
                    GeoPoint centroid = new GeoPoint(Double.valueOf(geofence.getCircleLat()), Double.valueOf(geofence.getCircleLng()));
                    // Example: 700 m from the centre with radius 300 and factor 500 gives −100, so
                    // it is shortlisted; at 1,200 m the result is 400 and it is left out. INSIDE
                    // geofences are kept at any distance so their exit can still be detected.
                    double calculatedDistance = currentLoc.metersToPoint(centroid) - geofence.getCircleRad() - settings.getInt("geofence.safety.factor", "GEOFENCE");
                    if (debugLogs)
                        GeofenceLogger.debug(LOG_TAG, geofence.getName() + " [Criteria: " + calculatedDistance + "]");
                    if (calculatedDistance <= 0 || geofence.getState().equals(GeofenceEntity.GeofenceState.INSIDE)) {
                        synchronized (shortlistedGeofences) {
                            shortlistedGeofences.add(geofence);
                            shortlistLog += " | " + geofence.getName();
                        }
                    } else if (geofence.getState().equals(GeofenceEntity.GeofenceState.OUTSIDE)) {
                        // A far geofence last known OUTSIDE becomes UNLISTED and is saved. When
                        // the vehicle comes back, pointInside treats it as an entry because its
                        // state is not INSIDE.
                        geofence.setState(GeofenceEntity.GeofenceState.UNLISTED);
                        updateGeofenceInDB(geofence);
                    }
                }

                synchronized (shortlistedGeofences) {
                    List<GeofenceEntity> routecompliancegeos = new ArrayList<>();
                    shortlistedGeofences.addAll(routecompliancegeos);
                    shortlistLog += " | " + "Route Compliance Geofence Count:" + routecompliancegeos.size();
                }

                GeofenceLogger.debug(LOG_TAG, "End shortlisitng... Shortlisted: " + shortlistLog);
                GeofenceLogger.debug(LOG_TAG, "=== Time to Shortlist: ===> " +
                        (new Date().getTime() - time) + " milliseconds");
            } catch (Exception e) {
                GeofenceLogger.debug(LOG_TAG, "Error generating shortlist! " + e.toString());
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * A request made while a task is RUNNING is dropped, not queued. A task that is still pending
     * or already finished lets a new one start.
     */
    private void generateShortlist() {
        if ( shortlistingTask != null && shortlistingTask.getStatus() == AsyncTask.Status.RUNNING ) {
            GeofenceLogger.debug(LOG_TAG, "Shortlisting task already running, not starting a new one!");
        } else {
            shortlistingTask = new ShortlistGeofenceTask();
            shortlistingTask.execute((Void) null);
        }
    }

    /**
     * Handles a fix inside a shortlisted geofence's polygon. Any state other than INSIDE (OUTSIDE,
     * UNLISTED, INIT) counts as an entry; an INSIDE geofence is only checked for overtime.
     */
    private void pointInside(GeofenceEntity geofence, GpsData gpsData) {
        Timber.i("GeofenceService - pointInside");
        if (debugLogs) GeofenceLogger.debug(LOG_TAG, "-> Point Inside : " + geofence.getName());

        geofence.setFlag(1);
        if (geofence.isFlagSet(2)) {
            geofence.clearFlag(1);
            geofence.clearFlag(2);
        }

        Timber.i("GeofenceService - pointInside - geofence=" + geofence.getName() + "  geofence.getState()=" + geofence.getState());

        if (!geofence.getState().equals(GeofenceEntity.GeofenceState.INSIDE)) {
            // Geofence entry
            Date date = new Date();
            geofence.setState(GeofenceEntity.GeofenceState.INSIDE);
            geofence.setEntryTime(date);
            geofence.setEntryOdo(gpsData.getOdometer());

            // This is the group id for grouping all entries and exits
            String grpId = "GEO" + deviceUtils.deviceImei() + date.getTime();
            // The group id is "GEO", the device id and the entry time in milliseconds. It is
            // stored on the geofence and sent with its entry, overtime, exit and undertime events
            // so they can be grouped, and it is cleared after the exit.
            geofence.setGrpId(grpId);

            // Persisted before the event is sent, so a restart after this point finds the geofence
            // INSIDE and does not report the entry again.
            updateGeofenceInDB(geofence);

            Timber.i("GeofenceService - geofence entry");
            sendGeofenceEvent(GeofenceConstants.EventType.ENTRY, geofence, gpsData, "Normal");

            if (serviceEnabled) {
                processGeofenceNotification("GEO-EN", geofence);
            }

            // Re-evaluates the speed geofence across every INSIDE shortlisted geofence, not only
            // this one; external geofences are skipped.
            startSpeedEvents(geofence.isExternalGeofence());
        } else if (geofence.getOtThrs() >= 0 && geofence.getTotalMinutesInside() > geofence.getOtThrs()) {
            // Geofence over time (flag 4: overtime already reported)
            if (!geofence.isFlagSet(4)) {
                // Overtime: a negative threshold disables it. With a threshold of 30, the first
                // fix after more than 30 minutes inside sends one OVERTIME event and sets flag 4.
                // Flag 4 is persisted and cleared only on exit, so later fixes send nothing more.
                sendGeofenceEvent(GeofenceConstants.EventType.OVERTIME, geofence, gpsData, null);

                if (serviceEnabled) {
                    processGeofenceNotification("GEO-OT", geofence);
                }

                geofence.setFlag(4);
                updateGeofenceInDB(geofence);
            }
        }
    }

    /**
     * Handles a fix outside a shortlisted geofence's polygon. Only an INSIDE geofence exits, and
     * its EXIT event and any UNDERTIME event share the entry's group id. In other states only the
     * flags are adjusted.
     */
    private void pointOutside(GeofenceEntity geofence, GpsData gpsData) {
        Timber.i("GeofenceService - pointOutside");
        if (debugLogs) GeofenceLogger.debug(LOG_TAG, "<- Point Outside : " + geofence.getName());

        geofence.setFlag(1);
        Timber.i("GeofenceService - pointOutside - geofence=" + geofence.getName() + "  geofence.getState()=" + geofence.getState());

        if (geofence.getState().equals(GeofenceEntity.GeofenceState.INSIDE)) {
            // Geofence exit
            geofence.setState(GeofenceEntity.GeofenceState.OUTSIDE);
            // Clearing flag 4 lets the next stay report overtime again.
            geofence.clearFlag(4);
            if (geofence.isFlagSet(2)) {
                geofence.clearFlag(1);
            }
            sendGeofenceEvent(GeofenceConstants.EventType.EXIT, geofence, gpsData, "Normal");

            Timber.i("GeofenceService - geofence exit");

            if (serviceEnabled) {
                processGeofenceNotification("GEO-EX", geofence);
            }

            // Undertime: leaving after 4 minutes with a threshold of 10 gives 4 < 10, so an
            // UNDERTIME event follows the EXIT. Leaving after 10 minutes or more sends none, and a
            // negative threshold disables the check.
            if (geofence.getUtThrs() >= 0 && geofence.getTotalMinutesInside() < geofence.getUtThrs()) {
                // Geofence under time
                sendGeofenceEvent(GeofenceConstants.EventType.UNDERTIME, geofence, gpsData, null);

                if (serviceEnabled) {
                    processGeofenceNotification("GEO-UT", geofence);
                }
            }

            // After the first exit following a restart, this leaves flag 1 set and flag 2 cleared,
            // the same end state as the inside path.
            if (geofence.isFlagSet(2)) {
                geofence.setFlag(1);
                geofence.clearFlag(2);
            }

            GeofenceEntity currentSpeedGeofence = GeofenceSpeedEventService.speedGeofence;

            Timber.i("GeofenceService - speedEventsStarted=" + speedEventsStarted + " - speedGeofence=" + currentSpeedGeofence + " - speedGeofence.getId() == geofence.getId()=" + (currentSpeedGeofence != null && currentSpeedGeofence.getId() == geofence.getId()));

            // The speed service is stopped only when it is following this geofence, matched by id;
            // no replacement geofence is chosen here.
            if (speedEventsStarted && currentSpeedGeofence != null && (currentSpeedGeofence.getId() == geofence.getId())) {
                stopSpeedEventsExit(geofence.isExternalGeofence());
            }
            // The group id is cleared only after every exit event has been sent, then the OUTSIDE
            // state is saved.
            geofence.setGrpId(null);
            updateGeofenceInDB(geofence);
        } else {
            if (geofence.isFlagSet(2)) {
                geofence.setFlag(1);
                geofence.clearFlag(2);
            }
        }
    }

    /**
     * Returns the INSIDE shortlisted geofence with the lowest non-negative speed threshold. For
     * example, 60 and 40 give the one with 40. On a tie the earlier geofence is kept, a threshold
     * of 0 qualifies, and the result is null when none apply.
     */
    private GeofenceEntity getSpeedEventsGeofence() {

        GeofenceEntity highPriorityGeofence = null;

        synchronized (shortlistedGeofences) {
            for (GeofenceEntity geofence : shortlistedGeofences) {
                if (GeofenceEntity.GeofenceState.INSIDE.equals(geofence.getState())) {
                    if (geofence.getSeThrsSpd() >= 0) {
                        if (highPriorityGeofence == null || highPriorityGeofence.getSeThrsSpd() > geofence.getSeThrsSpd()) {
                            highPriorityGeofence = geofence;
                        }
                    }
                }
            }
        }
        return highPriorityGeofence;
    }

    private void initiateGeofenceSpeedEvents() {
        UtilsKt.startServiceNow(this, new Intent("geofence.speedEvents.start"));
    }

    /**
     * Acts when the speed service follows no geofence, or when the best candidate differs from it
     * by id. The previous one is stopped with the overlap action before the new one starts. If the
     * service already follows the best candidate, or there is neither a current nor a candidate
     * geofence, nothing is sent.
     */
    private void startSpeedEvents(boolean external) {
        if (!external) {
            GeofenceEntity speedEventsGeofence = getSpeedEventsGeofence();
            GeofenceEntity currentSpeedGeofence = GeofenceSpeedEventService.speedGeofence;
            if (currentSpeedGeofence == null || (speedEventsGeofence != null && speedEventsGeofence.getId() != currentSpeedGeofence.getId())) {
                if (speedEventsStarted) {
                    stopSpeedEventsOverlap(external);
                }
                if (speedEventsGeofence != null) {
                    GeofenceLogger.debug(LOG_TAG, "Starting GeofenceSpeedEvents for : " + speedEventsGeofence.getName());
                    speedEventsStarted = true;
                    Timber.i("GeofenceService - startSpeedEvents - speedEventsStarted=" + speedEventsStarted);
                    Intent startIntent = new Intent("geofence.speedEvents.entry");
                    // The content URI is sent instead of the entity, so the speed service can load
                    // the geofence itself.
                    startIntent.putExtra("geofence", speedEventsGeofence.getURI());
                    UtilsKt.startServiceNow(this, startIntent);
                }
            }
        } else {
            GeofenceLogger.debug(LOG_TAG, "GeofenceSpeedEvents has been triggered by an EXTERNAL geofence, not starting the service!");
        }
    }

    /**
     * The three stop helpers differ only in the action sent, so the speed service can tell an
     * exit, an overlap and a deletion apart; each does nothing for external geofences.
     */
    private void stopSpeedEventsExit(boolean external) {
        if (!external) {
            GeofenceLogger.debug(LOG_TAG, "Stopping GeofenceSpeedEvents");
            speedEventsStarted = false;
            Timber.i("GeofenceService - stopSpeedEventsExit - speedEventsStarted=" + speedEventsStarted);
            UtilsKt.startServiceNow(this, new Intent("geofence.speedEvents.exit"));
        }
    }

    private void stopSpeedEventsOverlap(boolean external) {
        if (!external) {
            GeofenceLogger.debug(LOG_TAG, "Stopping GeofenceSpeedEvents - overlap");
            speedEventsStarted = false;
            Timber.i("GeofenceService - stopSpeedEventsOverlap - speedEventsStarted=" + speedEventsStarted);
            UtilsKt.startServiceNow(this, new Intent("geofence.speedEvents.overlap.exit"));
        }
    }

    private void stopSpeedEventsDelete(boolean external) {
        if (!external) {
            GeofenceLogger.debug(LOG_TAG, "Stopping GeofenceSpeedEvents - delete");
            speedEventsStarted = false;
            Timber.i("GeofenceService - stopSpeedEventsDelete - speedEventsStarted=" + speedEventsStarted);
            UtilsKt.startServiceNow(this, new Intent("geofence.speedEvents.delete.exit"));
        }
    }

    /**
     * Reached through ACTION_SYNC. The MFT event goes out only while geofencing itself is enabled;
     * route compliance alone only logs.
     */
    private void sendMFTEvent() {
        if (serviceEnabled) {
            GpsData gpsData = AppGps.currentGps();
            sendGeofenceEvent(GeofenceConstants.EventType.MFT, null, gpsData, null);
        } else if (!serviceEnabled && routeServiceEnabled) {
            GeofenceLogger.info(LOG_TAG, "Geofence is disabled but RouteCompliance is activated on this device. NOT sending MFT event.");
        } else {
            GeofenceLogger.info(LOG_TAG, "Geofence is disabled. NOT sending MFT event.");
        }
    }

    private void onBootComplete() {
        onIgnitionOn();
    }

    /**
     * Reads INSIDE geofences from the store rather than the shortlist, so it works before any
     * shortlisting. It raises driver notifications only and sends no server events.
     */
    private void onIgnitionOn() {
        // show ignition-on notifications for geofences the vehicle is inside
        List<GeofenceEntity> geofences = getAllGeofences(GeofenceEntity.GeofenceState.INSIDE.name());

        GeofenceLogger.info(LOG_TAG, "Processing " + geofences.size() + " INSIDE geofences on IGNITION ON");
        for (GeofenceEntity geofence : geofences) {
            if (serviceEnabled) {
                processGeofenceNotification("IOR", geofence);
            }
        }
    }

    /**
     * The geofence's notification field holds a JSON array of driver notification rules. Each rule
     * whose TriggerEvent equals eventType produces its own notification, so two matching rules
     * show two. A parse failure (bad JSON, unknown Mode, bad time) stops the remaining rules, but
     * the speed broadcast below still runs.
     */
    private void processGeofenceNotification(String eventType, GeofenceEntity eventGeofence) {

        Timber.i("GeofenceService - processGeofenceNotification");

        try {

            GeofenceNotificationData notification = null;

            // A null or empty rule list skips straight to the speed broadcast.
            if (eventGeofence.getNotification() != null && eventGeofence.getNotification().length() > 0) {
                JSONArray notifications = new JSONArray(eventGeofence.getNotification());

                for (int i = 0; i < notifications.length(); i++) {
                    JSONObject notificationData = notifications.getJSONObject(i);
                    if (notificationData.has("TriggerEvent") && notificationData.getString("TriggerEvent").equals(eventType)) {

                        notification = new GeofenceNotificationData();

                        String title = getString(R.string.geofence_alert);
                        notification.setTitle(title);

                        // Event types other than these five leave the title hint unset.
                        if (eventType.equals("GEO-EN")) {
                            //True Event Type is "Entering Geofence"
                            notification.setTitleHint(getString(R.string.geofence_entry, eventGeofence.getName()));
                        } else if (eventType.equals("GEO-EX")) {
                            //True Event Type is "Exiting Geofence"
                            notification.setTitleHint(getString(R.string.geofence_exit, eventGeofence.getName()));
                        } else if (eventType.equals("GEO-UT")) {
                            //True Event Type is "Undertime Geofence"
                            notification.setTitleHint(getString(R.string.geofence_under_time, eventGeofence.getName()));
                        } else if (eventType.equals("GEO-OT")) {
                            //True Event Type is "Overtime Geofence"
                            notification.setTitleHint(getString(R.string.geofence_over_time, eventGeofence.getName()));
                        } else if (eventType.equals("IOR")) {
                            //True Event Type is "In Geofence at key ON"
                            notification.setTitleHint(getString(R.string.geofence_at, eventGeofence.getName()));
                        }

                        if (notificationData.has("Message"))
                            notification.setMessage(notificationData.getString("Message"));

                        if (notificationData.has("RemindInterval")) {
                            notification.setInterval(notificationData.getInt("RemindInterval"));
                        }

                        // A bad Ptc or Document id only skips that reference; the notification is
                        // still shown.
                        if (notificationData.has("Ptc")) {
                            JSONObject ptcData = notificationData.getJSONObject("Ptc");
                            try {
                                notification.setPtcRef(String.valueOf(ptcData.getInt("Id")));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (notificationData.has("Document")) {
                            JSONObject documentData = notificationData.getJSONObject("Document");
                            try {
                                notification.setDocumentRef(String.valueOf(documentData.getInt("Id")));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (notificationData.has("ActivePeriods")) {
                            JSONObject activePeriodsData = notificationData.getJSONObject("ActivePeriods");
                            if (activePeriodsData.has(GeofenceConstants.NotificationPeriod.All.name())) {
                                JSONArray allADData = activePeriodsData.getJSONArray(GeofenceConstants.NotificationPeriod.All.name());
                                // An active period is taken only from the All key and only when it
                                // holds exactly two "HH:mm" strings; any other shape leaves the
                                // period unset.
                                if (allADData.length() == 2) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                    Date activePeriodStart = sdf.parse(allADData.getString(0));
                                    Date activePeriodEnd = sdf.parse(allADData.getString(1));

                                    Calendar cal = Calendar.getInstance();
                                    // Example: "22:00" to "06:00" has the end before the start, so
                                    // the period runs from today 22:00 to tomorrow 06:00, while
                                    // "08:00" to "17:00" stays on today. Only hour and minute are
                                    // set, so seconds and milliseconds keep the current time's
                                    // values.
                                    boolean rollover = activePeriodEnd.before(activePeriodStart);

                                    cal.set(Calendar.HOUR_OF_DAY, activePeriodStart.getHours());
                                    cal.set(Calendar.MINUTE, activePeriodStart.getMinutes());
                                    notification.setActivePeriodStart(cal.getTime());

                                    cal.set(Calendar.HOUR_OF_DAY, activePeriodEnd.getHours());
                                    cal.set(Calendar.MINUTE, activePeriodEnd.getMinutes());
                                    if (rollover) {
                                        cal.add(Calendar.DATE, 1);
                                    }
                                    notification.setActivePeriodEnd(cal.getTime());
                                }
                            }
                        }

                        // Mode defaults to DISMISS. An unknown name makes valueOf throw, which the
                        // outer handler catches. ACK_W_REMINDER needs RemindInterval, since getInt
                        // throws when it is missing, and does not require acknowledgement.
                        GeofenceConstants.NotificationMode mode = GeofenceConstants.NotificationMode.DISMISS;
                        if (notificationData.has("Mode"))
                            mode = GeofenceConstants.NotificationMode.valueOf(notificationData.getString("Mode"));

                        switch (mode) {
                            case ACK:
                                notification.setRequiresAck(true);
                                break;

                            case ACK_W_REMINDER:
                                notification.setRequiresAck(false);
                                notification.setInterval(notificationData.getInt("RemindInterval"));
                                break;

                            case DISMISS:
                                notification.setRequiresAck(false);
                                break;

                        }

                        // The full geofence JSON goes along as extra data for whoever handles the
                        // notification.
                        notification.setExtraData(eventGeofence.getGeofenceJson(false).toString());

                        // A notification that needs acknowledgement is never dismissed
                        // automatically; all others are shown as popups that dismiss themselves.
                        com.galritro.apac.tracking.util.UtilsKt.showGeofenceNotification(this, notification, notification.isRequiresAck() ? AutoDismissType.NEVER : AutoDismissType.AUTO_DISMISS_POPUP);
                    }
                }
            }
        } catch (Exception e) {
            GeofenceLogger.info(LOG_TAG, "Error parsing geofence notification: " + e.getMessage());
            e.printStackTrace();
        }

        // The speed limit is broadcast after every notification attempt, whether or not a rule
        // matched, so listeners get the current limit after each entry, exit or ignition-on event.
        broadcastGeofenceSpeed();
    }

    /**
     * Broadcasts the lowest positive speed threshold among INSIDE shortlisted geofences marked for
     * speed assist. For example, 50 and 30 give 30. Thresholds of 0 or below are ignored, and -1
     * is sent when nothing qualifies.
     */
    private void broadcastGeofenceSpeed() {

        Timber.i("GeofenceService - broadcastGeofenceSpeed");

        int minSpeedLimit = Integer.MAX_VALUE;

        synchronized (shortlistedGeofences) {
            for (GeofenceEntity shortlistedGeofence : shortlistedGeofences) {

                if (shortlistedGeofence.getUseInSpeedAssist()
                    && shortlistedGeofence.getState() == GeofenceEntity.GeofenceState.INSIDE) {

                    int speedLimit = shortlistedGeofence.getSeThrsSpd();
                    if (speedLimit > 0 && speedLimit < minSpeedLimit) {
                        minSpeedLimit = speedLimit;
                    }
                }
            }
        }

        if (minSpeedLimit == Integer.MAX_VALUE)
            minSpeedLimit = -1;

        Timber.i("GeofenceService - minSpeedLimit=" + minSpeedLimit);

        Intent speedAssistIntent = new Intent("action.geofence.speed.limit");
        speedAssistIntent.putExtra("extra.geofence.speed.limit", minSpeedLimit);

        sendBroadcast(speedAssistIntent);
    }


    /**
     * Builds and sends one geofence event through the comms layer. entryTrigger tells why an entry
     * or exit happened ("Normal", "Created", "Changed", "Deleted") and is used only for those two
     * types.
     */
    private void sendGeofenceEvent(GeofenceConstants.EventType eventType, GeofenceEntity geofence, GpsData gpsData, String entryTrigger) {

        Timber.i("GeofenceService - sendGeofenceEvent - eventType=" + eventType);

        try {
            // With both services disabled nothing is sent, MFT included.
            if (!serviceEnabled && !routeServiceEnabled) {
                Log.d(LOG_TAG, "Geofence not activated, Not sending " + eventType + " event to NextGen");
                return;
            }

            final JSONObject geofenceEvent = new JSONObject();
            Date currentDate = new Date();
            if (eventType == GeofenceConstants.EventType.MFT) {

                // The MFT event is built on a new thread because it reads every stored geofence.
                // The geofence argument is not used on this path and is null from sendMFTEvent.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            JSONObject geofenceEvent = new JSONObject();
                            geofenceEvent.put("RecordType", "GEO-MFT");

                            geofenceEvent.put("EventDateTime", deviceUtils.getDateTimeFormatter().format(new Date()));
                            geofenceEvent.put("GPS", deviceUtils.toJsonGps(gpsData));
                            geofenceEvent.put("Odo", appGps.getOdo());

                            JSONArray geofences = new JSONArray();
                            List<GeofenceEntity> entityList = getAllLocalGeofences();
                            for (GeofenceEntity entity : entityList) {
                                geofences.put(entity.getGeofenceJson(false));
                            }
                            geofenceEvent.put("Geofences", geofences);

                            GeofenceLogger.info(LOG_TAG, "Sending MFT Event to server (NextGen)");
                            ((TrackingApplication) getApplicationContext()).comms.sendEvent("geofence", geofenceEvent, "transtech.geofence");
                        } catch (Exception e) {
                            GeofenceLogger.debug(LOG_TAG, "Error sending geofence event! " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }.start();

            } else {
                // The disable.events setting suppresses every event type except MFT.
                if (settings.getBoolean("disable.events", "GEOFENCE")) {
                    GeofenceLogger.debug(LOG_TAG, "Geofence Events disabled, Not sending " + eventType + " event to NextGen");
                    return;
                }

                // From here on, geofence must be non-null; every caller of these event types
                // passes one.
                GeofenceLogger.debug(LOG_TAG, "=== " + eventType + " EVENT ===> : " + geofence.getName());

                geofenceEvent.put("GPS", deviceUtils.toJsonGps(gpsData));
                geofenceEvent.put("Odo", appGps.getOdo());
                geofenceEvent.put("EventDateTime", deviceUtils.getDateTimeFormatter().format(new Date()));
                geofenceEvent.put("GrpID", geofence.getGrpId());
                geofenceEvent.put("Pls", geofence.isFlagSet(1));
                geofenceEvent.put("GFence", geofence.getGeofenceJson(false));
                // This second put under Odo replaces the appGps.getOdo() value, so the event
                // carries the fix's odometer divided by 1000 with one decimal; for example 12,300
                // gives 12.3.
                geofenceEvent.put("Odo", GpsData.oneDecimalDigitFormat.format(gpsData.getOdometer() / 1000f));

                switch (eventType) {
                    case ENTRY:
                        geofenceEvent.put("RecordType", "GEO-EN");
                        geofenceEvent.put("Trig", entryTrigger);
                        break;

                    case EXIT:
                        geofenceEvent.put("RecordType", "GEO-EX");
                        geofenceEvent.put("Trig", entryTrigger);
                        // Dur is whole seconds since entry. Entry at 10:00:00 and now 10:25:30
                        // give 1,530. Every entry path sets entryTime before these events can
                        // occur.
                        geofenceEvent.put("Dur", (currentDate.getTime() - geofence.getEntryTime().getTime()) / 1000);
                        break;

                    case UNDERTIME:
                        geofenceEvent.put("RecordType", "GEO-UT");
                        geofenceEvent.put("Threshold", geofence.getUtThrs());
                        geofenceEvent.put("Dur", (currentDate.getTime() - geofence.getEntryTime().getTime()) / 1000);
                        break;

                    case OVERTIME:
                        geofenceEvent.put("RecordType", "GEO-OT");
                        geofenceEvent.put("Threshold", geofence.getOtThrs());
                        geofenceEvent.put("Dur", (currentDate.getTime() - geofence.getEntryTime().getTime()) / 1000);
                        geofenceEvent.put("EntryDateTime", deviceUtils.getDateTimeFormatter().format(geofence.getEntryTime()));
                        break;
                }

                GeofenceLogger.info(LOG_TAG, "Sending Event to server (NextGen). TYPE " + eventType);

                ((TrackingApplication) getApplicationContext()).comms.sendEvent("geofence", geofenceEvent, "transtech.geofence");
            }
        } catch (Exception e) {
            GeofenceLogger.debug(LOG_TAG, "Error sending geofence event! " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Clears flag 1 only where it is set and writes only those geofences back; it also runs from
     * onDestroy so no geofence stays plausible while the service is stopped.
     */
    private void clearAllPlausibleFlags() {
        synchronized (shortlistedGeofences) {
            if (shortlistedGeofences != null && shortlistedGeofences.size() > 0) {
                for (GeofenceEntity geofence : shortlistedGeofences) {
                    if (geofence.isFlagSet(1)) {
                        geofence.clearFlag(1);
                        updateGeofenceInDB(geofence);
                    }

                }
            }
        }
    }

    /**
     * A null fix only resets shortlistedOnValidGps. Unlike an invalid fix, it leaves the plausible
     * flags untouched.
     */
    @Override
    public void onGPS(GpsData gps) {
        if (gps != null) {
            onPositionUpdate(gps);
        } else {
            if (shortlistedOnValidGps) {
                shortlistedOnValidGps = false;
            }
        }
    }

    @Override
    public void onMovement(MovementData data) {
    }

    /**
     * Connecting power is treated as ignition on and handled through a start command.
     */
    private BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                SpeedEventsLogger.info(LOG_TAG, "Power Connected, Starting service.");
                UtilsKt.startServiceNow(context, new Intent("com.galritro.geofence.ACTION_GEOFENCE_ON_IGN"));
            } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            }
        }
    };

    /**
     * Turns external geofence broadcasts into notification requests. RecordType becomes the event
     * type given to processGeofenceNotification, so it has to match the TriggerEvent values in the
     * geofence's notification rules.
     */
    private BroadcastReceiver externalGeofenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String eventType;
                String grpId = null;
                JSONArray geofences = new JSONArray();
                JSONObject geofenceResponse = new JSONObject(intent.getStringExtra("ivu.response.extra"));

                eventType = geofenceResponse.getString("RecordType");
                if (geofenceResponse.has("GrpID")) {
                    grpId = geofenceResponse.getString("GrpID");
                }
                // The ivu.IOR action carries GFence as an array. The other actions carry it as a
                // string holding one JSON object, which is parsed again here.
                if (intent.getAction().equals("ivu.IOR")) {
                    geofences = geofenceResponse.getJSONArray("GFence");
                } else {
                    geofences.put(new JSONObject(geofenceResponse.getString("GFence")));
                }

                for(int i=0; i < geofences.length(); i++) {
                    final JSONObject externalGeofence = geofences.getJSONObject(i);
                    GeofenceEntity geofenceEntity = new GeofenceEntity(externalGeofence);
                    if (grpId != null) {
                        geofenceEntity.setGrpId(grpId);
                    }
                    // Each geofence goes back through onStartCommand as its own intent with a
                    // parcelable extra, so the notification is built in the service's start
                    // handling rather than inside this receiver.
                    Intent processExternalGeofenceEvent = new Intent("com.galritro.geofence.ACTION_PROCESS_EXTERNAL_GEOFENCE_NOTIFICATION");
                    processExternalGeofenceEvent.putExtra("com.galritro.geofence.EXTRA_GEOFENCE", geofenceEntity);
                    processExternalGeofenceEvent.putExtra("com.galritro.geofence.EXTRA_EVENT_TYPE", eventType);
                    UtilsKt.startServiceNow(context, processExternalGeofenceEvent);
                }
            } catch (JSONException e) {
                // Only JSON errors are caught here; the geofences handed on before the error are
                // still processed.
                GeofenceLogger.error(LOG_TAG, "Error processing External Geofence" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Applies a server sync response in two passes, every DELETE first and every other command
     * after. Example: [ADD 7, DELETE 7] deletes 7 first, then the ADD finds no stored row and
     * inserts 7 as new. One shortlist rebuild follows both passes if anything changed.
     */
    @Override
    public void onSyncResponse(String responseData) {
        try {
            boolean requiresShortList = false;
            JSONObject response = new JSONObject(responseData);

            // Only process responses that contain a Geofences block
            if (response.has("Geofences")) {
                JSONArray geofences = response.getJSONArray("Geofences");

                for (int i = 0; i < geofences.length(); i++) {
                    JSONObject geofenceData = geofences.getJSONObject(i);
                    if (geofenceData.getString("Command").equals("DELETE")) {
                        //process deleted geofences first
                        boolean processed = processGeofence(geofenceData);
                        if (processed) {
                            requiresShortList = true;
                        }
                    }
                }

                for (int i = 0; i < geofences.length(); i++) {
                    JSONObject geofenceData = geofences.getJSONObject(i);
                    if (!geofenceData.getString("Command").equals("DELETE")) {
                        boolean processed = processGeofence(geofenceData);
                        if (processed) {
                            requiresShortList = true;
                        }
                    }
                }
                if (requiresShortList) {
                    generateShortlist();
                }
            }
            else {
                GeofenceLogger.debug(LOG_TAG, "Not processing remote geofences because the response doesn't contain Geofences!");
            }
        } catch (JSONException e) {
            GeofenceLogger.debug(LOG_TAG, "Error processing remote geofences!");
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        clearAllPlausibleFlags();
        unregisterReceiver(powerReceiver);
        unregisterReceiver(externalGeofenceReceiver);
        appGps.unRegisterCallback(this);
        super.onDestroy();
    }

    /**
     * Applies one server geofence entry. For a known id, only the keys present overwrite the
     * stored values, except that a missing DriverNotification clears the rules. A SpeedEvent block
     * needs all three speed keys; any JSON error skips the whole entry and returns false.
     */
    private boolean processGeofence(JSONObject geofenceData) {
        boolean requiresShortList = false;
        try {
            GeofenceEntity geofenceEntity = new GeofenceEntity();

            geofenceEntity.setId(geofenceData.getInt("Id"));
            GeofenceEntity existing = getGeofenceById(geofenceEntity.getId());
            if (existing != null) {
                // a copy of its own, so existing keeps the stored values to compare with
                geofenceEntity = getGeofenceById(geofenceEntity.getId());
            }

            if (geofenceData.has("Version"))
                geofenceEntity.setVersion(geofenceData.getInt("Version"));
            if (geofenceData.has("Name"))
                geofenceEntity.setName(geofenceData.getString("Name"));
            if (geofenceData.has("Category"))
                geofenceEntity.setCategory(geofenceData.getString("Category"));
            if (geofenceData.has("CircleLat"))
                geofenceEntity.setCircleLat(String.valueOf(geofenceData.getDouble("CircleLat")));
            if (geofenceData.has("CircleLng"))
                geofenceEntity.setCircleLng(String.valueOf(geofenceData.getDouble("CircleLng")));
            if (geofenceData.has("CircleRad"))
                geofenceEntity.setCircleRad(geofenceData.getInt("CircleRad"));
            if (geofenceData.has("Def"))
                geofenceEntity.setDef(geofenceData.getString("Def"));
            if (geofenceData.has("Overtime")) {
                JSONObject otData = geofenceData.getJSONObject("Overtime");
                geofenceEntity.setOtThrs(otData.getInt("Threshold"));
            }
            if (geofenceData.has("Undertime")) {
                JSONObject utData = geofenceData.getJSONObject("Undertime");
                geofenceEntity.setUtThrs(utData.getInt("Threshold"));
            }
            if (geofenceData.has("SpeedEvent")) {
                JSONObject seData = geofenceData.getJSONObject("SpeedEvent");
                geofenceEntity.setSeOffSetSpd(seData.getInt("OffsetSpd"));
                geofenceEntity.setSeSpdDur(seData.getInt("SpdDur"));
                geofenceEntity.setSeThrsSpd(seData.getInt("ThrsSpd"));
                if (seData.has("SpdAssist")) {
                    geofenceEntity.setUseInSpeedAssist(seData.getBoolean("SpdAssist"));
                }
            }
            if (geofenceData.has("DriverNotification")) {
                geofenceEntity.setNotification(geofenceData.getJSONArray("DriverNotification").toString());
            } else {
                geofenceEntity.setNotification(null);
            }

            String operation = geofenceData.getString("Command");
            // Commands are matched by suffix, so any command ending in DELETE or ADD counts. Other
            // commands change nothing and return false, as does a DELETE for an unknown id.
            if (operation.endsWith("DELETE")) {
                GeofenceEntity geofence = getGeofenceById(geofenceEntity.getId());
                if (geofence != null) {
                    // mark the geofence as deleted
                    geofence.setFlag(16);
                    transitionAndDeleteGeofence(geofence);
                    requiresShortList = true;
                }
            } else if (operation.endsWith("ADD")) {
                if (existing != null) {
                    transitionAndUpdateGeofence(geofenceEntity, existing);
                    requiresShortList = true;
                } else {
                    // A new geofence starts as INIT and joins the shortlist at once, so the next
                    // fix already tests it. The shortlist holds this same object, so a state set
                    // by transitionAndInsertGeofence is what the shortlist sees.
                    geofenceEntity.setState(GeofenceEntity.GeofenceState.INIT);
                    synchronized (shortlistedGeofences) {
                        shortlistedGeofences.add(geofenceEntity);
                    }
                    transitionAndInsertGeofence(geofenceEntity);
                    requiresShortList = true;
                }
            }
        } catch (JSONException e) {
            GeofenceLogger.debug(LOG_TAG, "Error processing Geofence! : " + e.getMessage());
            e.printStackTrace();
        }
        return requiresShortList;
    }

    /**
     * Builds a fix at latitude -1 and longitude -1 with the current time and -1 speed, altitude
     * and constructor arguments. It is used when no valid fix has been stored, and polygon tests
     * run against that point.
     */
    private GpsData getDefaultGpsData() {
        Location location = new Location("Default");
        location.setLatitude(-1);
        location.setLongitude(-1);
        location.setTime(System.currentTimeMillis());
        location.setSpeed(-1);
        location.setAltitude(-1);
        return new GpsData(location, -1, -1);
    }

    /**
     * If the last accepted position is inside the new geofence, it becomes INSIDE with a new entry
     * time and group id, and an ENTRY event with trigger "Created" is sent; no driver notification
     * is raised. The row is inserted either way, and an outside geofence keeps INIT.
     */
    private void transitionAndInsertGeofence(GeofenceEntity geofenceEntity) {
        GpsData gpsData = lastValidLocation;
        if (gpsData == null || gpsData.getLocation() == null) {
            gpsData = getDefaultGpsData();
        }
        GeoPoint point = new GeoPoint(gpsData.getLocation().getLatitude(), gpsData.getLocation().getLongitude());

        if (geofenceEntity.getGeoPolygon().isPointInside(point)) {
            Date date = new Date();
            geofenceEntity.clearFlag(1);
            geofenceEntity.setState(GeofenceEntity.GeofenceState.INSIDE);
            geofenceEntity.setEntryTime(date);

            String grpId = "GEO" + deviceUtils.deviceImei() + date.getTime();
            geofenceEntity.setGrpId(grpId);

            sendGeofenceEvent(GeofenceConstants.EventType.ENTRY, geofenceEntity, gpsData, "Created");
        }

        insertGeofenceInDB(geofenceEntity);

        // Start/Adjust Geofence Speed Events
        startSpeedEvents(false);

    }

    /**
     * geofenceEntity is the updated copy and existing holds the stored state before the change. An
     * entry is reported only from OUTSIDE; an INIT or UNLISTED geofence found inside is left for
     * pointInside on the next fix.
     */
    private void transitionAndUpdateGeofence(GeofenceEntity geofenceEntity, GeofenceEntity existing) {
        GpsData gpsData = lastValidLocation;
        if (gpsData == null || gpsData.getLocation() == null) {
            gpsData = getDefaultGpsData();
        }
        GeoPoint point = new GeoPoint(gpsData.getLocation().getLatitude(), gpsData.getLocation().getLongitude());

        boolean entryFlag = false;
        boolean exitFlag = false;

        if (geofenceEntity.getGeoPolygon().isPointInside(point)) {
            if (existing.getState().equals(GeofenceEntity.GeofenceState.OUTSIDE)) {
                entryFlag = true;
            }
        } else {
            if (existing.getState().equals(GeofenceEntity.GeofenceState.INSIDE)) {
                exitFlag = true;
            }
        }

        if (entryFlag) {
            Date date = new Date();
            geofenceEntity.clearFlag(1);
            geofenceEntity.setState(GeofenceEntity.GeofenceState.INSIDE);
            geofenceEntity.setEntryTime(date);

            String grpId = "GEO" + deviceUtils.deviceImei() + date.getTime();
            geofenceEntity.setGrpId(grpId);

            sendGeofenceEvent(GeofenceConstants.EventType.ENTRY, geofenceEntity, gpsData, "Changed");

            // Start/Adjust Geofence Speed Events
            startSpeedEvents(false);
        } else if (exitFlag) {
            // On exit, the UNDERTIME check runs before EXIT, both with trigger "Changed", and the
            // group id is cleared only after both are sent.
            if (geofenceEntity.getUtThrs() >= 0 && geofenceEntity.getTotalMinutesInside() < geofenceEntity.getUtThrs()) {
                sendGeofenceEvent(GeofenceConstants.EventType.UNDERTIME, geofenceEntity, gpsData, null);
            }
            geofenceEntity.clearFlag(1);
            geofenceEntity.setState(GeofenceEntity.GeofenceState.OUTSIDE);
            sendGeofenceEvent(GeofenceConstants.EventType.EXIT, geofenceEntity, gpsData, "Changed");

            geofenceEntity.setGrpId(null);

            GeofenceEntity currentSpeedGeofence = GeofenceSpeedEventService.speedGeofence;
            if (speedEventsStarted && currentSpeedGeofence != null && (currentSpeedGeofence.getId() == geofenceEntity.getId())) {
                stopSpeedEventsExit(false);
            }
        }

        updateGeofenceInDB(geofenceEntity);

        // Start/Adjust Geofence Speed Events
        if (geofenceEntity.getSeThrsSpd() != existing.getSeThrsSpd()) {
            // Speed events are re-evaluated after an entry and whenever the speed threshold
            // differs from the stored one.
            startSpeedEvents(false);
        }
    }

    /**
     * Reports an exit for an INSIDE geofence being deleted, with any undertime first and trigger
     * "Deleted", then removes the row. Removal from the shortlist uses equals, because existing is
     * read freshly from the store and is not the shortlisted instance.
     */
    private void transitionAndDeleteGeofence(GeofenceEntity existing) {
        GpsData gpsData = lastValidLocation;
        if (gpsData == null || gpsData.getLocation() == null) {
            gpsData = getDefaultGpsData();
        }

        synchronized (shortlistedGeofences) {
            shortlistedGeofences.remove(existing);
        }
        if (existing.getState().equals(GeofenceEntity.GeofenceState.INSIDE)) {
            if (existing.getUtThrs() >= 0 && existing.getTotalMinutesInside() < existing.getUtThrs()) {
                sendGeofenceEvent(GeofenceConstants.EventType.UNDERTIME, existing, gpsData, null);
            }

            GeofenceEntity currentSpeedGeofence = GeofenceSpeedEventService.speedGeofence;
            // The speed service gets the delete action rather than the exit action, and only when
            // it is following this geofence.
            if (speedEventsStarted && currentSpeedGeofence != null && (currentSpeedGeofence.getId() == existing.getId())) {
                stopSpeedEventsDelete(false);
            }

            existing.clearFlag(1);
            existing.setState(GeofenceEntity.GeofenceState.OUTSIDE);

            sendGeofenceEvent(GeofenceConstants.EventType.EXIT, existing, gpsData, "Deleted");
            existing.setGrpId(null);
        }
        // UNLISTED is set on the entity just before its row is removed.
        existing.setState(GeofenceEntity.GeofenceState.UNLISTED);
        deleteGeofenceInDB(existing);

    }

    /**
     * Every geofence maps to the normal geofence URI; the argument does not change the result.
     */
    private Uri getGeofenceUri(GeofenceEntity geofenceEntity) {
        return GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE;
    }

    /**
     * Rows are matched by _id against the geofence id, in this helper and in the update below.
     */
    private void deleteGeofenceInDB(GeofenceEntity geofenceEntity) {
        getContentResolver().delete(GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE, "_id=?",
                new String[] {String.valueOf(geofenceEntity.getId())});
    }

    private void updateGeofenceInDB(GeofenceEntity geofenceEntity) {
        getContentResolver().update(getGeofenceUri(geofenceEntity), geofenceEntity.toContent(), "_id=?",
                new String[] {String.valueOf(geofenceEntity.getId())});
    }

    private void insertGeofenceInDB(GeofenceEntity geofenceEntity) {
        getContentResolver().insert(GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE, geofenceEntity.toContent());
    }

    /**
     * Returns every stored row as new objects on each call; in-memory changes that were not
     * persisted do not appear.
     */
    private List<GeofenceEntity> getAllLocalGeofences()  {
        List<GeofenceEntity> expandedGeofences = new ArrayList<>();
        Cursor cursor = getContentResolver().query(GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE,
                null, null, null, null);
        while (cursor.moveToNext()) {
            GeofenceEntity entity = new GeofenceEntity(cursor);
            expandedGeofences.add(entity);
        }
        cursor.close();
        return expandedGeofences;
    }

    /**
     * Filters on the STATE column by enum name, for example "INSIDE".
     */
    private List<GeofenceEntity> getAllGeofences(String state) {
        List<GeofenceEntity> expandedGeofences = new ArrayList<>();
        Cursor cursor = getContentResolver().query(GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE,
                null, "STATE=?", new String[] {state}, null);
        while(cursor.moveToNext()) {
            expandedGeofences.add(new GeofenceEntity(cursor));
        }
        cursor.close();
        return expandedGeofences;
    }

    /**
     * Returns the first row with this id, or null. Each call builds a new instance, which
     * processGeofence relies on to keep separate stored and updated copies.
     */
    private GeofenceEntity getGeofenceById(int id) {
        Cursor cursor = getContentResolver().query(GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE,
                null, "_id=?", new String[] {String.valueOf(id)}, null);
        GeofenceEntity entity = null;
        if(cursor.moveToNext()) {
            entity = new GeofenceEntity(cursor);
        }
        cursor.close();
        return entity;
    }

}
