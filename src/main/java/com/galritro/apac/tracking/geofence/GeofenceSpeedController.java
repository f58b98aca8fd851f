/*
 * Turns each GPS fix into a speed status by comparing it with a limit, an offset above that limit
 * and an over-speed time frame. It reports the result to an optional GeofenceSpeedChangeListener.
 * onGPSUpdate converts the speed and picks NORMAL, OVERSPEED or OVER_OFFSET_SPEED; with a positive
 * time frame, the first over-offset fix posts alarmRunner to the Handler. If the speed is still
 * over the offset when alarmRunner runs, the status becomes ALARM and later over-offset fixes
 * report SPEED_AND_TIME_EXCEED. Listener callbacks are posted to that same Handler, and
 * onGPSUpdate, setSpeedLimit, setStatus and alarmRunner synchronize on the controller.
 */
package com.galritro.apac.tracking.geofence;

import android.os.Handler;
import android.util.Log;

import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.common.gps.GpsNotify;
import com.galritro.apac.common.gps.MovementData;

public class GeofenceSpeedController implements GeofenceGPSListener, GpsNotify
{

	private static final String LOG_TAG = "GeofenceSpeedController";
	private boolean isValid;
	/**
	 * When true, resetStatus and the limit and time-frame setters leave the status alone, and an
	 * invalid fix does not clear ALARM.
	 */
	private boolean maintainStatus;
	private boolean preciseSpeed;

	enum Status {
		UNKNOWN,
		NORMAL,
		OVERSPEED,
		OVER_OFFSET_SPEED,
		ALARM
	}

	/**
	 * Converted speed of the last valid fix; it stays -1 until the first one, and invalid fixes do
	 * not change it.
	 */
	private float currentSpeed = -1.0f;
	private float lastValidSetCurrentSpeed = -1.0f;
	protected GpsData latestGpsData;
	Status currentStatus = Status.NORMAL;

	protected GeofenceSpeedChangeListener speedListener;

	protected float speedLimit;
	protected float speedLimitOffset;
	protected int fixedMaxSpeedLimit;
	protected long overSpeedTimeFrame;

	/**
	 * new Handler() binds to the constructing thread's Looper, so the controller must be built on
	 * a thread that has one; the alarm and listener callbacks run there.
	 */
	Handler handler = new Handler();
	Runnable alarmRunner = new Runnable() {
		public void run() {
			Log.v(LOG_TAG, "Alarm Time exceed. Checking the current speed before setting alarm status.");
			synchronized (GeofenceSpeedController.this) {
				// Compares against the speed stored by the latest valid fix. ALARM is set without
				// any callback and is reported by a later fix that is still over the offset.
				if(currentStatus == Status.OVER_OFFSET_SPEED && currentSpeed >= speedLimit + speedLimitOffset) {
					Log.v(LOG_TAG, "Alarm Time exceed. Still over the offset speed. Setting the status to Alarm");
					setStatus(Status.ALARM);
				}
			}
		}
	};

	/** Constructor
	 * @param setSpeedLimit speed threshold that should trigger warning
	 * @param speedOffset offset on top of the speed limit that should trigger warning
	 * @param timeLimit time vehicle should be overspeeding before triggering alarm
	 * @param listener listener to call back once warning has been triggered
	 */
	public GeofenceSpeedController(float setSpeedLimit, float speedOffset,long timeLimit, GeofenceSpeedChangeListener listener ) {
		speedLimit = setSpeedLimit;
		speedLimitOffset = speedOffset;
		overSpeedTimeFrame = timeLimit;
		speedListener = listener;
		fixedMaxSpeedLimit = Integer.MAX_VALUE;
		isValid = false;
		maintainStatus = true;
		preciseSpeed = false;
	}

	public GeofenceSpeedController(float setSpeedLimit, float speedOffset,long timeLimit, GeofenceSpeedChangeListener listener,boolean maintainStatus,boolean preciseSpeed ) {
		speedLimit = setSpeedLimit;
		speedLimitOffset = speedOffset;
		overSpeedTimeFrame = timeLimit;
		speedListener = listener;
		fixedMaxSpeedLimit = Integer.MAX_VALUE;
		isValid = false;
		this.maintainStatus = maintainStatus;
		this.preciseSpeed = preciseSpeed;
	}

	private synchronized void setStatus(Status status) {
		currentStatus = status;
	}

