/*
 * Feeds single fixes straight into a SpeedController with limit 50, offset 5 and a 2000 ms time
 * frame, and checks the listener callback each fix produces: under, over, an alarm after lasting
 * overspeed, unavailable on a bad fix, and the limit origin carried in every event. fix runs the
 * main looper and removes the newest event, so each call expects exactly one new event; wait
 * advances the looper clock without a fix.
 */
package com.galritro.apac.tracking;

import android.location.Location;
import android.os.Looper;

import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.common.speed.SpeedChangeListener;
import com.galritro.apac.common.speed.SpeedController;
import com.galritro.apac.common.speed.SpeedEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The speed classification SpeedEventService rests on, through SpeedController (GeofenceSpeedController's rules). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.HostedApp.class)
public class SpeedControllerTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Each callback records its kind, the speed rounded in km/h and the origin as one string, so
     * the tests compare whole strings.
     */
    private final SpeedController controller = new SpeedController(50, 5, 2000, new SpeedChangeListener() {
        public void onSpeedUnderLimit(SpeedEvent e) { events.add("under " + Math.round(e.getSpeed()) + " " + e.getOrigin()); }
        public void onOverSpeed(SpeedEvent e) { events.add("over " + Math.round(e.getSpeed()) + " " + e.getOrigin()); }
        public void onOverSpeedTimeExceed(SpeedEvent e) { events.add("alarm " + Math.round(e.getSpeed()) + " " + e.getOrigin()); }
        public void onSpeedUnavailable() { events.add("unavailable"); }
    }, false, true, "Config");

    @After
    public void tearDown() {
        new AppHost(false).close();
    }

    private String fix(double kmh, boolean valid) {
        Location location = new Location("test");
        // Location speed is in m/s, so km/h is divided by 3.6: 60 km/h becomes about 16.67 m/s.
        location.setSpeed((float) (kmh / 3.6));
        controller.onGPS(valid ? new GpsData(location, 9, 0.9f) : new GpsData(location, 2, 9f));
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if the fix produced no event.
        return events.remove(events.size() - 1);
    }

    private void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void normalOverOffsetAndAlarmStates() {
        assertEquals("under 50 Config", fix(50, true));
        assertEquals("over 53 Config", fix(53, true));
        // Over limit plus offset: the alarm follows after the time frame (less a second) unless the speed drops.
        assertEquals("over 60 Config", fix(60, true));
        assertEquals("over 53 Config", fix(53, true));
        // The drop to 53 ended the first run over limit plus offset, so the time frame starts
        // again at the next 60.
        wait(1500);
        assertEquals("over 60 Config", fix(60, true));
        wait(500);
        assertEquals("over 60 Config", fix(60, true));
        // The frame began at the 60 after the 1500 ms wait; 500 + 600 = 1100 ms have now passed,
        // more than the 1000 ms needed, so the alarm fires.
        wait(600);
        assertEquals("alarm 60 Config", fix(60, true));
        assertEquals("alarm 61 Config", fix(61, true));
        // A lost fix resets the status (maintainStatus false): the time frame starts again.
        assertEquals("unavailable", fix(60, false));
        assertEquals("over 60 Config", fix(60, true));
        wait(1100);
        assertEquals("alarm 60 Config", fix(60, true));
        // A new limit carries its origin into the events.
        controller.setSpeedLimit(70, "SignPosted");
        // 60 is under the new limit of 70.
        assertEquals("under 60 SignPosted", fix(60, true));
        assertEquals("over 72 SignPosted", fix(72, true));
        // Every event was taken by fix, so none is left over.
        assertEquals(0, events.size());
    }
}
