/*
 * Runs a foreground service that batches valid GPS fixes and periodically sends them as
 * gzip-compressed CBOR position reports (PR). It also sends JSON comms-status (CSR), ignition
 * input (IOR), trip summary (SUM) and alarm (AR) records through the application's comms object.
 * Fixes arrive through onGPS into a shared static set, and a Handler-posted runnable drains that
 * set every prInterval seconds. Each reschedule is gated by power state, the power-ignore setting,
 * the service-enabled flag and the disabled flag, which LiveData observers registered in onCreate
 * keep current. Power broadcasts set ignitionState, which selects the IOR/SUM content and the CSR
 * interval. When no user is logged in and alerts are enabled, movement callbacks raise a driver
 * alert, schedule a second alert and alarm, and time a logged-off movement event that is stored in
 * settings.
 */
package com.galritro.apac.tracking.gpstracking;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import au.net.transtech.cbor.CborBuilder;
import au.net.transtech.cbor.builder.MapBuilder;
import au.net.transtech.cbor.model.NumberItem;

import com.galritro.apac.common.authentication.TNUserManager;
import com.galritro.apac.common.db.model.Config;
import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.drivernotification.GeofenceNotificationData;
import com.galritro.apac.common.drivernotification.models.AutoDismissType;
import com.galritro.apac.common.gps.AppGps;
import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.common.gps.GpsNotify;
import com.galritro.apac.common.gps.MovementData;
import com.galritro.apac.common.net.CommsConstants;
import com.galritro.apac.common.net.CommsMessage;
import com.galritro.apac.common.user.User;
import com.galritro.apac.tracking.R;
import com.galritro.apac.tracking.TrackingApplication;
import com.galritro.apac.tracking.notification.TrackingNotification;
import com.galritro.apac.tracking.settings.TrackingSettings;
import com.galritro.apac.tracking.util.GpsTrackingLogger;
import com.galritro.apac.tracking.util.TrackingConstants;
import com.galritro.apac.tracking.util.UtilsKt;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Being a LifecycleService lets the LiveData observers in onCreate use the service itself as their
 * owner. Registering with AppGps in onCreate makes it receive onGPS and onMovement callbacks.
 */
public class GPSTrackingService extends LifecycleService implements GpsNotify {

    /**
     * Handler delays in milliseconds; 4*60*60*1000 = 14,400,000, which fits comfortably in an int.
     */
    private static final int COMMS_STATUS_REC_INTERVAL_IGN_ON = 4 * 60 * 60 * 1000; //4 hours
    private static final int COMMS_STATUS_REC_INTERVAL_IGN_OFF = 15 * 60 * 1000; //15 minutes
    /**
     * Static and shared between onGPS and prRunnable, which both synchronize on the set itself.
     * Insertion order is preserved, so the last element is the newest fix; sendPR relies on this
     * for the report timestamp.
     */
    private static final LinkedHashSet<GpsData> latestGpsDataList = new LinkedHashSet<>();
    private static final String LOG_TAG = "GPS Tracking";
    private static DateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyy");
    private static DateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");
    /**
     * Mirrors whether external power is connected. It is seeded in onCreate, updated by
     * powerReceiver, and read for the CSR interval, the CSR/IOR Ign flag and the first-start IOR.
     */
    private static boolean ignitionState = false;
    /**
     * Formats the backup battery voltage in volts, e.g. 4123 mV / 1000 gives "4.123".
     */
    public final static DecimalFormat threeDecimalDigitFormat = new DecimalFormat("0.000");