	public void resetStatus() {
		if(maintainStatus) {	
			return;
		}
		// With status UNKNOWN, the next over-offset fix restarts the alarm timer, since only ALARM
		// and OVER_OFFSET_SPEED skip that step.
		setStatus(Status.UNKNOWN);
	}
	
	@Override
	public synchronized void onGPSUpdate(GpsData latestGPS) {
		
		latestGpsData = latestGPS;
		if(latestGPS.isValid() == false) {
			Log.i(LOG_TAG, "Invalid speed");
			
			// Cancelling the pending alarm means an over-speed period broken by an invalid fix
			// must run its full time frame again.
			handler.removeCallbacks(alarmRunner);
			if(!(currentStatus == Status.ALARM  && maintainStatus))
			{
				setStatus(Status.UNKNOWN);
			}				
			isValid = false;
			
			triggerEvent(latestGPS, GeofenceSpeedEvent.EventType.SPEED_UNAVAILABLE);
			return;

		}
		if(isValid == false)
		{
			isValid = true;
		}
		float newSpeed;
		if(!preciseSpeed)
		{
			// Scaled by 3.6, as GeofenceSpeedEvent does for its kph speed; for example 13.9
			// becomes 50.04 and, truncated, 50.
			newSpeed = (int) (3.6f * latestGPS.getSpeed());
		}
		else
		{
			newSpeed = 3.6f * latestGPS.getSpeed();
		}
		

		// A limit of zero or below turns checking off, so each valid fix is reported as normal.
		if(speedLimit <= 0) {
				Log.i(LOG_TAG,"No speedLimit Set. sending Normal_Speed");
				setStatus(Status.NORMAL);
				triggerEvent(latestGPS, GeofenceSpeedEvent.EventType.SPEED_NORMAL);
				
		} else if ((newSpeed <= speedLimit && speedLimitOffset != 0) || (newSpeed < speedLimit && speedLimitOffset == 0)) { // speed is within the limit
				// With an offset, a speed exactly at the limit is still normal; with offset 0 it
				// is not. At limit 60, a speed of 60 is normal with offset 10 but goes to the
				// over-offset branch with offset 0.
				Log.i(LOG_TAG, "Has SpeedLimit and speed under the Limit. sending Normal_Speed");
				setStatus(Status.NORMAL);
				handler.removeCallbacks(alarmRunner);
				triggerEvent(latestGPS, GeofenceSpeedEvent.EventType.SPEED_NORMAL);
			
		} else if (newSpeed < (speedLimit + speedLimitOffset) && (speedLimitOffset != 0)) {	// Offset is specified and the exceed speed is within the Limit in Normal Condition
				// Example with limit 60 and offset 10: a speed from just above 60 up to below 70
				// lands here, and 70 or more goes to the alarm branch.
				Log.i(LOG_TAG, "Has SpeedLimit. Speed exceed and within threshold limit.");
				setStatus(Status.OVERSPEED);
				handler.removeCallbacks(alarmRunner);
				triggerEvent(latestGPS, GeofenceSpeedEvent.EventType.SPEED_EXCEED);
			
		} else { //speed has exceeded by the max threshold
				Log.i(LOG_TAG, "SpeedLimit Set. Speed exceed by overSpeedOffset.");
				
				// Only the first over-offset fix arms the timer; later ones report without posting
				// again, so the timer keeps its start.
				if(currentStatus != Status.ALARM &&currentStatus != Status.OVER_OFFSET_SPEED) {
					Log.i(LOG_TAG,"SpeedLimit Set. Speed exceed by overSpeedOffset. starting the alarmRunner");
					setStatus(Status.OVER_OFFSET_SPEED);
					if(overSpeedTimeFrame > 0) {
						// A frame longer than one second is shortened by one second, so 5000 ms
						// fires after 4000 ms; a frame of zero or less raises ALARM at once.
						if(overSpeedTimeFrame > 1000)
							handler.postDelayed(alarmRunner, overSpeedTimeFrame - 1000);
						else 
							handler.postDelayed(alarmRunner, overSpeedTimeFrame);
						triggerEvent(latestGPS, GeofenceSpeedEvent.EventType.SPEED_EXCEED);
					} else {
						Log.v(LOG_TAG, "Alarm Time exceed when triggered. Setting the status to Alarm");
						setStatus(Status.ALARM);
						triggerEvent(latestGPS, GeofenceSpeedEvent.EventType.SPEED_AND_TIME_EXCEED);
					}
				} else if (currentStatus == Status.ALARM){
					Log.i(LOG_TAG,"SpeedLimit Set. Speed exceed by overSpeedOffset and alarm condition also met. Sending SPEED_AND_TIME_EXCEED");
					triggerEvent(latestGPS, GeofenceSpeedEvent.EventType.SPEED_AND_TIME_EXCEED);
				} else {
					Log.i(LOG_TAG, "SpeedLimit Set. Speed exceed by overSpeedOffset. waiting for timer to expire");
					triggerEvent(latestGPS, GeofenceSpeedEvent.EventType.SPEED_EXCEED);
				}
			
		}
		
		// Stored after the status decision, so alarmRunner compares against this fix's speed.
		currentSpeed = newSpeed;
		lastValidSetCurrentSpeed = newSpeed;

	}
	
