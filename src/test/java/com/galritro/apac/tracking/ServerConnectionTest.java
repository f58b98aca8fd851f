package com.galritro.apac.tracking;

import android.content.Intent;

import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.common.device.Utils;
import com.galritro.apac.tracking.settings.TrackingSettings;
import com.galritro.apac.tracking.ui.LandingActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.HostedApp.class)
public class ServerConnectionTest {
    private AppHost host;
    private Broker broker;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(false);
        broker = new Broker(AppHost.IMEI);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        broker.close();
    }

    @Test
    public void startAsksForConfigAndStoresTheAnswer() throws Exception {
        host.launch(new Intent(Intent.ACTION_MAIN));
        Broker.Record request = broker.await(host, 20000, r -> r.routingKey.equals("tracking.config"));
        assertNotNull("config request", request);
        JSONArray services = request.json().getJSONArray("Services");
        assertEquals("[{\"Code\":\"TRACKING\"},{\"Code\":\"SPEED\"},{\"Code\":\"GEOFENCE\"},"
                + "{\"Code\":\"ROUTECOMPLIANCE\"},{\"Code\":\"COMMON\"}]", services.toString());
        assertTrue(host.activities.stream().anyMatch(a -> a instanceof LandingActivity));

        broker.sendConfig(new String[] {"TRACKING"}, "TRACKING", "transmit.interval", "2");
        TrackingSettings settings = new TrackingSettings(host.app);
        assertTrue(host.runUntil(10000, () -> settings.isGpsTrackingServiceEnabledSync()));
        assertEquals(2, settings.getInt("transmit.interval", "TRACKING"));
        assertEquals("SERVER", CommonDatabase.get(host.app).configDao()
                .findConfig(new Utils(host.app).environment(), "TRACKING", "transmit.interval").getSource());
        // The enabled service starts sending position records.
        Broker.Record pr = null;
        for (int i = 0; i < 20 && pr == null; i++) {
            host.gps(-33.8625, 151.196, 10f, 0.9f, 9);
            pr = broker.await(host, 1000, r -> r.routingKey.equals("tracking.pr2"));
        }
        assertNotNull(pr);
    }
}