    static {
        // Both formatters render in UTC rather than the device's time zone.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private Utils utils = null;
    private AppGps appGps = null;
    private TrackingSettings settings = null;
    /**
     * Created during field initialisation, so it binds to the looper of the thread that constructs
     * the service, and prRunnable runs there.
     */
    private Handler handler = new Handler();
    /**
     * Transmit interval in seconds. It is -1 until onCreate reads "transmit.interval", and
     * schedulePRRecord multiplies it by 1000.
     */
    private int prInterval = -1;
    /**
     * When true, PRs are scheduled whether or not power is connected.
     */
    private boolean ignorePower = false;
    private boolean isDisabled = false;
    /**
     * Lets only the first change of serviceEnabled trigger the start-up IOR.
     */
    private boolean firstStart = true;
    /**
     * Set once any movement alert has been shown. It is cleared only by
     * resetMovementAlertCriteria.
     */
    private boolean alertOnceShown;
    private boolean alertTwiceShown;
    private Handler movementAlertHandler = new Handler();
    /**
     * Set from the service-status LiveData. sendPR, sendCSRRecord, sendIOandSUMRecord and
     * schedulePRRecord all check it together with isDisabled.
     */
    boolean serviceEnabled = false;
    private boolean movementDelayAlertShown;
    /**
     * Stops scheduleSecondMovementAlert from posting more than once per alert episode. It stays
     * true after the alert fires, until criteria are reset.
     */
    private boolean secondAlertScheduled;

    /**
     * True when the enabled-services list contains a service that requires login. With it false,
     * showMovementAlert does nothing, so no second alert, alarm or movement event follows.
     */
    boolean alertsEnabled = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * PR2
     */
    private void sendPR(List<GpsData> gpsDataList) {
        if (serviceEnabled && !isDisabled) {
            if (gpsDataList.isEmpty()) {
                GpsTrackingLogger.error(LOG_TAG, "GpsData list is empty! not sending the position update...");
                return;
            }

            CommsMessage message = new CommsMessage(UUID.randomUUID().toString());

            String imei = utils.deviceImei();
            long currentTimeMillis = new Date().getTime();
            // Uses the newest fix's location time, e.g. fixes at 10:00:05 and 10:00:35 stamp the
            // report with 10:00:35. It falls back to the current time when that fix has no
            // location.
            long timeStamp = !gpsDataList.isEmpty() && gpsDataList.get(gpsDataList.size() - 1).getLocation() != null ?
                    gpsDataList.get(gpsDataList.size() - 1).getLocation().getTime() :
                    currentTimeMillis;

            MapBuilder<CborBuilder> builder = new CborBuilder()
                    .addMap()
                    .put("T", _toCborTimestamp(timeStamp))
                    .put("D", imei)
                    .put("M", "PR")
                    .put("O", appGps.getOdo())
                    .put("G", utils.toCborGps(gpsDataList));

            // The user is optional: both the U field and the userId header are added only when
            // someone is logged in.
            User user = TNUserManager.Companion.getLoggedInUser(this);
            if (user != null) {
                builder.put("U", _toCborID(user.getId()));
            }

            // end() closes the map, and buildGzip produces the compressed bytes that the
            // messageFormat header declares.
            message.setBody(builder.end().buildGzip());

            Map<String, String> headers = new HashMap<>();
            headers.put("applicationName", "Tracking");
            headers.put("applicationVersion", "1.8.5");
            headers.put("messageType", "transtech.pr2");
            headers.put("messageVersion", "1.0.0");
            headers.put("messageFormat", "application/cbor+gzip");
            headers.put("deviceId", imei);
            if (user != null) {
                headers.put("userId", String.valueOf(user.getId()));
            }
            message.setHeaders(headers);
            message.setRoutingKey("tracking.pr2");

            // The logged interval describes the post that prRunnable adds after this send,
            // provided schedulePRRecord's gates still pass.
            GpsTrackingLogger.info(LOG_TAG, "Sending PR Now. " + "Next in: " + prInterval + " seconds");

            ((TrackingApplication) getApplication()).comms.sendEvent(message);
        } else {
            GpsTrackingLogger.debug(LOG_TAG, "GPS Tracking not activated, Not sending PR to NextGen");
        }
    }

    /**
     * Wraps the numeric user id as a CBOR number tagged 39.
     */
    private NumberItem _toCborID(long userId) {
        NumberItem item = new NumberItem(userId);
        item.setTag(39);
        return item;
    }

    /**
     * Converts to whole seconds by truncating division, e.g. 12,345,678 ms becomes 12,345 s. It is
     * tagged 1, the CBOR tag for epoch-based date/time.
     */
    private NumberItem _toCborTimestamp(long millis) {
        NumberItem item = new NumberItem(millis / 1000L);
        item.setTag(1);
        return item;
    }

    private PendingIntent getGPSCreateRecordIntent() {
        return PendingIntent.getService(this, 0, new Intent("com.galritro.gps.action.SEND_PR"), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Snapshots and clears the shared set under its lock, so fixes that arrive during the send go
     * into the next batch. Rescheduling from inside makes this a repeating timer. Once a
     * schedulePRRecord gate fails, the chain stops until another caller schedules again.
     */
    private Runnable prRunnable = new Runnable() {
        @Override
        public void run() {
            // The lock is held through sending and rescheduling, so a concurrent onGPS waits until
            // they finish.
            synchronized (latestGpsDataList) {
                ArrayList<GpsData> copiedList = new ArrayList<>(latestGpsDataList);
                latestGpsDataList.clear();
                sendPR(copiedList);
                schedulePRRecord();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Fields are assigned before registerCallback, so GPS and movement callbacks can rely on
        // utils, appGps and settings being set.
        utils = new Utils(this);
        appGps = ((TrackingApplication) getApplication()).appGPS;
        settings = new TrackingSettings(this);
        appGps.registerCallback(this);

        ignorePower = settings.getBoolean("power.ignore", "TRACKING");
        prInterval = settings.getInt("transmit.interval", "TRACKING");

        GpsTrackingLogger.info(LOG_TAG, "Service Created IgnorePower: " + ignorePower + " Interval " + prInterval + " Seconds");

        boolean isPowerConnected = UtilsKt.isPowerConnected(this);
        // Ignition is taken to be on whenever external power is connected at creation.
        ignitionState = isPowerConnected;
        // serviceEnabled is still false at this point, so schedulePRRecord returns without
        // posting. PRs actually start when the service-status observer below sees true.
        if (!ignorePower && isPowerConnected) {
            GpsTrackingLogger.debug(LOG_TAG, "Scheduling PR");
            schedulePRRecord();
        }

        LiveData<Config> intervalConfig = settings.getConfig("TRACKING", "transmit.interval");
        // Reacts only when the parsed value differs from prInterval. A non-numeric value makes
        // Integer.parseInt throw out of onChanged.
        intervalConfig.observe(this, new Observer<Config>() {
            @Override
            public void onChanged(Config config) {
                if (config != null) {
                    int value = Integer.parseInt(config.getValue());
                    if (prInterval != value) {
                        prInterval = value;
                        GpsTrackingLogger.info(LOG_TAG,
                                "INTERVAL SETTING UPDATED!! " + "NEW VALUE: " + prInterval + " Scheduling PR");
                        // Cancelling first leaves exactly one pending post that uses the new
                        // delay, because schedulePRRecord does not remove an existing post.
                        cancelCreateRecord();
                        GpsTrackingLogger.debug(LOG_TAG, "Scheduling PR");
                        schedulePRRecord();
                    }
                }
            }
        });


        LiveData<Config> powerConfig = settings.getConfig("TRACKING", "power.ignore");
        powerConfig.observe(this, new Observer<Config>() {
            @Override
            public void onChanged(Config config) {
                if (config != null) {
                    // Boolean.parseBoolean yields true only for "true" ignoring case; any other
                    // value, including null, gives false.
                    boolean ignore = Boolean.parseBoolean(config.getValue());
                    if (ignorePower != ignore) {
                        ignorePower = ignore;
                        GpsTrackingLogger.info(LOG_TAG,
                                "IGNORE POWER SETTING UPDATED!! " + "NEW VALUE: " + ignorePower);
                        // Turning ignore on starts PRs immediately. Turning it off stops them only
                        // when unpowered; while powered, the existing chain keeps running.
                        if (ignorePower) {
                            cancelCreateRecord();
                            GpsTrackingLogger.debug(LOG_TAG, "Scheduling PR");
                            schedulePRRecord();
                        } else {
                            if (!UtilsKt.isPowerConnected(GPSTrackingService.this)) {
                                GpsTrackingLogger.debug(LOG_TAG,
                                        "Cancelling PR (power ignore is " +
                                                ignorePower + ") " +
                                                "and power is not connected");
                                cancelCreateRecord();
                            }
                        }
                    }
                }
            }
        });

        LiveData<Config> disabledConfig = settings.getConfig("TRACKING", "disabled");
        disabledConfig.observe(this, new Observer<Config>() {
            @Override
            public void onChanged(Config config) {
                if (config != null) {
                    boolean disabled = Boolean.parseBoolean(config.getValue());
                    if (isDisabled != disabled) {
                        isDisabled = disabled;
                        GpsTrackingLogger.info(LOG_TAG, "GPS TRACKING DISABLED: " + isDisabled);
                        // Any pending PR is dropped on every change, and a new chain starts only
                        // when tracking is re-enabled.
                        cancelCreateRecord();
                        if (!isDisabled) {
                            GpsTrackingLogger.debug(LOG_TAG, "Scheduling PR");
                            schedulePRRecord();
                        }
                    }
                }
            }
        });

        // The CSR timer starts regardless of the enabled flags. sendCSRRecord checks them each
        // time it fires.
        scheduleCSRRecord();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerReceiver, intentFilter);

        IntentFilter loginIntentFilter = new IntentFilter();
        loginIntentFilter.addAction("com.galritro.user.logged.in");
        loginIntentFilter.addAction("com.galritro.user.logged.out");
        registerReceiver(loginReceiver, loginIntentFilter);

        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state at once. This fills the battery fields before the first CSR.
        registerReceiver(batteryLevelReceiver, batteryLevelFilter);

        LiveData<Boolean> serviceStatus = settings.isGpsTrackingServiceEnabled();
        serviceStatus.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean status) {
                // Acts only on a change. Since serviceEnabled starts false, the first change it
                // acts on is always to true.
                if (status != serviceEnabled) {
                    GpsTrackingLogger.info(LOG_TAG, "Service Enabled: " + status);

                    serviceEnabled = status;
                    if (serviceEnabled) {
                        GpsTrackingLogger.info(LOG_TAG, "Scheduling PR on service enabled");
                        schedulePRRecord();
                    }

                    // On the first enable while powered, an ignition-on IOR goes out and sum.pls
                    // is cleared. The SUM that closes this trip therefore reports Pls false.
                    if (firstStart) {
                        if (ignitionState) {
                            sendIOandSUMRecord(true);
                            setSUMPlausable(false);
                        }
                    }

                    firstStart = false;
                }
            }
        });


        LiveData<Config> servicesEnabledConfig = settings.getGetAllEnabledServices();
        servicesEnabledConfig.observe(this, new Observer<Config>() {
            @Override
            public void onChanged(Config config) {
                // Unparseable JSON only prints the stack trace and leaves alertsEnabled as it was.
                if (config != null && config.getValue() != null) {
                    try {
                        if (enabledServicesRequireLogin(config.getValue())) {
                            alertsEnabled = true;
                            Timber.d("Services enabled: " + config.getValue() + " Enabling logon alert");
                        } else {
                            alertsEnabled = false;
                            Timber.d("Services enabled: " + config.getValue() + " Disabling logon alert");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        // Posts only if serviceEnabled is already true by now; otherwise the service-status
        // observer schedules instead.
        schedulePRRecord();
        // Shows the tracking notification and promotes the service to the foreground under
        // notification id 1007.
        startForeground(1007, TrackingNotification.getNotificationForService(this));
    }

    /**
     * Returns true on the first array element equal to any entry of SERVICES_REQUIRES_LOGIN, and
     * false for an empty array or no match. Malformed JSON throws JSONException to the caller.
     */
    private boolean enabledServicesRequireLogin(String enabledServicesJson) throws JSONException {
        JSONArray jsonArray = new JSONArray(enabledServicesJson);
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                String enabledService = jsonArray.getString(i);
                for (String validService : TrackingConstants.SERVICES_REQUIRES_LOGIN) {
                    if (enabledService.equals(validService)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onDestroy() {
        // Reverses the registrations from onCreate and removes pending PR, CSR and second-alert
        // posts, so no runnable fires after destruction. LiveData observers are removed through
        // the lifecycle.
        appGps.unRegisterCallback(this);
        unregisterReceiver(powerReceiver);
        unregisterReceiver(loginReceiver);
        unregisterReceiver(batteryLevelReceiver);
        cancelCreateRecord();
        commsStatusRecordHandler.removeCallbacks(commsStatusRecordRunable);
        cancelSecondMovementAlert();
        super.onDestroy();
    }

    /**
     * Each successful call adds one delayed post of prRunnable and never removes one already
     * pending.
     */
    private void schedulePRRecord() {
        //only schedule while powered (or power is ignored) and the service is enabled
        if (!ignorePower && !UtilsKt.isPowerConnected(this)) {
            GpsTrackingLogger.debug(LOG_TAG, "Not scheduling PRs because power is disconnected and power ignore is false!");
            return;
        }

        if (!serviceEnabled || isDisabled) {
            GpsTrackingLogger.debug(LOG_TAG, "Not scheduling PRs because service is disabled (AGREEMENT:"
                    + serviceEnabled + ",DISABLE FLAG:" + isDisabled + ")");
            return;
        }

        // For example, prInterval 60 gives a delay of 60,000 ms.
        handler.postDelayed(prRunnable, prInterval * 1000);
    }

    /**
     * Cancel the scheduled transmit alarm so that no more alarms will come
     */
    private void cancelCreateRecord() {
        GpsTrackingLogger.debug(LOG_TAG, "Cancelling PR record generation");
        // removeCallbacks drops every pending post of prRunnable on this handler.
        handler.removeCallbacks(prRunnable);
    }

    @Override
    public void onGPS(GpsData gpsData) {
        // Fixes without a location, or that fail isValid, never reach a PR.
        if (gpsData.getLocation() != null && gpsData.isValid()) {
            synchronized (latestGpsDataList) {
                latestGpsDataList.add(gpsData);
            }
        }
    }

    @Override
    public void onMovement(MovementData movementData) {
        // Moving with nobody logged in raises the first alert only once per episode. If
        // alertsEnabled is false, alertOnceShown stays false, so each MOVING callback retries and
        // does nothing.
        if (TNUserManager.Companion.getLoggedInUser(this) == null && movementData.getCurrentState().equals(MovementData.VehicleState.MOVING)) {
            if (!alertOnceShown) {
                showMovementAlert(true);
            }
        }
        // Stopping cancels a pending second alert and resets the criteria with reporting on, which
        // ends and possibly reports a started movement event.
        if (movementData.getCurrentState().equals(MovementData.VehicleState.STATIONARY)) {
            if (alertOnceShown) {
                cancelSecondMovementAlert();
            }
            resetMovementAlertCriteria(true);
        }
    }

    /**
     * A logon ends the logged-off movement event and reports it if it reaches the threshold.
     */
    private void onDriverLogon() {
        resetMovementAlertCriteria(true);
    }

    private void onDriverLogoff() {
        // A logoff clears alert state without reporting any movement event.
        resetMovementAlertCriteria(false);
    }

    /**
     * Alert flags are cleared only when an alert has been shown, while movementDelayAlertShown is
     * always cleared. With reportMovementChange true, it also closes any stored movement event.
     */
    private void resetMovementAlertCriteria(boolean reportMovementChange) {
        if (alertOnceShown || alertTwiceShown) {
            Log.e("GPS Tracking", "Reseting Movement alert criteria.");
            cancelSecondMovementAlert();
            alertOnceShown = false;
            alertTwiceShown = false;
            secondAlertScheduled = false;
        }
        movementDelayAlertShown = false;
        if (reportMovementChange) {
            endMovementEvent();
        }
    }


    /**
     * Fires after the configured delay if the vehicle kept moving without a logon. Passing false
     * to showMovementAlert means no third alert is scheduled and the event is not restarted, and
     * it then sends a vehicle-moving alarm with an empty description.
     */
    Runnable secondMovementAlertRunable = new Runnable() {
        @Override
        public void run() {
            alertTwiceShown = true;
            showMovementAlert(false);
            sendAlarmRecord("", CommsConstants.AR_CODE_VEHICLE_MOVING, null);
        }
    };

    private void scheduleSecondMovementAlert() {
        if (!secondAlertScheduled) {

            // The delay is read in milliseconds from COMMON settings. The log divides by 60,000
            // for whole minutes, e.g. 300,000 ms shows as 5.
            long alertAfterInterval = settings.getLong("SecondMovementAlertAfterInterval", "COMMON");

            GpsTrackingLogger.info(LOG_TAG, "Scheduling second movement alert. "
                    + "for " + (alertAfterInterval / (1000 * 60)) + " Minutes");

            movementAlertHandler.postDelayed(secondMovementAlertRunable, alertAfterInterval);
            secondAlertScheduled = true;
        }
    }

    private void showMovementAlert(boolean reportMovementChange) {
        if (alertsEnabled) {
            GpsTrackingLogger.info(LOG_TAG, "Showed " + (alertOnceShown ? "1st" : "2nd" + " movement alert."));
            GeofenceNotificationData geofenceNotificationData = new GeofenceNotificationData();
            geofenceNotificationData.setTitle(getString(R.string.driver_alert));
            geofenceNotificationData.setTitleHint(getString(R.string.not_log_on_title));
            geofenceNotificationData.setRequiresAck(false);
            geofenceNotificationData.setMessage(getString(R.string.not_log_on_message));
            UtilsKt.showGeofenceNotification(this, geofenceNotificationData, true, AutoDismissType.NO_LIST);
            // Set even on the second alert, which keeps onMovement from treating later MOVING
            // callbacks as a new episode.
            alertOnceShown = true;

            // Only the first alert schedules the follow-up and starts timing the logged-off
            // movement event.
            if (!alertTwiceShown && reportMovementChange) {
                scheduleSecondMovementAlert();
                startMovementEvent();
            }
        }
    }

    private void cancelSecondMovementAlert() {
        Log.d(LOG_TAG, "Cancelling second movement alert");
        // Leaves secondAlertScheduled untouched; resetMovementAlertCriteria clears it when an
        // alert was shown.
        movementAlertHandler.removeCallbacks(secondMovementAlertRunable);
    }

    private void startMovementEvent() {
        GpsTrackingLogger.info(LOG_TAG, "Starting Movement Event");

        // The started flag and start time are kept in COMMON settings, which is where
        // endMovementEvent reads them back to compute the duration.
        settings.setBoolean("logged.off.movement.event.started", true, "COMMON");
        settings.setLong("logged.off.movement.event.started.at", (new Date()).getTime(), "COMMON");
    }

    private void endMovementEvent() {

        // Does nothing unless an event was started, so repeated stationary callbacks cannot send
        // duplicate alarms.
        if (settings.getBoolean("logged.off.movement.event.started", "COMMON")) {
            GpsTrackingLogger.info(LOG_TAG, "Ending Movement Event and sending it to backend.");

            long eventStartedAt = settings.getLong("logged.off.movement.event.started.at", "COMMON");
            long currentTimeMillis = (new Date().getTime());
            // Whole seconds by truncation. For example, 185,400 ms elapsed gives 185 s: with a
            // threshold of 120 an alarm is sent with description "185", while with 300 it is only
            // logged.
            long durationInSecs = (currentTimeMillis - eventStartedAt) / 1000;

            int threshHoldDurationInSecs = settings.getInt("logged.off.movement.event.threshold", "COMMON");

            if (durationInSecs >= threshHoldDurationInSecs) {
                sendAlarmRecord(String.valueOf(durationInSecs), CommsConstants.AR_CODE_VEHICLE_MOVING_LOG_OFF_BREACH, null);
            } else {
                GpsTrackingLogger.info(LOG_TAG, "Not sending the Logged off movement alarm to NextGen! " +
                        "Breach duration (" +
                        durationInSecs + " secs) is less than threshold (" + threshHoldDurationInSecs + " secs)");
            }

            // The flag is cleared whether or not the alarm was sent, so each event is reported at
            // most once.
            settings.setBoolean("logged.off.movement.event.started", false, "COMMON");
        }
    }

    private BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                ignitionState = true;
                GpsTrackingLogger.debug(LOG_TAG, "Power Connected");
                // While power is not ignored, connecting power restarts the PR chain and clears
                // alert state without reporting a movement event.
                if (!ignorePower) {
                    GpsTrackingLogger.debug(LOG_TAG, "Scheduling PR");
                    schedulePRRecord();
                    resetMovementAlertCriteria(false);
                }
                // ignitionState is assigned first, so the CSR timer restarts with the 4-hour
                // interval.
                scheduleCSRRecord();

            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                GpsTrackingLogger.debug(LOG_TAG, "Power Disconnected");
                ignitionState = false;
                if (!ignorePower) {
                    GpsTrackingLogger.debug(LOG_TAG, "Cancelling PR");
                    cancelCreateRecord();
                }
                // Switches the CSR timer to the 15-minute interval and restarts its countdown.
                scheduleCSRRecord();
            }
            // Sends an IOR for the new state on both connect and disconnect; on disconnect it also
            // sends a SUM.
            sendIOandSUMRecord(ignitionState);
        }
    };

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The two action strings match those added to loginIntentFilter in onCreate.
            if (action.equals("com.galritro.user.logged.in")) {
                GpsTrackingLogger.debug(LOG_TAG, "User Logged In");
                onDriverLogon();
            } else if (action.equals("com.galritro.user.logged.out")) {
                GpsTrackingLogger.debug(LOG_TAG, "User Logged Off");
                onDriverLogoff();
            }
        }
    };


    /**
     * Builds an alarm record (AR) and sends it to the backend.
     */
    public void sendAlarmRecord(String alarmDescription, int type, JSONObject extraData) {
        JSONObject alarmMessage = new JSONObject();

        try {
            alarmMessage.put("EventDateTime", utils.getDateTimeFormatter().format(new Date()));
            alarmMessage.put("GPS", utils.toJsonGps(AppGps.currentGps()));
            alarmMessage.put("Odo", appGps.getOdo());
            alarmMessage.put("RecordType", "AR");
            alarmMessage.put("Desc", alarmDescription);
            alarmMessage.put("Code", type);
            if (extraData != null) {
                alarmMessage.put("Extras", extraData.toString());
            }

            GpsTrackingLogger.info(LOG_TAG, "Sending Alarm Record. TYPE CODE is " + type);

            ((TrackingApplication) getApplication()).comms.sendEvent("ar", alarmMessage, "transtech.ar");
        } catch (Exception e) {
            GpsTrackingLogger.error(LOG_TAG, "Error Sending Alarm Record " + e.getMessage());
        }
    }

    private Handler commsStatusRecordHandler = new Handler();
    /**
     * Removes any other pending copy, sends a CSR for the current ignition state, then reposts
     * itself with whatever interval is current.
     */
    Runnable commsStatusRecordRunable = new Runnable() {
        @Override
        public void run() {
            commsStatusRecordHandler.removeCallbacks(commsStatusRecordRunable);
            sendCSRRecord(ignitionState);
            commsStatusRecordHandler.postDelayed(this, commStatusRecordInterval);
        }
    };

    /**
     * Starts at the 15-minute value until scheduleCSRRecord sets it from ignitionState.
     */
    private int commStatusRecordInterval = COMMS_STATUS_REC_INTERVAL_IGN_OFF;

    private void scheduleCSRRecord() {
        //Send CSR Record only in the following cases
        //1. One in 15Min if ignition is OFF
        //2. One in 4Hrs if ignition is ON
        commStatusRecordInterval = ignitionState ? COMMS_STATUS_REC_INTERVAL_IGN_ON : COMMS_STATUS_REC_INTERVAL_IGN_OFF;

        // Removing first keeps a single CSR post, and it restarts the countdown from now.
        commsStatusRecordHandler.removeCallbacks(commsStatusRecordRunable);
        GpsTrackingLogger.debug(LOG_TAG, "Scheduling CSR record - IGN=" + (ignitionState ? "ON" : "OFF"));
        commsStatusRecordHandler.postDelayed(commsStatusRecordRunable, commStatusRecordInterval);
    }

    private void sendCSRRecord(boolean ignitionOn) {
        if (serviceEnabled && !isDisabled) {
            GpsTrackingLogger.debug(LOG_TAG, "Sending CSR record NOW - IGN=" + (ignitionState ? "ON" : "OFF"));
            try {
                JSONObject commsStatus = new JSONObject();
                commsStatus.put("EventDateTime", utils.getDateTimeFormatter().format(new Date()));
                commsStatus.put("RecordType", "CSR");
                commsStatus.put("GPS", utils.toJsonGps(AppGps.currentGps()));
                commsStatus.put("Odo", appGps.getOdo());
                commsStatus.put("DeviceId", utils.deviceImei());
                commsStatus.put("Ign", ignitionOn ? "Y" : "N");
                // Main battery voltage is sent as JSON null.
                commsStatus.put("MainBatVolt", JSONObject.NULL);
                // Before any battery broadcast the value is 0, giving "0.000"; a missing voltage
                // extra (-1) gives "-0.001".
                commsStatus.put("BupBatVolt", threeDecimalDigitFormat.format(batteryVoltage / 1000.0f));
                commsStatus.put("BupBatChrg", batteryLevel);

                Log.i(LOG_TAG, "Sending communication status. JSON is " + commsStatus.toString());

                ((TrackingApplication) getApplication()).comms.sendEvent("csr", commsStatus, "transtech.csr");

            } catch (Exception e) {
                GpsTrackingLogger.error(LOG_TAG, "Error Sending CSR. " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            GpsTrackingLogger.debug(LOG_TAG, "GPS Tracking not activated, Not sending CSR to NextGen");
        }
    }

    /**
     * Written by batteryLevelReceiver and read by sendCSRRecord. The level is a percentage, or -1
     * when level or scale is missing, and the voltage is in millivolts as delivered by the
     * broadcast.
     */
    int batteryLevel;
    int batteryVoltage;
    int batteryTemperature;
    BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int rawlevel = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            int voltage = intent.getIntExtra("voltage", -1);
            int temperature = intent.getIntExtra("temperature", -1);
            int level = -1;
            // Integer percentage, e.g. level 45 on scale 50 gives 90, and 1 on scale 3 truncates
            // to 33. A non-positive scale leaves -1.
            if (rawlevel >= 0 && scale > 0)
                level = (rawlevel * 100) / scale;

            batteryLevel = level;
            batteryVoltage = voltage;
            batteryTemperature = temperature;
        }
    };

    private void setSUMPlausable(boolean value) {
        // Stored flag that the SUM task reads as Pls when a stored ignition-on GPS exists.
        settings.setBoolean("sum.pls", value, "COMMON");
    }


    private void sendIOandSUMRecord(boolean ignitionOn) {
        if (serviceEnabled && !isDisabled) {
            // Skips ignition-off records while uptime is at most 60,000 ms since boot, e.g. a
            // disconnect at 45 s sends nothing. Ignition-on records are never skipped.
            if (!ignitionOn && (SystemClock.elapsedRealtime() <= (60 * 1000))) {
                GpsTrackingLogger.info(LOG_TAG, "UpTime is less than 60 seconds & power is not connected, considering this a cold boot and skipping IOR ign OFF & SUM records.");
                return;
            }
            GpsTrackingLogger.info(LOG_TAG, "Sending IOR");
            // Runs on an AsyncTask, so JSON building and settings access happen off the calling
            // thread.
            new IORnSUMRecordSendingTask().execute(ignitionOn);
        } else {
            GpsTrackingLogger.info(LOG_TAG, "NOT sending IOR/SUM because TRACKING is disabled");
        }
    }

    /**
     * The ignition-on path stores a start-of-trip snapshot, and the ignition-off path builds the
     * SUM from that stored snapshot.
     */
    class IORnSUMRecordSendingTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            boolean ignitionOn = params[0];
            try {
                JSONObject iorMessage = new JSONObject();
                JSONObject gpsJson = utils.toJsonGps(AppGps.currentGps());

                iorMessage.put("RecordType", "IOR");
                iorMessage.put("Ign", ignitionOn ? "Y" : "N");
                iorMessage.put("EventDateTime", utils.getDateTimeFormatter().format(new Date()));
                iorMessage.put("GPS", gpsJson);
                iorMessage.put("Odo", appGps.getOdo());

                GpsTrackingLogger.info(LOG_TAG, "Sending IOR message NOW");
                ((TrackingApplication) getApplication()).comms.sendEvent("ior", iorMessage, "transtech.ior");

                if (ignitionOn) {
                    // The stored GPS, time and odometer become the trip start for the next
                    // ignition-off SUM.
                    settings.setString("ign.on.gps", gpsJson.toString(), "COMMON");
                    settings.setString("ign.on.time", utils.getDateTimeFormatter().format(new Date()), "COMMON");
                    settings.setString("ign.on.odo", appGps.getOdoString(), "COMMON");
                } else {
                    String ignOnGps = settings.getString("ign.on.gps", "COMMON");
                    String ignOnTime = settings.getString("ign.on.time", "COMMON");
                    String ignOnOdo = settings.getString("ign.on.odo", "COMMON");
                    boolean sumPlausable = settings.getBoolean("sum.pls", "COMMON");

                    JSONObject sumMessage = new JSONObject();
                    sumMessage.put("RecordType", "SUM");
                    // Sends "-1" when no start odometer was stored, whether null or empty.
                    sumMessage.put("GPSOdoSt", ignOnOdo == null || ignOnOdo.length() <= 0 ? "-1" : ignOnOdo);
                    sumMessage.put("IgnOn", ignOnTime);
                    sumMessage.put("IgnOffGPS", gpsJson);
                    sumMessage.put("GPSOdoEnd", appGps.getOdoString());
                    sumMessage.put("IgnOff", utils.getDateTimeFormatter().format(new Date()));
                    sumMessage.put("EventDateTime", utils.getDateTimeFormatter().format(new Date()));
                    // With no stored start GPS, the current fix fills both ends and Pls is the
                    // string "false". Otherwise the stored JSON is parsed and Pls is the stored
                    // boolean.
                    if (ignOnGps.equals("")) {
                        sumMessage.put("IgnOnGPS", gpsJson);
                        sumMessage.put("Pls", "false");
                    } else {
                        sumMessage.put("IgnOnGPS", new JSONObject(ignOnGps));
                        sumMessage.put("Pls", sumPlausable);
                    }

                    // The engine-management block is fixed: every feature is "Disabled" and every
                    // counter is 0.
                    JSONObject engineManagement = new JSONObject();

                    JSONObject engineManagementStsEn = new JSONObject();

                    //all case - disabled should be sent
                    engineManagementStsEn.put("HrsBrk", "Disabled");
                    engineManagementStsEn.put("Idle", "Disabled");
                    engineManagementStsEn.put("OvrRev", "Disabled");
                    engineManagementStsEn.put("FuelCons", "Disabled");
                    engineManagementStsEn.put("ExAcc", "Disabled");

                    engineManagement.put("StsEn", engineManagementStsEn);

                    engineManagement.put("StFuelCons", 0);//N/A
                    engineManagement.put("EndFuelCons", 0);//N/A
                    engineManagement.put("EndDist", 0);//N/A
                    engineManagement.put("StDist", 0);//N/A

                    sumMessage.put("EngMan", engineManagement);


                    GpsTrackingLogger.info(LOG_TAG, "Sending SUM message NOW");
                    ((TrackingApplication) getApplication()).comms.sendEvent("sum", sumMessage, "transtech.sum");
                    // Later trips count as plausible until the first-start path clears the flag
                    // again.
                    setSUMPlausable(true);
                }
            } catch (JSONException e) {
                // Only JSONException is caught here; a failure after the IOR was sent skips the
                // SUM.
                Log.i(LOG_TAG, "Error Sending IOR/SUM " + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }
    }

}
