/*
 * Turns speed readings from a GPS-driven speed controller into START, UPDATE and END speed event
 * messages, but only while a geofence entry has marked the device as inside a speed geofence.
 * Geofence entry and exit arrive as intent actions in onStartCommand, which set the inside flag
 * and push that geofence's limits into the controller. The controller calls back onOverSpeed,
 * onOverSpeedTimeExceed, onSpeedUnderLimit and onSpeedUnavailable. Every reading lands in
 * leadBuffer, and readings taken during an event also land in eventBuffer, which a repeating
 * SenderThread drains as UPDATE messages. Per-group maps keep the limit, origin and duration of an
 * event until its END message is built.
 */
package com.galritro.apac.tracking.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.gps.AppGps;
import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.common.service.BaseService;
import com.galritro.apac.tracking.TrackingApplication;
import com.galritro.apac.tracking.notification.TrackingNotification;
import com.galritro.apac.tracking.settings.TrackingSettings;
import com.galritro.apac.tracking.util.GeofenceLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GeofenceSpeedEventService extends BaseService implements GeofenceSpeedChangeListener {
	public static final String LOG_TAG = "GeofenceSE";

	public static final String ACTION_INIT_SPEED_EVENTS_SERVICE = "geofence.speedEvents.start";
	public static final String ACTION_STOP_SPEED_EVENTS_SERVICE = "geofence.speedEvents.stop";
	public static final String ACTION_START_TEST_SPEED_EVENTS_SERVICE = "geofence.speedEvents.start_testing";
	public static final String ACTION_GEOFENCE_EXIT = "geofence.speedEvents.exit";
	public static final String ACTION_GEOFENCE_OVERLAP_EXIT = "geofence.speedEvents.overlap.exit";
	public static final String ACTION_GEOFENCE_DELETE_EXIT = "geofence.speedEvents.delete.exit";
	public static final String ACTION_GEOFENCE_ENTRY = "geofence.speedEvents.entry";
	public static final String EXTRA_GEOFENCE_URI  = "geofence";
	public static final String EXTRA_TEST_SPEED_EVENTS_SPEED_LIMIT = "speedlimit";
	public static final String EXTRA_SPEED_END_TYPE_EXIT = "endTypeExit"; //Ending type is geofence exit
	
	/**
	 * Values written under the "State" key; sendGeofenceSpeedEvent compares its state argument
	 * against these three.
	 */
	public static final String EVENT_STATE_START = "START";
	public static final String EVENT_STATE_UPDATE = "UPDATE";
	public static final String EVENT_STATE_END = "END";
	
	/**
	 * Keys of the JSON object built in sendGeofenceSpeedEvent; "Dur" and "ThrshDur" are written a
	 * second time later in that method from the geofence itself.
	 */
	public static final String EVENT_DATA_PAYLOAD = "EvtData";
	public static final String EVENT_DATA_GPS = "GPS";
	public static final String EVENT_DATA_SPEED_LIMIT = "ThrshSpd";
	public static final String EVENT_DATA_OVER_LIMIT_DURATION = "ThrshDur";
	public static final String EVENT_DATA_LIMIT_TYPE = "ThrshType";
	public static final String EVENT_DATA_GROUP = "GrpID";
	public static final String EVENT_DATA_SPEED_OFFSET = "OffsetSpd";
	public static final String EVENT_DATA_STATE = "State";
	public static final String EVENT_DATA_END_TYPE = "EndType";
	public static final String EVENT_DATA_DURATION = "Dur";

	/**
	 * Keys of each reading built by convertEventToJson; every position field is -1 when the
	 * reading has no location fix.
	 */
	public static final String EVENT_PAYLOAD_DATA_LAT = "Lat";
	public static final String EVENT_PAYLOAD_DATA_LON = "Lng";
	public static final String EVENT_PAYLOAD_DATA_DIR = "Dir";
	public static final String EVENT_PAYLOAD_DATA_NUMSAT = "NSat";
	public static final String EVENT_PAYLOAD_DATA_HDOP = "HDOP";
	public static final String EVENT_PAYLOAD_DATA_ALT = "Alt";
	public static final String EVENT_PAYLOAD_DATA_SPEED = "Spd";
	
	/**
	 * END type strings; sendGeofenceSpeedEvent maps each FLAG_ value below to one of them, and any
	 * flag not listed falls back to Normal.
	 */
	public static final String EVENT_END_STATE_NORMAL = "Normal";
	public static final String EVENT_END_STATE_GEO_EXIT = "GFenceExit";
	public static final String EVENT_END_STATE_GEO_CHANGED = "Changed";
	public static final String EVENT_END_STATE_GEO_DELETED = "Delete";
	public static final String EVENT_END_STATE_TIMEOUT = "Timeout";
	public static final String EVENT_END_STATE_IGNOFF = "IgnOff";
	public static final String EVENT_END_STATE_FORCED = "Forced";
	public static final String EVENT_END_STATE_ERROR = "Error";
	public static final String EVENT_END_STATE_LIMIT_CHANGED = "ThrshChge";
	public static final String EVENT_END_STATE_SPEED_UNAVAILABLE = "InvalidSpd";

	/**
	 * Passed through the endingFlag varargs of sendEndEvent; only the first element is ever read.
	 */
	public static final int FLAG_END_STATE_NORMAL = 111;
	public static final int FLAG_END_STATE_GEO_EXIT = 706;
	public static final int FLAG_END_STATE_GEO_CHANGED = 807;
	public static final int FLAG_END_STATE_GEO_DELETED = 908;
	public static final int FLAG_END_STATE_TIMEOUT = 308;
	public static final int FLAG_END_STATE_IGNOFF = 106;
	public static final int FLAG_END_STATE_FORCED = 207;
	public static final int FLAG_END_STATE_ERROR = 666;
	public static final int FLAG_END_STATE_LIMIT_CHANGED = 409;
	public static final int FLAG_END_STATE_SPEED_UNAVAILABLE = 500;


	/**
	 * No code here assigns it, so onOverSpeed during a running event ends that event instead of
	 * buffering the reading.
	 */
	private boolean enforceSpeedOffset = true;
	/**
	 * Set just before the power-disconnect sleep; once true, start, update and end sends all
	 * return at once, and nothing here sets it back.
	 */
	private boolean on_hold = false;
	/**
	 * Set only by the geofence entry and exit actions; the speed callbacks act only while it is
	 * true, but they buffer readings either way.
	 */
	private boolean isInsideGeofence = false;
	
	//Geofence Parameters
	private float speedLimit;
	private float speedLimitOffset;
	/**
	 * Held in seconds and multiplied by 1000 before it reaches the controller, so 5 becomes 5000
	 * ms.
	 */
	private long overSpeedTimeFrame;
	private int leadinTime;
	private int leadoutTime;
	private int checkingInterval;
	private int eventTimeout;
	private String speedLimitOrigin;
	private String currentGroupId;
	/**
	 * Static and shared: replaced on each geofence entry, read by every send, and set to null
	 * after an END that goes out while outside the geofence.
	 */
	public static GeofenceEntity speedGeofence;
	/**
	 * Each of these maps is keyed by the event group id and filled at START or END time, so that a
	 * delayed END still reports the values the event began with.
	 */
	private HashMap<String, Integer> speedLimitMap;
	private HashMap<String, Integer> eventDurationMap;
	private HashMap<String, String> limitOriginMap;
	/**
	 * Set when START is sent; sendEndEvent measures the event duration from it.
	 */
	private long currentStartTime;
	
	
	/**
	 * Capacity is max(leadinTime, leadoutTime); getContent treats its seconds argument as a count
	 * of readings.
	 */
	private BoundedFlexibleQueue<GeofenceSpeedEvent> leadBuffer;
	private BoundedFlexibleQueue<GeofenceSpeedEvent> eventBuffer;
	/**
	 * Mirrors the observed enabled setting; while false, onStartCommand does nothing and
	 * sendGeofenceSpeedEvent sends nothing.
	 */
	private boolean is_service_active = true;
	private boolean is_speeding = false;
	private boolean test_mode = false;
	private boolean geofence_exited = false;
	private String updateAction;
	/**
	 * At most one exists at a time: scheduleEventSender throws if one is already set, and
	 * cancelEventSender clears it.
	 */
	private SenderThread eventSender;

	private TrackingSettings settings = null;

	private Handler handler;
	private GeofenceSpeedEvent currentGeofenceSpeedEvent;
	private GeofenceSpeedController speedController;
	
	private AppGps appGps = null;
	
	private Utils deviceUtils = null;


	@Override
	public void onCreate() {
		super.onCreate();
		appGps = ((TrackingApplication)getApplication()).appGPS;
		settings = new TrackingSettings(this);
		deviceUtils = new Utils(this);

		// The check below reads whatever value the observer has stored by then; if it is false,
		// none of the settings, buffers, maps or handler below are created.
		settings.isGeofenceServiceEnabled().observe(this, enabled -> {
			GeofenceLogger.info(LOG_TAG, "Service Enabled: " + enabled);
			is_service_active = enabled;
		});

		if (!is_service_active) {
			return;
		}

		// Config defaults; a geofence entry later replaces the offset and duration. speedLimit is
		// not read here and stays 0 until an entry sets it.
		speedLimitOffset = settings.getFloat("speedevent.offset", "GEOFENCE");
		overSpeedTimeFrame = settings.getInt("speedevent.duration", "GEOFENCE"); //sec
		leadinTime = settings.getInt("speedevent.leadin", "GEOFENCE");//sec
		leadoutTime = settings.getInt("speedevent.leadout", "GEOFENCE");//sec
		checkingInterval = settings.getInt("se_idle_time", "GEOFENCE");//sec
		eventTimeout = settings.getInt("speedevent.timeout", "GEOFENCE");//mins
		speedLimitOrigin = "Config";
		// With leadin 5 and leadout 10 the lead buffer keeps the last 10 readings, enough for
		// either the START or the END payload.
		leadBuffer = new BoundedFlexibleQueue<>(Math.max(leadinTime, leadoutTime));//sec
		eventBuffer = new BoundedFlexibleQueue<>(checkingInterval);//sec
		speedLimitMap = new HashMap<>(); //To save the limit setting for a particular event group (for sending a correct END message)
		eventDurationMap = new HashMap<>(); //To save the durations of over-speeds for a particular event group
		limitOriginMap = new HashMap<>(); //To save the limit origin info for a particular event group

		handler = new Handler();
		
		// On power disconnect, a running event is ended as IgnOff; on_hold is raised only after
		// that END has gone out, so it blocks later sends but not this one.
		registerTTReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				//Stop service and the current speed event
				if (is_speeding) {
					sendEndEvent(currentGroupId, 0, FLAG_END_STATE_IGNOFF);

					//Give a little time for the event to be sent out
					try {
						on_hold = true;
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
				}
				
				GeofenceSpeedEventService.this.stopSelf();
			}
		}, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

		// Runs as a foreground service with notification id 1007.
		startForeground(1007, TrackingNotification.getNotificationForService(this));

	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (!is_service_active) {
			GeofenceLogger.info(LOG_TAG, "Speed Event Service has not been activated on this device!");
			return START_STICKY;
		}

		// A sticky restart delivers a null intent, which is handled like an init action.
		String action = intent != null ? intent.getAction() : null;
		Log.i(LOG_TAG, "GeofenceSpeedEvent action -> " + action);

		if (action == null || action.equals(ACTION_INIT_SPEED_EVENTS_SERVICE)) {
			initGeofenceService();

		} else if (action.equals(ACTION_GEOFENCE_EXIT)) {
			//Exit from geofence
			isInsideGeofence = false;
			Timber.i(LOG_TAG + " - exit - isInsideGeofence=" + isInsideGeofence);
			if (is_speeding) {
				onEnd(FLAG_END_STATE_GEO_EXIT);
			}
		} else if (action.equals(ACTION_GEOFENCE_OVERLAP_EXIT)) {
			//Exit from geofence being overlapped
			isInsideGeofence = false;
			Timber.i(LOG_TAG + " - overlap exit - isInsideGeofence=" + isInsideGeofence);
			if (is_speeding) {
				sendEndEvent(currentGroupId, 0, FLAG_END_STATE_GEO_CHANGED);
			}
		} else if (action.equals(ACTION_GEOFENCE_DELETE_EXIT)) {
			//Exit from geofence that is about to be deleted
			isInsideGeofence = false;
			Timber.i(LOG_TAG + " - delete - isInsideGeofence=" + isInsideGeofence);
			if (is_speeding) {
				onEnd(FLAG_END_STATE_GEO_DELETED);
			}
		} else if (action.equals(ACTION_GEOFENCE_ENTRY)) {
			//Entry to geofence
			boolean is_similar_geofence = true;
			isInsideGeofence = true;
			Timber.i(LOG_TAG + " - entry - isInsideGeofence=" + isInsideGeofence);
			// Covers an entry that arrives before any init action, so the controller exists before
			// its setters are called below.
			if (speedController == null) {
				initGeofenceService();
			}

			if (intent != null) {
				// When the lookup finds no row, the remembered geofence is kept.
				GeofenceEntity geofence_entity = speedGeofence;
				Uri geofence_obj_as_uri = intent.getParcelableExtra(EXTRA_GEOFENCE_URI);
				Cursor geofence_entity_cursor = getContentResolver().query(geofence_obj_as_uri, null, null, null, null);

				// Only the first row is used.
				if (geofence_entity_cursor != null && geofence_entity_cursor.getCount() > 0) {
					geofence_entity_cursor.moveToNext();
					geofence_entity = new GeofenceEntity(geofence_entity_cursor);
				}
				if (geofence_entity_cursor != null) geofence_entity_cursor.close();

				// The geofence counts as new when none was stored, when its id differs, or when
				// its speed threshold differs; a repeated entry for the same geofence leaves the
				// controller untouched.
				if (speedGeofence == null || (speedGeofence.getId() != geofence_entity.getId()) || (speedGeofence.getSeThrsSpd() != geofence_entity.getSeThrsSpd())) {
					is_similar_geofence = false;
				}

				speedGeofence = geofence_entity;
			}

			// Copies the geofence's limit, duration, offset and group id, then pushes the limits
			// into the controller.
			if (!is_similar_geofence && speedGeofence != null) {
				speedLimit = speedGeofence.getSeThrsSpd();
				overSpeedTimeFrame = speedGeofence.getSeSpdDur();
				speedLimitOffset = speedGeofence.getSeOffSetSpd();
				currentGroupId = speedGeofence.getGrpId();

				//If action was entry let the rest be managed by speed controller
				GeofenceLogger.debug(LOG_TAG, " Speed Limit = " + speedLimit +
						"\n Leadin Time = " + leadinTime +
						"\n Leadout Time = " + leadoutTime +
						"\n Checking Interval = " + checkingInterval +
						"\n Event Timeout = " + eventTimeout +
						"\n Speed Limit Offset = " + speedLimitOffset +
						"\n Geofence Group Id = " + speedGeofence.getGrpId() +
						"\n OverSpeed Time Frame = " + overSpeedTimeFrame);

				speedController.setOverSpeedTimeFrame(overSpeedTimeFrame*1000); //user set duration, sec to ms
				speedController.setSpeedLimitOffset(speedLimitOffset); //user set offset
				speedController.setSpeedLimit(speedLimit); //speed limit
			}
		
		} else if (action.equals(ACTION_STOP_SPEED_EVENTS_SERVICE)) {
			// Stops the repeating UPDATE sender before the controller is unregistered from GPS
			// updates.
			if (is_speeding && eventSender != null) {
				eventSender.keep_sending = false;
				handler.removeCallbacks(eventSender);
			}
			appGps.unRegisterCallback(speedController);
			
			stopSelf();
		
		} 

		return START_STICKY;
	}
	
	/**
	 * Only the first call builds the controller and registers it for GPS updates; later calls do
	 * nothing. It starts with whatever limits are set at that moment, 0 for the speed limit before
	 * any entry.
	 */
	private void initGeofenceService() {
		if (speedController == null) {
			test_mode = false;
			speedController = new GeofenceSpeedController(speedLimit,
					speedLimitOffset, overSpeedTimeFrame*1000, this, false, true);

			//Register for gps updates
			appGps.registerCallback(speedController);
		}
	}



	@Override
	public void onDestroy() {
		//Send end event
		if (is_speeding) {
			// A service destroyed in the middle of an event reports END as Forced.
			sendEndEvent(currentGroupId, 0, FLAG_END_STATE_FORCED);

			//Give a little time for the event to be sent out
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		geofence_exited = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		super.onBind(intent);
		return null;
	}



	@Override
	public void onOverSpeed(GeofenceSpeedEvent overspeedEvent) {
		currentGeofenceSpeedEvent  = overspeedEvent;
		Timber.i(LOG_TAG + " - onOverSpeed - isInsideGeofence=" + isInsideGeofence);
		if (isInsideGeofence) {
			GeofenceLogger.debug(LOG_TAG, "onOverSpeed() -> " + overspeedEvent.getSpeed());
			if (is_speeding) {
				if (enforceSpeedOffset) {
					sendEndEvent(currentGroupId, leadoutTime);
				} else {
					eventBuffer.push(overspeedEvent);
				}
			}
		}
		leadBuffer.push(overspeedEvent);
	}

	@Override
	public void onOverSpeedTimeExceed(GeofenceSpeedEvent overspeedEvent) {
		currentGeofenceSpeedEvent = overspeedEvent;
		Timber.i(LOG_TAG + " - onOverSpeedTimeExceed - isInsideGeofence=" + isInsideGeofence);
		if (isInsideGeofence) {
			GeofenceLogger.debug(LOG_TAG, "onOverSpeedTimeExceed() -> " + overspeedEvent.getSpeed());
			if (!is_speeding) {
				sendStartEvent(leadBuffer);
			} else {
				eventBuffer.push(overspeedEvent);
			}
		}
		leadBuffer.push(overspeedEvent);
	}

	
	@Override
	public void onSpeedUnderLimit(GeofenceSpeedEvent underSpeedEvent) {
		currentGeofenceSpeedEvent = underSpeedEvent;
		Timber.i(LOG_TAG + " - onSpeedUnderLimit - isInsideGeofence=" + isInsideGeofence);
		if (isInsideGeofence) {
			GeofenceLogger.debug(LOG_TAG, "onSpeedUnderLimit() -> " + underSpeedEvent.getSpeed());
			if (is_speeding) {
				sendEndEvent(currentGroupId, leadoutTime);
			}
		}
		leadBuffer.push(underSpeedEvent);
	}
	
	@Override
	public void onSpeedUnavailable() {
		GpsData latestGpsData = speedController.getLatestGpsData();
		//I am not interested in the actual speed value
		GeofenceSpeedEvent gse = new GeofenceSpeedEvent(latestGpsData, GeofenceSpeedEvent.EventType.SPEED_UNAVAILABLE);
		gse.speed = -1;
		currentGeofenceSpeedEvent = gse;
		leadBuffer.push(gse);
		Timber.i(LOG_TAG + " - onSpeedUnavailable - isInsideGeofence=" + isInsideGeofence);
		if (isInsideGeofence) {
			GeofenceLogger.debug(LOG_TAG, "onSpeedUnavailable()");
			if (is_speeding) {
				sendEndEvent(currentGroupId, leadoutTime, FLAG_END_STATE_SPEED_UNAVAILABLE);
			}
		}
	}
	
	/**
	 * Waits one second, adds a reading built from the latest GPS data, and ends the event with the
	 * given flag only if it is still running. If another END ran in the meantime, nothing is sent,
	 * but the reading is still buffered.
	 */
	public void onEnd(final int flag) {
		//Delay the end by a second
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				GpsData latestGpsData = speedController.getLatestGpsData();
				GeofenceSpeedEvent underSpeedEvent = new GeofenceSpeedEvent(latestGpsData, GeofenceSpeedEvent.EventType.SPEED_NORMAL);
				currentGeofenceSpeedEvent = underSpeedEvent;
				GeofenceLogger.debug(LOG_TAG, "onEnd() -> " + underSpeedEvent.getSpeed());

				if (is_speeding) {
					sendEndEvent(currentGroupId, leadoutTime, flag);
				}
				leadBuffer.push(underSpeedEvent);
			}
		}, 1000);
	}



	/**
	 * Refused while an event runs or while on hold. The group id is "GSE", the IMEI and the
	 * current epoch seconds, so 12,345,678 ms gives the suffix 12345. The START payload holds the
	 * last leadinTime readings without consuming them. The limit is stored as an int, so 80.6
	 * becomes 80.
	 */
	public void sendStartEvent(BoundedFlexibleQueue<GeofenceSpeedEvent> buff) {
		if (is_speeding) {
			GeofenceLogger.warn(LOG_TAG, "refused to send this StartEvent since it seems like there is another speedEvent still going!!");
			return;
		}
		if (on_hold) return;

		currentGroupId = "GSE" + deviceUtils.deviceImei() + System.currentTimeMillis()/1000;
		GeofenceLogger.debug(LOG_TAG, "Sending a start event. EventGroupId= " + currentGroupId);
		sendGeofenceSpeedEvent(EVENT_STATE_START, buff.getContent(leadinTime, false, false), currentGroupId);
		eventBuffer.reset();
		is_speeding = true;
		this.currentStartTime = System.currentTimeMillis();
		speedLimitMap.put(currentGroupId, (int) speedLimit);
		limitOriginMap.put(currentGroupId, speedLimitOrigin);
		
		scheduleEventSender();
	}

	/**
	 * Returns false only when an event is running and no new reading has arrived since the last
	 * read; SenderThread counts these. With dropLast, four buffered readings send the first three,
	 * and because the read consumes the buffer, the fourth is not kept.
	 */
	public boolean sendUpdateEvent(BoundedFlexibleQueue<GeofenceSpeedEvent> buff, String groupId, boolean dropLast) {
		if (!is_speeding) {
			GeofenceLogger.warn(LOG_TAG, "Dropping the Update packet because it looks like we are not speeding!");
			return true;
		}
		if (on_hold) return true;

		GeofenceLogger.debug(LOG_TAG, "Sending an update event. EventGroupId= " + groupId);
		if (eventBuffer.newItemAvailable()) {
			if (dropLast) {
				sendGeofenceSpeedEvent(EVENT_STATE_UPDATE, eventBuffer.getContent(true, true), groupId);

			} else {
				sendGeofenceSpeedEvent(EVENT_STATE_UPDATE, eventBuffer.getContent(true, false), groupId);

			}
			return true;
		}
		return false;
	}
	
	/**
	 * Order matters: the sender is cancelled first so it cannot fire during the end, then pending
	 * readings are sent as a final UPDATE, then the duration is fixed. For example, 12.3 s after
	 * START is stored as 13. A zero delay sends END with an empty payload; otherwise the last
	 * delay readings are read from leadBuffer when the timer fires.
	 */
	public void sendEndEvent(String groupId, int delay, int...endingFlag) {
		if (on_hold) return;

		//Stop the event sender
		cancelEventSender();
		
		//If the buffer has new items, send them as an UPDATE event
		sendUpdateEvent(eventBuffer, groupId, false);
		
		//Calculate duration
		double durationSeconds = (System.currentTimeMillis() - currentStartTime) / 1000.0;
		int duration = (int) Math.ceil(durationSeconds);
		eventDurationMap.put(groupId, duration);

		//If the geofence changed, keep the speeding state
		if (is_speeding) {
			// An empty flag list ends the event, and so does any first flag other than Changed.
			if (endingFlag == null || endingFlag.length <= 0 || endingFlag[0] != FLAG_END_STATE_GEO_CHANGED) {
				is_speeding = false;
			}
		}

		//Reset event buffer for next update
		eventBuffer.reset();
		
		if (delay > 0) {
			// The runnable captures the groupId argument, so resetting currentGroupId below does
			// not affect the delayed message.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					GeofenceLogger.debug(LOG_TAG, "Sending an end event [Delayed]. EventGroupId= " + groupId);
					sendGeofenceSpeedEvent(EVENT_STATE_END, leadBuffer.getContent(delay, false, true), groupId, endingFlag);
				}
			}, delay*1000);
			
		} else {
			GeofenceLogger.debug(LOG_TAG, "Sending an end event [Imidiate]. EventGroupId= " + groupId);
			sendGeofenceSpeedEvent(EVENT_STATE_END, null, groupId, endingFlag);
		}

		//Reset currentGroupId for next event
		currentGroupId = "";
	}

	/**
	 * Sends nothing if the service is inactive, the group id is blank, or events are disabled in
	 * settings. The threshold and its origin come from the group's START-time entry, falling back
	 * to the current values. Building END removes the group's map entries.
	 */
	private void sendGeofenceSpeedEvent(String state, List<GeofenceSpeedEvent> eventData, String groupId, int... endingFlag) {

		if (!is_service_active) {
			Log.d(LOG_TAG, "Geofence not activated, Not sending " + state + " event to NextGen");
			return;
		}
		if (groupId == null || groupId.trim().length() <= 0) {
			//No groupId, the event is not sent
			GeofenceLogger.debug(LOG_TAG, "Not sending END event, GroupId = " + groupId);
			return;
		}


		if (settings.getBoolean("disable.events", "GEOFENCE") || settings.getBoolean("disabled", "GEOFENCE")) {
			GeofenceLogger.debug(LOG_TAG, "Geofence Events disabled, Not sending SPEED event to NextGen");
			return;
		}
		JSONObject data = new JSONObject();
		JSONArray payload = new JSONArray();

		//Identify the speed threshold that was used
		float threshold_limit = (speedLimitMap.containsKey(groupId))? speedLimitMap.get(groupId) : speedLimit;
		String thresholdSetting = (limitOriginMap.containsKey(groupId))? limitOriginMap.get(groupId) : speedLimitOrigin;
		
		try {
			payload = buildPacketPayload(eventData);
			data.put(EVENT_DATA_PAYLOAD, payload);
			data.put(EVENT_DATA_GPS, convertEventToJson(currentGeofenceSpeedEvent));
			data.put(EVENT_DATA_SPEED_LIMIT, (int) threshold_limit); //Threshold of geofence being breached
			data.put(EVENT_DATA_OVER_LIMIT_DURATION, overSpeedTimeFrame); //Over-speed time frame
			data.put(EVENT_DATA_LIMIT_TYPE, thresholdSetting); //Threshold origin
			data.put(EVENT_DATA_GROUP, groupId);
			data.put(EVENT_DATA_SPEED_OFFSET, speedLimitOffset); //Speed limit offset
			if (state.equals(EVENT_STATE_START)) {
				data.put(EVENT_DATA_STATE, EVENT_STATE_START);
				
			} else if (state.equals(EVENT_STATE_UPDATE)) {
				data.put(EVENT_DATA_STATE, EVENT_STATE_UPDATE);
				
			} else if (state.equals(EVENT_STATE_END)) {
				data.put(EVENT_DATA_STATE, EVENT_STATE_END);
				//Get event end type
				if (endingFlag.length == 0) {
					data.put(EVENT_DATA_END_TYPE, EVENT_END_STATE_NORMAL);
					
				} else {
					String endStatus_str = EVENT_END_STATE_NORMAL;
					switch (endingFlag[0]) {
					case FLAG_END_STATE_ERROR:
						endStatus_str = EVENT_END_STATE_ERROR;
						break;
					case FLAG_END_STATE_FORCED:
						endStatus_str = EVENT_END_STATE_FORCED;
						break;
					case FLAG_END_STATE_GEO_CHANGED:
						endStatus_str = EVENT_END_STATE_GEO_CHANGED;
						break;
					case FLAG_END_STATE_GEO_DELETED:
						endStatus_str = EVENT_END_STATE_GEO_DELETED;
						break;
					case FLAG_END_STATE_GEO_EXIT:
						endStatus_str = EVENT_END_STATE_GEO_EXIT;
						break;
					case FLAG_END_STATE_IGNOFF:
						endStatus_str = EVENT_END_STATE_IGNOFF;
						break;
					case FLAG_END_STATE_NORMAL:
						endStatus_str = EVENT_END_STATE_NORMAL;
						break;
					case FLAG_END_STATE_TIMEOUT:
						endStatus_str = EVENT_END_STATE_TIMEOUT;
						break;
					case FLAG_END_STATE_LIMIT_CHANGED:
						endStatus_str = EVENT_END_STATE_LIMIT_CHANGED;
						break;
					case FLAG_END_STATE_SPEED_UNAVAILABLE:
						endStatus_str = EVENT_END_STATE_SPEED_UNAVAILABLE;
						break;
					}
					
					data.put(EVENT_DATA_END_TYPE, endStatus_str);
				}

				//retrieve duration
				Integer durationToSend = eventDurationMap.get(groupId);
				// A group with no stored duration reports 0.
				data.put(EVENT_DATA_DURATION, (durationToSend != null) ? durationToSend : 0);

				//This is the end of the event, clear the maps
				speedLimitMap.remove(groupId);
				eventDurationMap.remove(groupId);
				limitOriginMap.remove(groupId);
			}
			Date eventDt = new Date();

			// Requires a stored geofence. Because org.json put replaces an existing key, "Dur" and
			// "ThrshDur" end up holding the geofence's seconds inside and its speed duration, not
			// the values set above.
			data.put("GFence", speedGeofence.getGeofenceJson(false));
			data.put("Dur", speedGeofence.getTotalSecondsInside());
			data.put("OffsetSpd", speedGeofence.getSeOffSetSpd());
			data.put("ThrsSpd", speedGeofence.getSeThrsSpd());
			data.put("ThrshDur", speedGeofence.getSeSpdDur());
			data.put("EventDateTime", deviceUtils.getDateTimeFormatter().format(eventDt));
			data.put("RecordType", "GEO-SE");

		} catch (JSONException e) {
			GeofenceLogger.error(LOG_TAG, Log.getStackTraceString(e));
			return;
		}

		((TrackingApplication) getApplicationContext()).comms.sendEvent("se", data, "transtech.geo-se");

		// Once the last END is sent outside any geofence, the shared geofence is dropped, so the
		// next entry counts as a new geofence.
		if (state.equals(EVENT_STATE_END) && !isInsideGeofence) {
			//This is end of a event trail and outside the geofence, remove geofence reference
			GeofenceSpeedEventService.speedGeofence = null;
		}
	}
	
	/**
	 * A null or empty list gives an empty array; readings that fail to convert are skipped.
	 */
	private JSONArray buildPacketPayload(List<GeofenceSpeedEvent> payloadArr) {
		JSONArray payload = new JSONArray();
		
		if (payloadArr == null || payloadArr.size() == 0) {
			return payload;
		}
		
		for (GeofenceSpeedEvent e : payloadArr) {
			JSONObject entry = convertEventToJson(e); 
			if (entry == null) {
				continue;
			}
			
			payload.put(entry);
		}
		return payload;
	}

	/**
	 * A null event gives an empty object. Without a location fix, every position field is -1,
	 * while speed is written on its own -1 rule. Values are rounded by formatting to one decimal
	 * place and parsing back. Any exception returns null.
	 */
	private JSONObject convertEventToJson(GeofenceSpeedEvent event) {
		JSONObject data = new JSONObject();
		
		if (event == null) return data;
		
		GpsData gps = event.getGPS();
		
		try {
			boolean has_gps_fix = (gps.getLocation() != null);
			
			data.put(EVENT_PAYLOAD_DATA_LAT, (!has_gps_fix)? -1 : gps.getLocation().getLatitude());
			data.put(EVENT_PAYLOAD_DATA_LON, (!has_gps_fix)? -1 : gps.getLocation().getLongitude());
			// Bearing is truncated to an int, so 271.8 becomes 271.
			data.put(EVENT_PAYLOAD_DATA_DIR, (!has_gps_fix)? -1.0 : (int) gps.getLocation().getBearing());
			data.put(EVENT_PAYLOAD_DATA_NUMSAT, (!has_gps_fix)? -1 : gps.getNumSatellites());
			data.put(EVENT_PAYLOAD_DATA_HDOP, (!has_gps_fix)? -1 : Double.valueOf(GpsData.oneDecimalDigitFormat.format(gps.getHdop())));
			data.put(EVENT_PAYLOAD_DATA_ALT, (!has_gps_fix)? -1 :  Double.valueOf(GpsData.oneDecimalDigitFormat.format(gps.getLocation().getAltitude())));
			data.put(EVENT_PAYLOAD_DATA_SPEED, (event.getSpeed() != -1)? Double.valueOf(GpsData.oneDecimalDigitFormat.format(event.getSpeed())) : -1);
		
		} catch (JSONException e) {
			GeofenceLogger.error(LOG_TAG, Log.getStackTraceString(e));
			return null;
		
		} catch (Exception ee) {
			GeofenceLogger.error(LOG_TAG, Log.getStackTraceString(ee));
			return null;
		}
		return data;
	}


	/**
	 * The first UPDATE check runs checkingInterval seconds after START.
	 */
	private void scheduleEventSender() {
		if (eventSender != null) {
			throw new IllegalStateException("Threre is only one SenderThread is allowed at a time!");
		}
		eventSender = new SenderThread();
		handler.postDelayed(eventSender, checkingInterval*1000);
	}
	
	/**
	 * Clears the flag, removes any pending post and drops the reference, so the next START can
	 * schedule a new sender.
	 */
	private void cancelEventSender() {
		if (eventSender != null) {
			eventSender.keep_sending = false;
			handler.removeCallbacks(eventSender);
			eventSender = null;
		}
	}
	
	
	/**
	 * Thread to reschedule sending out UPDATE events
	 * Ideally this should keep repeating indefinitely while the event is on progress
	 * It will be stopped by setting "keep_sending" to false. 
	 */
	private class SenderThread implements Runnable {
		/**
		 * Checked on each run, so a run already queued stops itself even if removeCallbacks misses
		 * it.
		 */
		volatile boolean keep_sending = true;
		private Date startTime;
		int failure_counter = 0;

		@Override
		public void run() {
			
			if (startTime == null) {
				startTime = new Date();
			}

			if (keep_sending) {
				//Send UPDATE event if buffer have new item
				boolean success = sendUpdateEvent(eventBuffer, currentGroupId, true);
				if (!success) {
					// A successful check resets the count, so only two failures in a row end the
					// event.
					if (++failure_counter == 2) {
						//Failed twice to send UPDATE event data
						sendEndEvent(currentGroupId, 0, FLAG_END_STATE_ERROR);
						return;
					}
				} else {
					failure_counter = 0;
				}
				
				//Check timeout
				long now = System.currentTimeMillis();
				if (now - startTime.getTime() >= eventTimeout*60L*1000 ) {
					sendEndEvent(currentGroupId, leadoutTime, FLAG_END_STATE_TIMEOUT);
					speedController.resetStatus();
					return;
				}

				//Schedule yourself once again
				handler.postDelayed(this, checkingInterval*1000);
			}
		}
	}
	
	/**
	 * Fixed-capacity list that drops its oldest item when full and tracks whether anything was
	 * added since the last read. With a capacity of 0, push throws, because it removes from an
	 * empty list.
	 */
	private class BoundedFlexibleQueue<T> {
		private int size;
		private List<T> content;
		private boolean new_item_available;
		
		public BoundedFlexibleQueue(int size) {
			this.size = size;
			this.content = new ArrayList<T>(this.size);
			this.new_item_available = false;
		}
	
		public void push(T item) {
			if (item == null) {
				throw new IllegalArgumentException("null values are not allowed to be pushed to the queue");
			}
			
			if (content.size() == size) {
				content.remove(0);
			}
			content.add(item);
			
			new_item_available = true;
		}
		
		public boolean isFull() {
			return (content.size() == size);
		}
		
		public boolean newItemAvailable() {
			return (content.size() > 0 && new_item_available); 
		}
		
		public void setSize(int size) {
			this.size = size;
		}
		
		public int getSize() {
			return size;
		}
		
		public void reset() {
			this.content.clear();
			this.new_item_available = false;
		}
		
		public List<T> getContent(boolean consume, boolean drop_last) {
			return getContent(content.size(), consume, drop_last);
		}
		
		/**
		 * Takes the newest min(seconds, size) items. With 10 readings and seconds 5, it returns
		 * readings 6 to 10, or 6 to 9 with drop_last. Without consume, the result is a view over
		 * the live list; with consume, it is a copy and the queue is cleared. drop_last needs at
		 * least one item. The new-item flag is always cleared.
		 */
		public List<T> getContent(int seconds, boolean consume, boolean drop_last) {
			//Get a subset of the the last 'seconds' worth of readings
			//seconds here indirectly means number of readings to bring back
			List<T> tmp = null;
			int count = (seconds > content.size() ? content.size() : seconds);
			
			tmp = content;
			if (consume) {
				tmp = new ArrayList<T>(content);
				reset();
			}
			tmp = drop_last ? tmp.subList(tmp.size()-count, tmp.size()-1) : tmp.subList(tmp.size()-count, tmp.size());
			this.new_item_available = false;
			return tmp;
		}
	}
}
