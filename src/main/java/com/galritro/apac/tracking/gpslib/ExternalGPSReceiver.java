/*
 * Turns "EXTERNAL_GPS" broadcasts into GpsData: onReceive builds a Location from the intent extras
 * and marks the fix valid when there are at least 4 satellites and HDOP is at most 4. It then
 * passes the fix through setGPSData, which rejects sudden speed spikes before storing it as the
 * latest fix. Callers poll getLastGPS and isLastLocationValid, which judge freshness against the
 * age limit read from TrackingSettings in the constructor.
 */
package com.galritro.apac.tracking.gpslib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.tracking.settings.TrackingSettings;

import timber.log.Timber;

public class ExternalGPSReceiver extends BroadcastReceiver {

    /**
     * Static, so it is shared by every receiver instance. It holds the last accepted speed in m/s;
     * -1 means no reference speed, which turns spike detection off.
     */
    private static float lastSpeedBeforeInvalid = -1;

    /**
     * Returned by getLastGPS until the first broadcast arrives; its null location makes ageSecond
     * fall back to lastGpsUpdate.
     */
    private GpsData lastGpsData = new GpsData(null, 0, 99);
    private int gpsValidAge;
    /**
     * Stays -1 until the first broadcast. onReceive sets it only after setGPSData returns, so the
     * filter sees the time of the previous broadcast.
     */
    private long lastGpsUpdate = -1;
    private boolean currentlyInvalidSpeeds = false;
    /**
     * Time the current spike window began, or -1 when no window is open.
     */
    private long timeStartInvalid = -1;
    private int speedDelta;
    private long timeDelay;
    private GpsService.ExtGPSConnectedCallback extGPSConnectedCallback = null;

    public ExternalGPSReceiver(Context context) {
        gpsValidAge = 60;
        TrackingSettings trackingSettings = new TrackingSettings(context);
        // The settings are read once, so later changes do not reach an existing receiver.
        gpsValidAge = trackingSettings.getInt("gps.valid.age", "TRACKING");
        speedDelta = trackingSettings.getInt("filter.speed.delta", "TRACKING");
        timeDelay = trackingSettings.getInt("filter.delay", "TRACKING");
    }

    public boolean isLastLocationValid() {
        boolean isValid = false;
        if (lastGpsData == null) {
            return isValid;
        }

        long ageSecond = ageSecond(lastGpsData.getLocation());
        if (ageSecond <= gpsValidAge) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Age is truncated to whole seconds, so with a limit of 60 a fix 60.9 s old counts as 60 and
     * is still valid. Before any broadcast, lastGpsUpdate is -1, which gives an age of roughly the
     * current epoch in seconds, so the fix reads as stale.
     */
    private long ageSecond(Location loc) {


        long age;
        if (loc == null) {
            age = (System.currentTimeMillis() - lastGpsUpdate) / 1000;
        } else {
            age = (System.currentTimeMillis() - loc.getTime()) / 1000;
        }
        return age;
    }

    public GpsData getLastGPS() {
        return lastGpsData;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action.equals("EXTERNAL_GPS")) {
            Object lat = intent.getExtras().get("lat");
            Object lon = intent.getExtras().get("lon");
            Location location = null;
            // A location is built only when both lat and lon are present. Otherwise a GpsData with
            // a null location is still stored and still refreshes lastGpsUpdate.
            if ((lat != null) && (lon != null)) {
                location = new Location(action);
                // Only Double or Float extras are applied; any other type leaves the coordinate at
                // 0.
                if ((lat instanceof Double) || (lat instanceof Float)) {
                    location.setLatitude(Double.parseDouble(lat.toString()));
                }
                if ((lon instanceof Double) || (lon instanceof Float)) {
                    location.setLongitude(Double.parseDouble(lon.toString()));
                }
                location.setAltitude(intent.getDoubleExtra("altitude", 0));
                location.setSpeed(intent.getFloatExtra("speed", -1));
                location.setBearing(intent.getFloatExtra("heading", 0));

                // A missing timestamp gives time 0, which makes the fix look stale unless
                // timestamp.current is set.
                long time = intent.getLongExtra("timestamp", 0);

                location.setTime(time);

                // Use the current time instead of the sent timestamp if requested
                if (intent.getBooleanExtra("timestamp.current", false)) {
                    location.setTime(System.currentTimeMillis());
                }
            }
            float hdop = intent.getFloatExtra("hdop", 0);
            int sats = intent.getIntExtra("sats", 0);

            // For example, sats 5 with hdop 3.5 is valid, and a broadcast without these extras
            // defaults to 0 satellites, so it is invalid.
            boolean valid = (sats >= 4) && (hdop <= 4);
            GpsData gpsData = new GpsData(location, sats, hdop);
            String ext = intent.getStringExtra("externalSource");
            gpsData.externalSource = ext != null ? ext : "UNKNOWN";
            gpsData.setIsValid(valid);

            // Fires on every broadcast, before filtering and whatever the fix's validity.
            if (extGPSConnectedCallback != null) {
                extGPSConnectedCallback.ExtGPSConnected();
            }

            setGPSData(gpsData);
            lastGpsUpdate = System.currentTimeMillis();
        }
    }

    private synchronized void setGPSData(GpsData gpsData) {
        // Filter speeds out of normal range.
        if (gpsData.isValid() && ((gpsData.getSpeed() * 3.6f) > ((lastSpeedBeforeInvalid * 3.6f) + speedDelta)) && !currentlyInvalidSpeeds && lastSpeedBeforeInvalid != -1 && lastGpsUpdate != -1 && (System.currentTimeMillis() - lastGpsUpdate) < 2000L) {
            Timber.d("Speed is invalid");
            currentlyInvalidSpeeds = true;
            gpsData.setIsValid(false);
            timeStartInvalid = System.currentTimeMillis();
        } else if ((gpsData.isValid() && ((gpsData.getSpeed() * 3.6f) < (lastSpeedBeforeInvalid * 3.6f)) & currentlyInvalidSpeeds) || !gpsData.isValid() || (((System.currentTimeMillis() - timeDelay) > timeStartInvalid) & timeStartInvalid != -1)) {
            Timber.d("Speed validity reset");
            currentlyInvalidSpeeds = false;
            lastSpeedBeforeInvalid = -1;
            timeStartInvalid = -1;
        }
        // While the window is open, every fix is rejected, so the reference speed stays at its
        // pre-spike value.
        if (currentlyInvalidSpeeds) {
            gpsData.setIsValid(false);
        }
        // Read last valid speed so we can compare for speed spikes
        if (gpsData.isValid()) {
            lastSpeedBeforeInvalid = gpsData.getSpeed();
        }
        lastGpsData = gpsData;
    }

    public void setExtGPSConnectedCallback(final GpsService.ExtGPSConnectedCallback extGPSConnectedCallback) {
        this.extGPSConnectedCallback = extGPSConnectedCallback;
    }
}