	/**
	 * The event is built now but delivered later on the Handler; with no listener, nothing is
	 * posted.
	 */
	private void triggerEvent(final GpsData gps, final GeofenceSpeedEvent.EventType eventType) {
		if(speedListener != null) {
			final GeofenceSpeedEvent event = new GeofenceSpeedEvent(gps, eventType);
			handler.post(new Runnable() {
				public void run() {
					switch(eventType)
					{
						case SPEED_UNAVAILABLE:
						{
							speedListener.onSpeedUnavailable();
							break;
						}
						case SPEED_NORMAL:
						{
							speedListener.onSpeedUnderLimit(event);
							break;
						}
						case SPEED_EXCEED:
						{
							speedListener.onOverSpeed(event);
							break;
						}
						case SPEED_AND_TIME_EXCEED:
						{
							speedListener.onOverSpeedTimeExceed(event);
							break;
						}
						default:
							break;
					}
				}
			});
		}
	}

	public void onGPS(GpsData gps)
	{
		if(gps != null)
		{
			onGPSUpdate(gps);
		}
	}
	public void start()
	{

	}
	public void stop()
	{

	}
	public float getSpeedLimit() {
		return speedLimit;
	}
	/**
	 * Clamps to fixedMaxSpeedLimit, so 100 becomes 80 when the fixed maximum is 80. The status
	 * resets only if the effective limit changed and maintainStatus is false.
	 */
	public synchronized void setSpeedLimit(float setSpeedLimit) {
		float oldSpeedLimit = speedLimit;
		if(setSpeedLimit >= fixedMaxSpeedLimit) {
			setSpeedLimit = fixedMaxSpeedLimit; 
		}	
		speedLimit = setSpeedLimit;
			
		if(oldSpeedLimit != setSpeedLimit) {
			if(maintainStatus) {
				return;
			}
			setStatus(Status.UNKNOWN);
		}
	}
	public float getSpeedLimitOffset() {
		return speedLimitOffset;
	}
	public void setSpeedLimitOffset(float speedLimitOffset) {
		this.speedLimitOffset = speedLimitOffset;
	}
	public int getFixedMaxLimit() {
		return fixedMaxSpeedLimit;
	}
	/**
	 * Not applied to the current limit; the clamp takes effect on the next setSpeedLimit call.
	 */
	public void setFixedMaxLimit(int fixedMaxLimit) {
		this.fixedMaxSpeedLimit = fixedMaxLimit;
	}
	public long getOverSpeedTimeFrame() {
		return overSpeedTimeFrame;
	}
	public void setOverSpeedTimeFrame(long speedTimeFrame) {
		long oldOverSpeedTimeFrame = overSpeedTimeFrame;
		this.overSpeedTimeFrame = speedTimeFrame;
		if(oldOverSpeedTimeFrame != speedTimeFrame) {
			if(maintainStatus) {
				return;
			}
			setStatus(Status.UNKNOWN);
		}
	}

	/**
	 * Truncates the last valid converted speed, and returns -1 before any valid fix.
	 */
	public int getSpeed() {
		return (int)currentSpeed;
	}
	public int getLastValidSetCurrentSpeed(){
		return (int)lastValidSetCurrentSpeed;
	}
	public boolean  getIsValid() {
		return isValid;
	}
	public GpsData getLatestGpsData(){
		return latestGpsData;
	}
	
	@Override
	public void onMovement(MovementData movement) {
		
	}

}
