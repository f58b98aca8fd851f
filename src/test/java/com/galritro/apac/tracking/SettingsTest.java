/*
 * Checks the settings layer over the config table: changing environment from the landing screen,
 * typed getters and their defaults, separation by environment and scope, how the enabled-services
 * row switches the tracking and speed services and the landing screen, and the raw ConfigDao
 * rules. Config rows are keyed by environment, scope and key; TrackingSettings reads and writes
 * under the environment Utils.environment() reports, which follows the ALL/COMMON/environment row
 * once that row is set. openLanding launches the main intent and returns the landing activity, row
 * builds a bare Config for dao.add, and last reads the newest value an observer recorded.
 */
package com.galritro.apac.tracking;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.common.db.ConfigDao;
import com.galritro.apac.common.device.Utils;
import com.galritro.apac.tracking.settings.TrackingSettings;
import com.galritro.apac.tracking.ui.LandingActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTest {
    private ConfigDao dao;

    @Before
    public void setUp() {
        // Each test uses the DAO of the host app's database.
        dao = CommonDatabase.get(host.app).configDao();
    }

    private LandingActivity openLanding() {
        host.launch(new Intent(Intent.ACTION_MAIN));
        // Waits until a LandingActivity exists, then returns the first one found.
        assertTrue(host.runUntil(10000, () -> host.activities.stream().anyMatch(a -> a instanceof LandingActivity)));
        return (LandingActivity) host.activities.stream().filter(a -> a instanceof LandingActivity).findFirst().get();
    }

    /**
     * Builds a row with only environment, scope, key and value set; source and creation time are
     * left unset.
     */
    private static com.galritro.apac.common.db.model.Config row(String env, String scope, String key, String value) {
        com.galritro.apac.common.db.model.Config config = new com.galritro.apac.common.db.model.Config();
        config.setEnvironment(env);
        config.setScope(scope);
        config.setKey(key);
        config.setValue(value);
        return config;
    }

    private static <T> T last(List<T> values) {
        // Returns null before the observer has recorded anything.
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    @Test
    public void changeEnvironmentOnTheLandingScreen() {
        LandingActivity landing = openLanding();
        Utils utils = new Utils(host.app);

        landing.findViewById(R.id.changeEnvBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).cancel();
        // Cancelling the chooser changes nothing: the environment stays production and no
        // environment row is written.
        assertEquals("production", utils.environment());
        assertNull(dao.findConfig("ALL", "COMMON", "environment"));

        landing.findViewById(R.id.changeEnvBtn).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks position 3 of the chooser; the checks below show that this selects qa.
        choice.getListView().performItemClick(null, 3, 3);
        assertTrue(host.runUntil(10000, () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            // A newer dialog than the chooser must be showing, and its view text must contain the
            // confirmation.
            return shown != choice && shown.isShowing()
                    && AppHost.describe(shown.getWindow().getDecorView()).contains("Environment changed to qa");
        }));
        // The choice is stored under environment ALL, scope COMMON, so it is found whatever the
        // current environment is.
        assertEquals("qa", dao.findConfig("ALL", "COMMON", "environment").getValue());
        assertEquals("qa", utils.environment());
        dao.add(row("qa", "TRACKING", "gps.valid.age", "7"));
        // A row added directly under qa is read both by the activity's settings, created before
        // the change, and by a new TrackingSettings, so the environment is looked up on each read.
        assertEquals(7, landing.getSettings().getInt("gps.valid.age", "TRACKING"));
        assertEquals(7, new TrackingSettings(host.app).getInt("gps.valid.age", "TRACKING"));
    }

    @Test
    public void settingsReadBackDefaultsAndOtherEnvironments() {
        TrackingSettings settings = new TrackingSettings(host.app);
        settings.setString("odo.save.interval", "45", "TRACKING");
        settings.setBoolean("power.ignore", true, "TRACKING");
        settings.setLong("logged.off.movement.event.started.at", 1234L, "TRACKING");
        assertEquals(45, settings.getInt("odo.save.interval", "TRACKING"));
        assertTrue(settings.getBoolean("power.ignore", "TRACKING"));
        assertEquals(1234L, settings.getLong("logged.off.movement.event.started.at", "TRACKING"));
        // Values are stored as text; the int 45 reads back from the table as "45".
        assertEquals("45", dao.findConfig(new Utils(host.app).environment(), "TRACKING", "odo.save.interval").getValue());

        // Missing: the getter's default; the same key in another scope is missing too.
        assertEquals(30, settings.getInt("odo.save.interval", "GEOFENCE"));
        // Each key has its own default when no row exists: 30, 360, true and 300000 here.
        assertEquals(360, settings.getInt("geofence.sync.interval", "GEOFENCE"));
        assertTrue(settings.getBoolean("signposted.disable", "SPEED"));
        assertEquals("<ADMIN_PASSWORD>", settings.getString("admin.password", "COMMON"));
        assertEquals(300000L, settings.getLong("SecondMovementAlertAfterInterval", "TRACKING"));

        // Stored under another environment: invisible.
        dao.add(row("qa", "GEOFENCE", "geofence.sync.interval", "5"));
        dao.add(row("qa", "TRACKING", "odo.save.interval", "9"));
        // Rows under qa are not seen while another environment is current, and the 45 stored
        // earlier still applies to TRACKING.
        assertEquals(360, settings.getInt("geofence.sync.interval", "GEOFENCE"));
        assertEquals(45, settings.getInt("odo.save.interval", "TRACKING"));
    }

    @Test
    public void enabledServicesSwitchTheServicesAndTheLandingScreen() throws Exception {
        LandingActivity landing = openLanding();
        assertNotNull(broker.awaitConfigRequest(host, 20000));
        TrackingSettings settings = new TrackingSettings(host.app);
        List<Boolean> tracking = new ArrayList<>();
        List<Boolean> speed = new ArrayList<>();
        // observeForever records every value the live data emits, so last gives its current state.
        settings.isGpsTrackingServiceEnabled().observeForever(tracking::add);
        settings.isSpeedServiceEnabled().observeForever(speed::add);
        View register = landing.findViewById(R.id.registerBtn);

        // COMMON tells this answer's row from the stand-in's.
        broker.sendConfig(new String[] {"TRACKING", "SPEED", "GEOFENCE", "COMMON"});
        String env = new Utils(host.app).environment();
        // Polls until the new row (the one containing COMMON) is stored, both services report on,
        // and the register button is gone.
        assertTrue(host.runUntil(10000, () -> dao.findConfig(env, "COMMON", "enabled.services") != null
                && dao.findConfig(env, "COMMON", "enabled.services").getValue().contains("COMMON")
                && Boolean.TRUE.equals(last(tracking)) && Boolean.TRUE.equals(last(speed))
                && register.getVisibility() == View.GONE));

        // No row (not registered): the enabled action, which offers registration.
        dao.delete(env, "COMMON", "enabled.services");
        // With the row gone both services report off and the register button shows again, while
        // the landing screen stays open.
        assertTrue(host.runUntil(10000, () -> register.getVisibility() == View.VISIBLE
                && Boolean.FALSE.equals(last(tracking)) && Boolean.FALSE.equals(last(speed))));
        assertFalse(landing.isFinishing());

        // TRACKING alone turns tracking on and leaves speed off.
        broker.sendConfig(new String[] {"TRACKING"});
        assertTrue(host.runUntil(10000, () -> Boolean.TRUE.equals(last(tracking))));
        assertEquals(Boolean.FALSE, last(speed));
        assertFalse(landing.isFinishing());

        // None of TRACKING, SPEED, GEOFENCE: the disabled action.
        broker.sendConfig(new String[] {"ROUTECOMPLIANCE"});
        // With none of the three services enabled, the landing screen finishes and a dialog says
        // that TRACKING is not enabled.
        assertTrue(host.runUntil(10000, () -> landing.isFinishing() && Boolean.FALSE.equals(last(tracking))));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertTrue(AppHost.describe(shown.getWindow().getDecorView()).contains("The TRACKING service is not enabled"));
    }

    @Test
    public void configDaoRules() {
        // A second add with the same environment, scope and key replaces the value, so findConfig
        // returns 2.
        dao.add(row("dao-a", "TRACKING", "k", "1"));
        dao.add(row("dao-a", "TRACKING", "k", "2"));
        dao.add(row("dao-a", "SPEED", "k", "s"));
        dao.add(row("dao-b", "TRACKING", "k", "3"));
        assertEquals("2", dao.findConfig("dao-a", "TRACKING", "k").getValue());
        assertEquals("3", dao.findConfig("dao-b", "TRACKING", "k").getValue());
        // An unknown environment gives null.
        assertNull(dao.findConfig("dao-c", "TRACKING", "k"));

        // delete removes only the exact environment, scope and key; the same key in another scope
        // or environment survives.
        dao.delete("dao-a", "TRACKING", "k");
        assertNull(dao.findConfig("dao-a", "TRACKING", "k"));
        assertEquals("s", dao.findConfig("dao-a", "SPEED", "k").getValue());
        assertEquals("3", dao.findConfig("dao-b", "TRACKING", "k").getValue());

        // Enabled services are a JSON array stored in the COMMON enabled.services row.
        dao.add(row("dao-a", "COMMON", "enabled.services", "[\"ROUTECOMPLIANCE\",\"SPEED\"]"));
        assertTrue(dao.isServiceEnabledSync("dao-a", "SPEED"));
        assertTrue(dao.isServiceEnabledSync("dao-a", "ROUTECOMPLIANCE"));
        // COMPLIANCE is not matched by the ROUTECOMPLIANCE entry: a service must match a whole
        // name.
        assertFalse(dao.isServiceEnabledSync("dao-a", "COMPLIANCE"));
        assertFalse(dao.isServiceEnabledSync("dao-a", "TRACKING"));
        // dao-b has no enabled.services row, so no service is enabled there.
        assertFalse(dao.isServiceEnabledSync("dao-b", "SPEED"));
        List<Boolean> enabled = new ArrayList<>();
        List<Object> row = new ArrayList<>();
        dao.isServiceEnabled("dao-a", "SPEED").observeForever(enabled::add);
        dao.getAllEnabledServices("dao-b").observeForever(row::add);
        // The live-data forms emit asynchronously; the poll waits for a first value from each.
        assertTrue(host.runUntil(10000, () -> !enabled.isEmpty() && !row.isEmpty()));
        assertEquals(Boolean.TRUE, last(enabled));
        // With no row, the enabled-services query emits null rather than an empty list.
        assertNull(last(row));
        dao.add(row("dao-a", "COMMON", "enabled.services", "[\"TRACKING\"]"));
        // Replacing the row makes the observed SPEED flag turn false.
        assertTrue(host.runUntil(10000, () -> Boolean.FALSE.equals(last(enabled))));
    }
}
