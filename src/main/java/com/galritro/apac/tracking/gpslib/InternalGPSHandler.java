/*
 * Wraps the platform location manager to keep a shared latest GPS fix, along with the satellite
 * count and HDOP parsed from NMEA sentences. enableListener(true) asks for GPS location updates
 * sent through a PendingIntent to a service, registers an NMEA listener (directly on API 24+,
 * through reflection below that) and starts a one-second check that marks NMEA as timed out after
 * 15 seconds of silence. Locations handed to onActionUpdateLocation pass through setGPSData's
 * speed-jump filter before being stored, and getLastGPS returns them joined with the current NMEA
 * quality, or null once they are too old. hdop, numSatellites, lastGPS and lastSpeedBeforeInvalid
 * are static, so every instance shares them.
 */
package com.galritro.apac.tracking.gpslib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Handler;

import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.common.gps.GpsUtilsKt;
import com.galritro.apac.tracking.settings.TrackingSettings;
import com.galritro.apac.tracking.util.GpsLogger;

import java.lang.reflect.Method;

import kotlin.Pair;

import timber.log.Timber;

public class InternalGPSHandler {

    private static final String LOG_TAG = "InternalGPSHandler";

    /**
     * 99 HDOP and 0 satellites are the no-quality values, which the NMEA timeout restores.
     */
    private static float hdop = 99.0f;
    private static int numSatellites = 0;
    private static GpsData lastGPS;
    private long lastGpsUpdate;
    /**
     * In seconds, compared with ageSecond(); the constructor replaces this default with the
     * "gps.valid.age" setting.
     */
    int gpsValidAge = 60;
    private static final long UPDATE_TIME_INTERVAL = 1000;
    private long timeStartInvalid;
    private static float lastSpeedBeforeInvalid;
    /**
     * In km/h, because setGPSData compares it with speeds converted from m/s by 3.6.
     */
    private int speedDelta;
    /**
     * In milliseconds: how long a speed flagged invalid may stay flagged before setGPSData clears
     * it.
     */
    private long timeDelay;
    private boolean currentlyInvalidSpeeds;
    private long lastNMEASentence;
    private final static long NOTIFICATION_TIMEOUT_UPDATE_INTERVAL = 1000;
    private final static long NOTIFICATION_NMEA_TIMEOUT_TIME = 15000;
    /**
     * Volatile because the NMEA callback writes it and the timeout runnable reads it; -1 means no
     * sentence since the timer started or since the last timeout.
     */
    private volatile long lastNotificationNMEASentence;
    private volatile boolean notificationNMEATimeoutRun = false;

    private TrackingSettings settings;
    private LocationManager locationManager;
    private Context ctx;
    private boolean nmeaTimeOut = true;

    private Handler notificationNMEATimeoutHandler = new Handler();
    private Handler handler = new Handler();

    /**
     * Typed as Object because it holds an OnNmeaMessageListener on API 24+ and a
     * GpsStatus.NmeaListener below that.
     */
    private Object nmeaListener = null;

    public InternalGPSHandler(Context ctx) {
        this.ctx = ctx;
        settings = new TrackingSettings(ctx);
        locationManager = ((LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE));
        gpsValidAge = settings.getInt("gps.valid.age", "TRACKING");
    }

    public GpsData getLastGPS() {

        // Builds a new object from the stored location and the current NMEA values, so satellites
        // and HDOP are up to date even when the location is not; the stored validity flag is not
        // passed in.
        GpsData curGps =
            new GpsData( lastGPS == null ? null : lastGPS.getLocation(), numSatellites, hdop );
        
        if ( currentlyInvalidSpeeds ) {
            curGps.setIsValid( false );
        }
        long ageSec = ageSecond();
        // lastGpsUpdate is -1 after enableListener, so the age is huge and null is returned until
        // the first update arrives.
        if (ageSec > gpsValidAge) {
            GpsLogger.debug(LOG_TAG, "GpsData too old:" + ageSec);
            return null;
        }
        
        return curGps;

    }

    public void onActionUpdateLocation(Location l) {
        long t = System.currentTimeMillis();
        // A null location is dropped only within 100 ms of the last stored update. If that update
        // was at 5,000 ms, a null at 5,080 is dropped, but a null at 5,200 is stored.
        if (l == null && t - lastGpsUpdate <= 100) {
            GpsLogger.debug(LOG_TAG, "RAW ANDROID LOCATION IS NULL! DISCARDING NULL LOCATION - TIME:" + t);
        } else {
            setGPSData(new GpsData(l, numSatellites, hdop));
            // Set only after setGPSData, so the filter's 2-second check compares against the
            // previous update.
            lastGpsUpdate = System.currentTimeMillis();
        }
    }

