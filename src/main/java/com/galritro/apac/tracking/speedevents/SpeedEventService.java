/*
 * Turns speed samples from a SpeedController into grouped over-speed events and sends them as JSON
 * packets through the application's comms channel. The controller is registered with the app GPS
 * on a start or restart command and calls back onOverSpeed, onOverSpeedTimeExceed,
 * onSpeedUnderLimit and onSpeedUnavailable; each callback records its sample in a lead buffer and
 * may open or close an event. An event opens with a START packet holding recent lead samples,
 * continues with UPDATE packets that a handler-posted SenderThread flushes from the event buffer
 * every checking interval, and closes with an END packet, optionally delayed to collect lead-out
 * samples. The active limit is the lowest of a configured value, a vehicle-type limit and a
 * sign-posted limit received by broadcast, and a limit change ends any open event. State such as
 * is_speeding, currentGroupId and the per-group maps is shared between callbacks, broadcast
 * receivers and the sender.
 */
package com.galritro.apac.tracking.speedevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.lifecycle.Observer;

import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.device.UtilsKt;
import com.galritro.apac.common.gps.AppGps;
import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.common.service.BaseService;
import com.galritro.apac.common.speed.SpeedChangeListener;
import com.galritro.apac.common.speed.SpeedController;
import com.galritro.apac.common.speed.SpeedEvent;
import com.galritro.apac.common.vehicle.VehicleType;
import com.galritro.apac.tracking.TrackingApplication;
import com.galritro.apac.tracking.notification.TrackingNotification;
import com.galritro.apac.tracking.settings.TrackingSettings;
import com.galritro.apac.tracking.util.SpeedEventsLogger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedEventService extends BaseService implements SpeedChangeListener {

    /**
     * Numeric end reasons passed as the optional flags to sendEndEvent; sendSpeedEvent maps the
     * first flag to the matching EVENT_END_STATE_* string, and a missing or unrecognised flag
     * yields the Normal end type.
     */
    public final static int FLAG_END_STATE_FORCED = 207;
    public final static int FLAG_END_STATE_TIMEOUT = 308;
    public final static int FLAG_END_STATE_LIMIT_CHANGED = 409;
    public final static int FLAG_END_STATE_ERROR = 666;
    public final static int FLAG_END_STATE_NORMAL = 111;
    public final static int FLAG_END_STATE_SPEED_UNAVAILABLE = 500;
    public final static int FLAG_END_STATE_IGNOFF = 106;

    public static final String LOG_TAG = "SpeedEventService";

    // commands that this service can understand
    public static final String ACTION_STOP_SPEED_EVENTS_SERVICE = "speedassist.speedEvents.stop";
    public static final String ACTION_START_SPEED_EVENTS_SERVICE = "speedassist.speedEvents.start";
    public static final String ACTION_START_TEST_SPEED_EVENTS_SERVICE = "speedassist.speedEvents.start_testing";
    public static final String ACTION_RESTART_SPEED_EVENTS_SERVICE = "speedassist.speedEvents.restart";
    public static final String EXTRA_TEST_SPEED_EVENTS_SPEED_LIMIT = "speedlimit";

    // data fields
    public static final String EVENT_DATA_LIMIT_TYPE = "ThrshType";
    public static final String EVENT_DATA_SPEED_LIMIT = "ThrshSpd";
    public static final String EVENT_DATA_OVER_LIMIT_DURATION = "ThrshDur";
    public static final String EVENT_DATA_DURATION = "Dur";
    public static final String EVENT_DATA_GPS = "GPS";
    public static final String EVENT_DATA_PAYLOAD = "EvtData";
    public static final String EVENT_DATA_STATE = "State";
    public static final String EVENT_DATA_SPEED_OFFSET = "OffsetSpd";
    public static final String EVENT_DATA_GROUP = "GrpID";
    public static final String EVENT_DATA_END_TYPE = "EndType";

    // Event State properties
    public static final String EVENT_STATE_START = "START";
    public static final String EVENT_STATE_UPDATE = "UPDATE";
    public static final String EVENT_STATE_END = "END";

    public static final String EVENT_END_STATE_FORCED = "Forced";
    public static final String EVENT_END_STATE_TIMEOUT = "Timeout";
    public static final String EVENT_END_STATE_LIMIT_CHANGED = "ThrshChge";
    public static final String EVENT_END_STATE_ERROR = "Error";
    public static final String EVENT_END_STATE_NORMAL = "Normal";
    public static final String EVENT_END_STATE_SPEED_UNAVAILABLE = "InvalidSpd";
    public static final String EVENT_END_STATE_IGNOFF = "IgnOff";

    // payload properties
    public static final String EVENT_PAYLOAD_DATA_LAT = "Lat";
    public static final String EVENT_PAYLOAD_DATA_LON = "Lng";
    public static final String EVENT_PAYLOAD_DATA_DIR = "Dir";
    public static final String EVENT_PAYLOAD_DATA_NUMSAT = "NSat";
    public static final String EVENT_PAYLOAD_DATA_HDOP = "HDOP";
    public static final String EVENT_PAYLOAD_DATA_ALT = "Alt";
    public static final String EVENT_PAYLOAD_DATA_SPEED = "Spd";

    /**
     * Created by the start and restart commands and registered with appGPS as the source of the
     * speed callbacks; forceStop unregisters and nulls it, so a null value means no samples arrive
     * until a later start command builds a fresh one.
     */
    private SpeedController speedController;
    /**
     * True between a START packet and the sendEndEvent call that closes it; sendStartEvent refuses
     * to open a second event while it is set, and the callbacks only end an event when it is set.
     */
    private boolean is_speeding = false;

    // read as parameters
    private float speedLimitOffset;
    /**
     * Used as sample counts: leadinTime is how many recent lead-buffer samples go into a START
     * packet, and leadoutTime is both the number of seconds an END packet is delayed and the most
     * lead-buffer samples it may carry.
     */
    private int leadinTime;
    private int leadoutTime;
    /**
     * Read as seconds: passed to the controller multiplied by 1000 and reported unchanged in every
     * packet as ThrshDur.
     */
    private long overSpeedTimeFrame;
    /**
     * Active threshold, kept as the minimum of the fixed, vehicle and, unless disabled,
     * sign-posted limits; sendStartEvent copies it per group so later changes do not alter an open
     * event's reported threshold.
     */
    private float speedLimit;
    /**
     * Seconds between SenderThread runs and also the capacity of eventBuffer, so one UPDATE holds
     * at most that many samples.
     */
    private int checkingInterval;
    /**
     * Minutes an event may stay open before SenderThread ends it with the Timeout end type.
     */
    private int eventTimeout;
    private boolean test_mode = false;
    /**
     * While true, onOverSpeed during an open event ends it; while false, the sample is added to
     * the event buffer instead.
     */
    private boolean enforceSpeedOffset = true;
    private String speedLimitOrigin;
    /**
     * Integer.MAX_VALUE means no such limit, since it can only win the Math.min that picks the
     * active limit when every source is unset.
     */
    private int signPostedLimit = Integer.MAX_VALUE;
    private int fixedSpeedLimit = Integer.MAX_VALUE;
    private int vehicleSpeedLimit = Integer.MAX_VALUE;
    /**
     * Allowed limit origins read from settings; when null or empty every origin is sent, otherwise
     * sendSpeedEvent drops packets whose origin matches no entry.
     */
    private JSONArray speedEventFilterList;

    // values that must be calculated
    private long currentStartTime;
    /**
     * Group id shared by the START, UPDATE and END packets of one event; cleared to an empty
     * string when the event ends, so delayed work must keep its own copy.
     */
    private String currentGroupId;

    /**
     * Rolling history of every callback sample, sized to the larger of lead-in and lead-out,
     * feeding START packets and delayed END packets.
     */
    private BoundedFlexibleQueue<SpeedEvent> leadBuffer;
    /**
     * Samples collected during an open event, flushed and emptied by each UPDATE.
     */
    private BoundedFlexibleQueue<SpeedEvent> eventBuffer;

    /**
     * Keyed by group id so that an END packet sent after a delay, possibly after a new event has
     * started, still reports the threshold, origin and duration of its own event; entries are
     * removed when that END packet is built.
     */
    private HashMap<String, Integer> speedLimitMap;
    private HashMap<String, Integer> eventDurationMap;
    private HashMap<String, String> limitOriginMap;

    private static final String EVENT_GROUP_PREFIX = "SE";

    /**
     * Created in initialize on the calling thread's looper; posts both SenderThread runs and
     * delayed END packets.
     */
    private Handler handler;

    /**
     * The single scheduled SenderThread of the open event, or null when none is scheduled.
     */
    private SenderThread eventSender;

    private String updateAction;
    /**
     * Latest sample from any callback; sendSpeedEvent uses it for the GPS field of every packet,
     * so a delayed END reports the position current at send time.
     */
    private SpeedEvent currentSpeedEvent;

    private Utils utils;

    /**
     * Set by the settings observer in initialize; while false, sendSpeedEvent sends nothing,
     * though event state still changes.
     */
    boolean serviceEnabled = false;
    private boolean useVehicleTypeSpeed = true;

    private TrackingSettings settings = null;
    private AppGps appGPS = null;

    /**
     * Kept as a field so onDestroy can unregister it. Connecting power issues a start command to
     * this service; disconnecting closes any open event with the IgnOff end type and stops
     * tracking unless speedevent.ignore.power is set.
     */
    private BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                SpeedEventsLogger.info(LOG_TAG, "Power Connected, Starting service.");
                UtilsKt.startServiceNow(context, new Intent(ACTION_START_SPEED_EVENTS_SERVICE));

            }
            else if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                SpeedEventsLogger.info(LOG_TAG, "Power Disconnected, Stopping service.");

                if(settings.getBoolean("speedevent.ignore.power", "SPEED")) {
                    return;
                }

                // Closed with no delay, so the END goes out at once; forceStop then finds
                // is_speeding false and sends no second END.
                if(is_speeding) sendEndEvent(currentGroupId, 0, FLAG_END_STATE_IGNOFF);
                forceStop();
            }
        }
    };

    public SpeedEventService() {
        super();
        utils = new Utils(this);
    }

    /**
     * A null intent or null action behaves like the start action. Start only builds a controller
     * when none exists, so repeated start commands leave the running one in place; restart tears
     * down, rereads every setting through initialize and builds a new controller; stop ends any
     * open event and unregisters the controller but keeps the service running. Every path returns
     * START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        Log.i(LOG_TAG, "SpeedEvent Service onStartCommand()");

        String command = null;
        if(intent != null) {
            command = intent.getAction();
        }

        if(command==null || command.equals(ACTION_START_SPEED_EVENTS_SERVICE)) {
                if (speedController == null) {
                    test_mode = false;
                    updateAction = "com.galritro.gps.action.POSITION_UPDATE";
                    // The controller gets the threshold in seconds converted to milliseconds and
                    // reports back to this service as its SpeedChangeListener.
                    speedController = new SpeedController(speedLimit, speedLimitOffset, overSpeedTimeFrame * 1000, this, (test_mode && updateAction.equals(ACTION_START_TEST_SPEED_EVENTS_SERVICE)), true, speedLimitOrigin);
                    appGPS.registerCallback(speedController);
                }
        }
        else if(command!=null && command.equals(ACTION_RESTART_SPEED_EVENTS_SERVICE)) {
            // forceStop runs first so an open event gets its Forced END while the old group id
            // still applies, and the old controller is unregistered before a new one is created.
            forceStop();
            initialize();
            if (speedController == null) {
                test_mode = false;
                updateAction = "com.galritro.gps.action.POSITION_UPDATE";
                speedController = new SpeedController(speedLimit, speedLimitOffset, overSpeedTimeFrame * 1000, this, (test_mode && updateAction.equals(ACTION_START_TEST_SPEED_EVENTS_SERVICE)), true, speedLimitOrigin);
                appGPS.registerCallback(speedController);
            }
        }
        else if(command!=null && command.equals(ACTION_STOP_SPEED_EVENTS_SERVICE)){
            forceStop();
            return START_STICKY;
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initialize();

        startForeground(1007, TrackingNotification.getNotificationForService(this));
    }


    /**
     * Reads every threshold and timing parameter from the SPEED settings, registers the
     * vehicle-type, sign-posted-limit and power receivers and sizes both buffers. It is called
     * from onCreate and again on each restart command, so the buffers are rebuilt empty while the
     * per-group maps survive.
     */
    private void initialize() {
        handler = new Handler();

        settings = new TrackingSettings(getApplicationContext());
        appGPS = ((TrackingApplication) getApplication()).appGPS;
        // The enabled flag only counts when the disabled setting is false; the log fires only when
        // the combined value changes.
        settings.isSpeedServiceEnabled().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isActive) {
                boolean disabled = settings.getBoolean("disabled", "SPEED");
                boolean enabled = isActive && !disabled;
                if (serviceEnabled != enabled) {
                    serviceEnabled = enabled;
                    SpeedEventsLogger.info(LOG_TAG, "Service Enabled: " + serviceEnabled);
                }
            }
        });

        speedLimitOrigin = "";

        String reading = settings.getString("speedevent.filters", "SPEED");
        Log.d(LOG_TAG, "Speed event filter config read from settings db: " + reading);
        // A string that fails to parse leaves the previous list in place, which on the first call
        // is null and so means no filtering.
        if (reading!= "[]" && reading != null && reading.length() > 0) {
            try {
                speedEventFilterList = new JSONArray(reading);
            }   catch (JSONException e) {
                e.printStackTrace();
            }
        }

        VehicleType currentVehicleType = VehicleType.getCurrentVehicleType(getApplicationContext());
        // On each vehicle change the vehicle limit is reread; an invalid type, a non-positive
        // limit or a disabled use-vehicle-type setting resets it to Integer.MAX_VALUE before the
        // active limit is recomputed.
        registerTTReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                VehicleType vehicleType = VehicleType.getCurrentVehicleType(getApplicationContext());
                if (vehicleType.isValid() && vehicleType.getSpeedLimit() > 0 && useVehicleTypeSpeed) {
                    vehicleSpeedLimit = vehicleType.getSpeedLimit();
                } else {
                    vehicleSpeedLimit = Integer.MAX_VALUE;
                }
                updateSpeedLimit();
            }
        }, new IntentFilter("com.galritro.apac.smartnav3d.action.vehicle_changed"));

        useVehicleTypeSpeed = settings.getBoolean("speedevent.use.vehicle.type.speed", "SPEED");
        fixedSpeedLimit = (int) settings.getFloat("speedevent.threshold", "SPEED");
        if (currentVehicleType.isValid() && currentVehicleType.getSpeedLimit() > 0 && useVehicleTypeSpeed) {
            vehicleSpeedLimit = currentVehicleType.getSpeedLimit();
        } else {
            vehicleSpeedLimit = Integer.MAX_VALUE;
        }
        // For example, a fixed limit of 100 and a vehicle limit of 80 give 80; with no valid
        // vehicle type the fixed limit alone applies. The sign-posted limit joins only through
        // updateSpeedLimit.
        speedLimit = Math.min(fixedSpeedLimit, vehicleSpeedLimit);
        speedLimitOffset = settings.getFloat("speedevent.offset", "SPEED");
        overSpeedTimeFrame = (long) settings.getFloat("speedevent.duration", "SPEED");
        leadinTime = settings.getInt("speedevent.leadin", "SPEED");
        leadoutTime = settings.getInt("speedevent.leadout", "SPEED");
        checkingInterval = settings.getInt("se_idle_time", "SPEED");
        eventTimeout = settings.getInt("speedevent.timeout", "SPEED");

        boolean isSignPostedLimitRequired = new Utils(this).isApplicationInstalled("com.galritro.apac.smartnav3d");
        // the map application provides the sign posted limits
        if (isSignPostedLimitRequired) {
            // Registered only when the map application is installed; a missing extra reads as
            // Integer.MAX_VALUE, which skips the update.
            registerTTReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    signPostedLimit = intent.getIntExtra("com.galritro.apac.smartnav3d.extra.current_limit", Integer.MAX_VALUE);
                    SpeedEventsLogger.debug(LOG_TAG, "Current Sign Posted Speed Limit = " + signPostedLimit);

                    if (signPostedLimit != Integer.MAX_VALUE && signPostedLimit != 1030) {  // 1030 does not update the limit
                        updateSpeedLimit();
                    }
                }
            }, new IntentFilter("com.galritro.apac.smartnav3d.action.speed_limit"));
        } else {
            SpeedEventsLogger.debug(LOG_TAG, "Map application is not installed, no signposted listener!");
        }

        // setting the origin as the Config for all current events
        speedLimitOrigin =  "Config";

        SpeedEventsLogger.debug(LOG_TAG,  "Speed Limit = " + speedLimit + "\n" +
                        "Leadin Time = " + leadinTime + "\n " +
                        "Checking Interval = " + checkingInterval + "\n " +
                        "Event Timeout = " + eventTimeout + "\n " +
                        "Speed Limit Offset = " + speedLimitOffset + "\n " +
                        "OverSpeed Time Frame = " + overSpeedTimeFrame
        );

        // Sized to the larger of lead-in and lead-out so one buffer can supply both START and
        // delayed END packets; a size of zero makes push ignore every sample.
        leadBuffer = new BoundedFlexibleQueue<>(Math.max(leadinTime,leadoutTime));
        eventBuffer = new BoundedFlexibleQueue<>(checkingInterval);

        // Built only on the first call so a restart does not drop the thresholds of END packets
        // still waiting on the handler.
        if (speedLimitMap == null) {
            speedLimitMap = new HashMap<>();
            eventDurationMap = new HashMap<>();
            limitOriginMap = new HashMap<>();
        }

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        registerReceiver(powerReceiver, intentFilter);
    }

    /**
     * Returns null, so the service is driven only through started intents, not binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Closes an open event immediately with the Forced end type, then detaches and drops the
     * controller so no more callbacks arrive until a new start command. Buffers, settings and
     * receivers are left as they are.
     */
    private void forceStop() {
        SpeedEventsLogger.info(LOG_TAG, "Force Stopped Service!");
        if (is_speeding) {
            sendEndEvent(currentGroupId, 0, FLAG_END_STATE_FORCED);
        }
        if (speedController != null) {
            appGPS.unRegisterCallback(speedController);
        }
        speedController = null;
    }

    /**
     * Closes any open event with a Forced END and unregisters the power receiver before the base
     * service is destroyed.
     */
    @Override
    public void onDestroy() {
        forceStop();
        unregisterReceiver(powerReceiver);
        if (speedController != null) {
            appGPS.unRegisterCallback(speedController);
        }
        super.onDestroy();
    }

    /**
     * During an open event, with enforceSpeedOffset true as initialised, this callback ends the
     * event after the lead-out delay; with it false the sample is added to the event buffer. The
     * sample is pushed into the lead buffer afterwards in every case, so a delayed END can include
     * it.
     */
    @Override
    public void onOverSpeed(SpeedEvent speedDetails) {
        SpeedEventsLogger.debug(LOG_TAG, "onOverSpeed() -> " + speedDetails.getSpeed());
        currentSpeedEvent = speedDetails;

        if (is_speeding) {
            if (!enforceSpeedOffset) {
                eventBuffer.push(speedDetails);
            } else {
                sendEndEvent(currentGroupId, leadoutTime);
            }
        }

        leadBuffer.push(speedDetails);
    }

    /**
     * Opens or extends an event once the controller reports sustained over-speed. With a limit of
     * 80 and an offset of 5, a speed of 85 returns at once and is not even kept in the lead
     * buffer, while 85.1 continues. The START packet is built from the lead buffer before this
     * sample is pushed, so its lead-in samples all precede it; this sample appears as the packet's
     * GPS field through currentSpeedEvent.
     */
    @Override
    public void onOverSpeedTimeExceed(SpeedEvent speedDetails) {
        SpeedEventsLogger.debug(LOG_TAG,"onOverSpeedTimeExceed() -> " + speedDetails.getSpeed());

        if (speedDetails.getSpeed() <= speedLimit + speedLimitOffset) {
            return;
        }

        currentSpeedEvent = speedDetails;

        if (!is_speeding) {
            sendStartEvent(leadBuffer);
        } else {
            eventBuffer.push(speedDetails);
        }

        leadBuffer.push(speedDetails);
    }

    /**
     * Ends an open event after the lead-out delay; the sample is pushed afterwards and so can
     * appear in that delayed END.
     */
    @Override
    public void onSpeedUnderLimit(SpeedEvent speedDetails) {
        SpeedEventsLogger.debug(LOG_TAG, "onSpeedUnderLimit() -> " + speedDetails.getSpeed());
        currentSpeedEvent = speedDetails;

        if (is_speeding) {
            sendEndEvent(currentGroupId, leadoutTime);
        }

        leadBuffer.push(speedDetails);
    }

    /**
     * Builds a placeholder sample from the controller's latest GPS data with speed -1, which
     * convertEventToJson reports as Spd -1, and ends an open event with the InvalidSpd end type.
     * Nothing happens when no controller exists.
     */
    @Override
    public void onSpeedUnavailable() {
        SpeedEventsLogger.debug(LOG_TAG, "onSpeedUnavailable()");

        if (speedController != null) {
            GpsData gpsData = speedController.getLatestGpsData();
            SpeedEvent speedEvent = new SpeedEvent(gpsData, SpeedEvent.EventType.SPEED_UNAVAILABLE, speedLimitOrigin);
            speedEvent.speed = -1.0F;
            currentSpeedEvent = speedEvent;

            leadBuffer.push(speedEvent);

            if (is_speeding) {
                sendEndEvent(currentGroupId, leadoutTime, FLAG_END_STATE_SPEED_UNAVAILABLE);
            }
        }
    }

    /**
     * Opens an event: builds the group id, sends START with the last leadinTime samples of the
     * given buffer, clears the event buffer so UPDATEs only carry samples from this event, records
     * threshold and origin under the group id and schedules the first SenderThread run.
     */
    public synchronized void sendStartEvent(BoundedFlexibleQueue<SpeedEvent> buffer) {

        if (is_speeding) {
            SpeedEventsLogger.warn(LOG_TAG,"refused to send this StartEvent since it seems like there is another speedEvent still going!!");
            return;
        }

        SpeedEventsLogger.debug(LOG_TAG, "Sending a start event. EventGroupId= " + currentGroupId);

        // Built from the SE prefix, the device IMEI and the current Unix time in seconds.
        currentGroupId = EVENT_GROUP_PREFIX +
                            utils.deviceImei() +
                            System.currentTimeMillis() / 1000;

        // Without clean the buffer keeps these samples, and the returned list is a view over it
        // that sendSpeedEvent consumes immediately.
        sendSpeedEvent(EVENT_STATE_START, buffer.getContent(leadinTime, false, false), currentGroupId);

        eventBuffer.reset();

        is_speeding = true;
        currentStartTime = System.currentTimeMillis();

        speedLimitMap.put(currentGroupId, (int)speedLimit);
        limitOriginMap.put(currentGroupId, speedLimitOrigin);

        scheduleEventSender();
    }

    /**
     * Returns true when no event is open or when new samples were sent, and false when the event
     * buffer held nothing new; SenderThread counts consecutive false results. A forced call still
     * sends an UPDATE, possibly with an empty payload, and still returns false.
     */
    public synchronized boolean sendUpdateEvent(boolean force) {

        if (!is_speeding) {
            SpeedEventsLogger.warn(LOG_TAG, "Dropping the Update packet because it looks like we are not speeding!");
            return true;
        }

        SpeedEventsLogger.debug(LOG_TAG, "Sending an update event. EventGroupId= " + currentGroupId);

        // newItemAvailable also requires a non-empty buffer, which keeps the non-forced content
        // call from computing a negative count. That call returns the newest size minus one
        // samples and empties the buffer: for [a, b, c] it sends [b, c] and a is not sent later.
        if (eventBuffer.newItemAvailable()) {
            sendSpeedEvent(EVENT_STATE_UPDATE, eventBuffer.getContent(true, force), currentGroupId);
            return true;
         }
        else if (force) {
            sendSpeedEvent(EVENT_STATE_UPDATE, eventBuffer.getContent(true, true), currentGroupId);
        }

        return false;
    }

    /**
     * Closes the event for groupId. The sender is cancelled first so no UPDATE can run after the
     * END, then a forced UPDATE flushes what is left in the event buffer while is_speeding is
     * still true, since sendUpdateEvent drops packets once it is false. Only the first entry of
     * flags is read; none means Normal.
     */
    public synchronized void sendEndEvent(final String groupId, final int delay, final int... flags) {

        cancelEventSender();

        sendUpdateEvent(true);

        SpeedEventsLogger.debug(LOG_TAG,"Sending an end event. EventGroupId= " + currentGroupId);

        // Rounded up to whole seconds: 12.3 seconds gives 13. Stored per group because the END
        // packet may be built after another event has started.
        int duration = (int)Math.ceil((System.currentTimeMillis() - currentStartTime) / 1000.0);
        eventDurationMap.put(groupId, duration);

        is_speeding = false;

        eventBuffer.reset();

        currentGroupId = "";

        // With a delay, the END waits that many seconds while callbacks keep filling the lead
        // buffer, then carries up to delay of its newest samples minus the very newest: with ten
        // samples at indices zero to nine and a delay of 5 it sends indices five to eight and
        // empties the buffer. The captured groupId is used because currentGroupId is already
        // cleared.
        if (delay > 0) {
            // in case the delay is enabled wrap the sending end packet process with a runnable
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendSpeedEvent(EVENT_STATE_END, leadBuffer.getContent(delay, true, true), groupId, flags);
                }
            }, delay*1000L);
        } else {
            // Without a delay the END has an empty payload, as buildPacketPayload turns null into
            // an empty array.
            sendSpeedEvent(EVENT_STATE_END, null, groupId, flags);
        }
    }

    /**
     * Builds and sends one packet for groupId. Threshold and origin come from the group's maps
     * when present, falling back to the current values.
     */
    private void sendSpeedEvent(String eventState, List<SpeedEvent> events, final String groupId, int... flags) {

        if (!serviceEnabled) {
            Log.d(LOG_TAG, "Speed Events not activated, Not sending " + eventState + " event to NextGen");
            return;
        }

        JSONObject content = new JSONObject();

        float thrshspd = speedLimitMap.containsKey(groupId) ? speedLimitMap.get(groupId) : speedLimit;
        String thrshtype = limitOriginMap.containsKey(groupId) ? limitOriginMap.get(groupId) : speedLimitOrigin;

        // the event is dropped when the filter list has entries and the origin matches none of them
        boolean filteredOut = false;

        // With a list of [SignPosted], a Config origin sets filteredOut and the loop ends without
        // a match, so the packet is dropped; a SignPosted origin breaks out with filteredOut
        // false. An entry that cannot be read as a string is skipped by the catch.
        if (speedEventFilterList != null) {
            for (int i = 0; i < speedEventFilterList.length(); i++) {
                try {
                    if (thrshtype.equals(speedEventFilterList.getString(i))) {
                        filteredOut = false;
                        break;
                    }
                    filteredOut = true;
                }   catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!filteredOut) {
            try {
                content.put(EVENT_DATA_PAYLOAD,  buildPacketPayload(events));
                content.put(EVENT_DATA_GPS,      convertEventToJson(currentSpeedEvent));
                content.put(EVENT_DATA_SPEED_LIMIT, (int)thrshspd);
                content.put(EVENT_DATA_OVER_LIMIT_DURATION, overSpeedTimeFrame);
                content.put(EVENT_DATA_LIMIT_TYPE, thrshtype);
                content.put(EVENT_DATA_SPEED_OFFSET, speedLimitOffset);
                content.put(EVENT_DATA_GROUP, groupId);
                content.put("RecordType", "SE");

                if (eventState.equals(EVENT_STATE_START)) {
                    content.put(EVENT_DATA_STATE, EVENT_STATE_START);
                } else if (eventState.equals(EVENT_STATE_UPDATE)) {
                    content.put(EVENT_DATA_STATE, EVENT_STATE_UPDATE);
                } else if (eventState.equals(EVENT_STATE_END)) {
                    content.put(EVENT_DATA_STATE, EVENT_STATE_END);
                    // Defaults to Normal; a flag matching none of the cases also leaves Normal.
                    String endType = EVENT_END_STATE_NORMAL;
                    if (flags.length == 0) {
                        endType = EVENT_END_STATE_NORMAL;
                    } else {
                        switch (flags[0]) {
                            case FLAG_END_STATE_FORCED:
                                endType = EVENT_END_STATE_FORCED;
                                break;
                            case FLAG_END_STATE_ERROR:
                                endType = EVENT_END_STATE_ERROR;
                                break;
                            case FLAG_END_STATE_LIMIT_CHANGED:
                                endType = EVENT_END_STATE_LIMIT_CHANGED;
                                break;
                            case FLAG_END_STATE_TIMEOUT:
                                endType = EVENT_END_STATE_TIMEOUT;
                                break;
                            case FLAG_END_STATE_SPEED_UNAVAILABLE:
                                endType = EVENT_END_STATE_SPEED_UNAVAILABLE;
                                break;
                            case FLAG_END_STATE_IGNOFF:
                                endType = EVENT_END_STATE_IGNOFF;
                                break;
                        }
                    }
                    content.put(EVENT_DATA_END_TYPE, endType);
                    // Present here because sendEndEvent stores the duration before building any
                    // END; the three group entries are then removed so each END cleans up after
                    // its own event.
                    content.put(EVENT_DATA_DURATION, (int) eventDurationMap.get(groupId));

                    // clean up the thrashold map
                    speedLimitMap.remove(groupId);
                    eventDurationMap.remove(groupId);
                    limitOriginMap.remove(groupId);
                }


                // Every packet is stamped with its send time in the Utils formatter's format
                // before being handed to comms under the se type.
                Date datetime = new Date();
                String dateTime = utils.getDateTimeFormatter().format(datetime);
                content.put("EventDateTime", dateTime);

            } catch (JSONException e) {
                SpeedEventsLogger.error(LOG_TAG, Log.getStackTraceString(e));
                return;
            }

            ((TrackingApplication)getApplication()).comms.sendEvent("se", content, "transtech.se");
            Log.d(LOG_TAG, "Sending speedevent with origin: " + thrshtype);
        }
    }

    /**
     * Shared formatters used to round values before parsing them back to doubles: five decimals
     * for coordinates, one for HDOP, altitude and speed.
     */
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private static final DecimalFormat fiveDecimalFormat = new DecimalFormat("0.00000");

    /**
     * Converts the samples in order, skipping any that fail conversion; null or empty input gives
     * an empty array.
     */
    private JSONArray buildPacketPayload(List<SpeedEvent> buffer) {
        JSONArray payload = new JSONArray();

        if(buffer == null || buffer.size() == 0) {
            return payload;
        }

        for (SpeedEvent event : buffer) {
            JSONObject obj = convertEventToJson(event);
            if(obj != null) {
                payload.put(obj);
            }
        }

        return payload;
    }

    /**
     * Returns an empty object for a null sample and null when anything throws, for example on a
     * null GpsData. Without a location every field except speed is -1. Latitude 52.1234567 becomes
     * 52.12346, HDOP 1.24 becomes 1.2, and a bearing of 271.8 is truncated to 271 but put as
     * 271.0, because the other branch of that conditional is the double -1.0.
     */
    private JSONObject convertEventToJson(SpeedEvent event) {
        JSONObject json = new JSONObject();
        if(event == null) { return json; }

        GpsData gpsData = event.getGPS();
        try {
            boolean hasLocation = gpsData.getLocation() != null;
            json.put(EVENT_PAYLOAD_DATA_LAT, (hasLocation) ? Double.valueOf(fiveDecimalFormat.format(gpsData.getLocation().getLatitude())) : -1.0);
            json.put(EVENT_PAYLOAD_DATA_LON, (hasLocation) ? Double.valueOf(fiveDecimalFormat.format(gpsData.getLocation().getLongitude())) : -1.0);
            json.put(EVENT_PAYLOAD_DATA_DIR, (hasLocation) ? (int) gpsData.getLocation().getBearing() : -1.0);
            json.put(EVENT_PAYLOAD_DATA_NUMSAT, (hasLocation) ? gpsData.getNumSatellites() : -1);
            json.put(EVENT_PAYLOAD_DATA_HDOP, (hasLocation) ? Double.valueOf(oneDecimalFormat.format(gpsData.getHdop())) : -1.0);
            json.put(EVENT_PAYLOAD_DATA_ALT, (hasLocation) ? Double.valueOf(oneDecimalFormat.format(gpsData.getLocation().getAltitude())) : -1.0);
            // Speed is checked on its own because an unavailable sample has speed -1 but can still
            // carry a location.
            json.put(EVENT_PAYLOAD_DATA_SPEED, event.getSpeed() != -1 ? Double.valueOf(oneDecimalFormat.format(event.getSpeed())) : -1.0);
        } catch (JSONException e) {
            SpeedEventsLogger.error(LOG_TAG, Log.getStackTraceString(e));
            // A null result makes buildPacketPayload skip the sample; used as the GPS field of a
            // packet, org.json removes the key when given null.
            return null;
        } catch (Exception e) {
            SpeedEventsLogger.error(LOG_TAG, Log.getStackTraceString(e));
            return null;
        }

        return json;
    }

    /**
     * Recomputes the active limit after a vehicle or sign-posted broadcast. A sign-posted 60,
     * vehicle 80 and fixed 100 give 60 with origin SignPosted; with sign-posted limits disabled
     * they give 80 with origin Config. A tie between sign-posted and another source is labelled
     * SignPosted.
     */
    private synchronized void updateSpeedLimit() {

        float oldLimit = speedLimit;

        boolean signPostedDisabled = settings.getBoolean("signposted.disable", "SPEED");
        float newLimit = !signPostedDisabled ? Math.min(Math.min(signPostedLimit, vehicleSpeedLimit), fixedSpeedLimit) : Math.min(vehicleSpeedLimit, fixedSpeedLimit);

        // An open event is closed with ThrshChge before the new limit is stored; its END still
        // reports the old threshold because that is kept in the group map.
        if(is_speeding && oldLimit != newLimit) {
            sendEndEvent(currentGroupId, leadoutTime, FLAG_END_STATE_LIMIT_CHANGED);
        }

        SpeedEventsLogger.debug(LOG_TAG, "Updating the Speed Limit -> new Limit is " + newLimit);
        speedLimit = newLimit;

        if (newLimit == signPostedLimit && !signPostedDisabled) {
            speedLimitOrigin = "SignPosted";
        }   else {
            speedLimitOrigin = "Config";
        }
        // Only an existing controller is told; a later start builds its controller from the stored
        // speedLimit and origin.
        if (speedController != null) {
            speedController.setSpeedLimit(speedLimit, speedLimitOrigin);
        }
    }

    /**
     * Only one sender may be pending; sendEndEvent cancels it, and sendStartEvent refuses while an
     * event is open, so each START is paired with an END before the next. The first run comes one
     * checking interval after START.
     */
    private void scheduleEventSender() {
        if(eventSender != null) {
            throw new IllegalStateException("Threre is only one SenderThread is allowed at a time!");
        }

        eventSender = new SenderThread();
        handler.postDelayed(eventSender, checkingInterval * 1000 );
    }

    /**
     * Clearing keep_sending stops any run that checks it later; removing callbacks drops the
     * pending post, and nulling the field lets scheduleEventSender accept the next event.
     */
    private void cancelEventSender() {
        if(eventSender != null) {
            eventSender.keep_sending = false;
            handler.removeCallbacks(eventSender);
            eventSender = null;
        }
    }

    /**
     * Runs on the handler's thread, not a thread of its own. Each run sends a non-forced UPDATE
     * and reposts itself every checking interval. Two consecutive runs without new samples end the
     * event with Error at once, so with a 30 second interval and no samples it closes at the run
     * 60 seconds after START. The timeout clock starts at the first run, so a 10 minute timeout
     * ends the event with Timeout at the run about 630 seconds after START.
     */
    private class SenderThread implements Runnable {

        /**
         * volatile so a change made by cancelEventSender is seen by the run.
         */
        volatile boolean keep_sending = true;

        // the lifecycle of this thread starts with the start event and stops with the end event
        private Date startTime;
        int failure_counter = 0;

        @Override
        public void run() {

            if (startTime == null)
                startTime = new Date();

            if(keep_sending) {

                boolean isComplete = sendUpdateEvent(false);

                if(!isComplete) {
                    failure_counter++;
                    if( failure_counter == 2) {
                        sendEndEvent(currentGroupId, 0, FLAG_END_STATE_ERROR);
                        return;
                    }
                } else {
                    failure_counter = 0;
                }

                if (System.currentTimeMillis()-startTime.getTime() >= eventTimeout*60L*1000L ) {
                    sendEndEvent(currentGroupId, leadoutTime, FLAG_END_STATE_TIMEOUT);
                    // Unlike the Error path, this one uses the lead-out delay and also resets the
                    // controller's status.
                    speedController.resetStatus();
                } else {
                    handler.postDelayed(this, checkingInterval*1000);
                }
            }
        } // end of run
    } // end of SenderThread

    /**
     * Fixed-capacity FIFO: once full, each push drops the oldest item. new_item_available is set
     * by push and cleared by reset or any getContent call, which is how sendUpdateEvent tells
     * whether anything arrived since the last UPDATE.
     */
    private class BoundedFlexibleQueue<T> {

        private List<T> content;
        private int size;
        private boolean new_item_available;

        public BoundedFlexibleQueue(int size) {
            this.size = size;
            content = new ArrayList<>(this.size);
            new_item_available = false;
        }

        public void push(T obj) {

            if(obj == null) {
                throw new IllegalArgumentException("null values are not allowed to be pushed to the queue");
            }

            // A capacity of zero, from a zero setting, keeps the queue permanently empty.
            if(size == 0) {
                return;
            }

            if(content.size() == size) {
                content.remove(0);
            }

            content.add(obj);

            new_item_available = true;
        }

        public boolean isFull() {
            return content.size() == size;
        }

        public boolean newItemAvailable() {
            return content.size()>0 && new_item_available;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }

        public void reset() {
            content.clear();
            new_item_available = false;
        }

        /**
         * getAll true returns every item; false returns all but the oldest.
         */
        public List<T> getContent(boolean clean, boolean getAll) {

            if (getAll) {
                return getContent(content.size(), clean, false);
            } else {
                return getContent(content.size()-1, clean, false);
            }
        }

        /**
         * Returns the last number_of_items items, clamped to the current size, minus the newest
         * when removeLast is set. With clean the items are copied and the queue reset, so the
         * result is a view of the copy; without clean it is a view of the live list. For [a, b, c,
         * d], a count of 3 with removeLast gives [b, c].
         */
        public List<T> getContent(int number_of_items, boolean clean, boolean removeLast) {

            if(number_of_items > content.size()) {
                number_of_items = content.size();
            }

            List<T> _content = content;

            if(clean) {
                _content = new ArrayList<>(content);
                reset();
            }

            List<T> returnValue = _content.subList(_content.size()-number_of_items, _content.size()-(removeLast ? 1 : 0));
            new_item_available = false;
            return returnValue;
        }
    }
}