    public void healthCheck() {

        // 180 seconds without any NMEA sentence triggers a GPS toggle broadcast and a fresh
        // registration.
        if (System.currentTimeMillis() - lastNMEASentence > 180000) {
            GpsLogger.debug(LOG_TAG, "Haven't received GPS data for a while - resetting GPS");
            ctx.sendBroadcast(new Intent("com.galritro.gps.action.TOGGLE_GPS"));
            // Restarting the clock stops every later call from broadcasting again until another
            // 180 seconds pass.
            lastNMEASentence = System.currentTimeMillis();

            // The handler was created without a looper argument, so enableListener runs on the
            // thread that built this object.
            handler.post(
                new Runnable() {
                    public void run() {
                        enableListener( true );
                    }
                }
            );

        }

    }


    public boolean isNmeaTimeOut(){
        return this.nmeaTimeOut;

    }

    private long ageSecond() {
        // Integer division truncates, so 1,999 ms counts as 1 second.
        return (System.currentTimeMillis() - lastGpsUpdate) / 1000;
    }

    public void processNMEA( long timestamp, String nmea ) {
        // Both clocks advance for every sentence, even one parseNMEA cannot use; only a parsed
        // result updates satellites and HDOP and clears the timeout.
        lastNMEASentence = System.currentTimeMillis();
        lastNotificationNMEASentence = System.currentTimeMillis();

        Pair<Integer, Float> result = GpsUtilsKt.parseNMEA( nmea );
        if ( result != null ) {
            numSatellites = result.getFirst();
            hdop = result.getSecond();

            String str = "Sats/HDOP is " + numSatellites + "/" + hdop;
            GpsLogger.info( LOG_TAG, str + " NMEA = " + nmea );

            nmeaTimeOut = false;
        }
    }

    private Runnable notificationNMEATimeoutProcessor = new Runnable() {
        public void run() {

            // Clearing this flag ends the loop, because the runnable then does not post itself
            // again.
            if (notificationNMEATimeoutRun) {
                // -1 lets the timeout fire only once per silence, and not at all before the first
                // sentence after start.
                if (lastNotificationNMEASentence != -1) {
                    // With a last sentence at 10,000 ms and a check at 25,500 ms, 15,500 > 15,000,
                    // so the timeout fires.
                    if (System.currentTimeMillis() - lastNotificationNMEASentence
                                    > NOTIFICATION_NMEA_TIMEOUT_TIME) {
                        lastNotificationNMEASentence = -1;

                        nmeaTimeOut = true;

                        numSatellites = 0;
                        hdop = 99.0f;
                        GpsLogger.debug(LOG_TAG, "Notification NMEA Timeout!!!");

                    }
                }

                //run the processor again
                notificationNMEATimeoutHandler.postDelayed(
                    notificationNMEATimeoutProcessor,
                    NOTIFICATION_TIMEOUT_UPDATE_INTERVAL
                );
            }

        }
    };


    public void enableListener(boolean enabled) {

        if (enabled) {
            GpsLogger.debug( LOG_TAG, "Enabling internal gps listener" );

            // Clears the stored location while keeping the current satellite and HDOP values.
            lastGPS = new GpsData( null, numSatellites, hdop );
            speedDelta = settings.getInt( "filter.speed.delta", "TRACKING");
            timeDelay = settings.getInt( "filter.delay", "TRACKING");
            currentlyInvalidSpeeds = false;
            lastSpeedBeforeInvalid = -1;
            timeStartInvalid = -1;
            // -1 tells setGPSData there is no earlier update and makes getLastGPS return null.
            lastGpsUpdate = -1;
            // Gives healthCheck a fresh 180-second window.
            lastNMEASentence = System.currentTimeMillis();
            // Removal comes before nmeaListener is reassigned, so the old listener is the one
            // removed and a repeated enable does not register twice.
            locationManager.removeUpdates(getLocationUpdateIntent());
            removeNmeaListener();
            // Asks for updates at least every 1,000 ms, with no minimum distance.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                UPDATE_TIME_INTERVAL, 0, getLocationUpdateIntent());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                nmeaListener = new OnNmeaMessageListener() {
                    @Override
                    public void onNmeaMessage(String message, long timestamp) {
                        processNMEA(timestamp, message);
                    }
                };

				locationManager.addNmeaListener((OnNmeaMessageListener) nmeaListener);
            }
            else{
                nmeaListener = new GpsStatus.NmeaListener() {
                    @Override
                    public void onNmeaReceived(long timestamp, String nmea) {
                        processNMEA(timestamp, nmea);
                    }
                };

                try{
                    // If reflection fails the error is only logged, no NMEA arrives, and
                    // healthCheck will later toggle GPS.
                    Method addNmeaListener = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);

                    addNmeaListener.invoke(locationManager, nmeaListener);

                }
                catch(Exception e){
                    e.printStackTrace();
                    Timber.e("Unable to add NMEA Listener from reflection!"+e.getMessage());

                }

            }

            startNotificationNMEATimeoutProcessor();

        } else {
            GpsLogger.debug( LOG_TAG, "Disabling internal gps listener" );

            stopNotificationNMEATimeoutProcessor();

            locationManager.removeUpdates(getLocationUpdateIntent());
            removeNmeaListener();

        }

    }

    private void removeNmeaListener(){
        if (locationManager != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                locationManager.removeNmeaListener((OnNmeaMessageListener) nmeaListener);
            }
            else{
                    try{
                        Method removeNmeaListener = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                        removeNmeaListener.invoke(locationManager, nmeaListener);
                        
                    }
                    catch(Exception e){
                        e.printStackTrace();
                        Timber.e("Unable to remove NMEA Listener from reflection!"+e.getMessage());
                    }

                }

        }
    }

    private PendingIntent getLocationUpdateIntent() {
        Intent intent = new Intent("com.galritro.gps.action.LIB_UPDATE_LOCATION");
        intent.setPackage(ctx.getPackageName());
        return PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Flags sudden speed jumps as invalid. With a last accepted speed of 10 m/s (36 km/h) and
     * speedDelta 20, a fix at 20 m/s (72 km/h) within 2 s is over 56, so it is marked invalid and
     * the timer starts.
     */
    private synchronized void setGPSData(GpsData gpsData) {

        if (gpsData.isValid() && (gpsData.getSpeed() * 3.6f > (lastSpeedBeforeInvalid * 3.6f + speedDelta)) && !currentlyInvalidSpeeds
                && lastSpeedBeforeInvalid != -1 && lastGpsUpdate != -1 && (System.currentTimeMillis() - lastGpsUpdate < 2000)) {
            GpsLogger.debug(LOG_TAG, "Speed is invalid");
            currentlyInvalidSpeeds = true;
            gpsData.setIsValid(false);
            timeStartInvalid = System.currentTimeMillis();
        } else if (gpsData.isValid() && (gpsData.getSpeed() * 3.6f < lastSpeedBeforeInvalid * 3.6f) && currentlyInvalidSpeeds || !gpsData.isValid() || ((System.currentTimeMillis()-timeDelay > timeStartInvalid) && timeStartInvalid != -1)) {
            GpsLogger.debug(LOG_TAG, "Speed validity reset");
            currentlyInvalidSpeeds = false;
            lastSpeedBeforeInvalid = -1;
            timeStartInvalid = -1;
        }

        // Keeps fixes invalid while the flag is set and neither branch above applied.
        if (currentlyInvalidSpeeds) {
            gpsData.setIsValid(false);
        } 

        // Only accepted valid speeds become the baseline for the next jump check.
        if (gpsData.isValid()) {
            lastSpeedBeforeInvalid = gpsData.getSpeed();
        }

        InternalGPSHandler.lastGPS = gpsData;

    }

    private void startNotificationNMEATimeoutProcessor() {
        GpsLogger.debug(LOG_TAG, "Starting notification NMEA timeout timer");
        lastNotificationNMEASentence = -1;
        notificationNMEATimeoutRun = true;
        // Drops any pending run so that a repeated start does not create two loops.
        notificationNMEATimeoutHandler.removeCallbacks(notificationNMEATimeoutProcessor);
        notificationNMEATimeoutHandler.postDelayed(
            notificationNMEATimeoutProcessor,
            NOTIFICATION_TIMEOUT_UPDATE_INTERVAL
        );

    }

    private void stopNotificationNMEATimeoutProcessor() {
        GpsLogger.debug(LOG_TAG, "Stopping notification NMEA timeout processor");
        lastNotificationNMEASentence = -1;
        // Pending callbacks are not removed; a run already queued sees the flag cleared and stops.
        notificationNMEATimeoutRun = false;

    }



}
