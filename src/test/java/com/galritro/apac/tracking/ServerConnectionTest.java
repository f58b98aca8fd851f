/*
 * Drives the app against a running message broker and checks the server conversation end to end:
 * the config request sent at start and how its answer is stored, config requests from the server,
 * geofence manifests, route instructions, reconnecting after the broker drops the connection, the
 * shape of library-built messages, and how bodies that are not JSON are handled. The tests wait on
 * the broker's recorded messages or on app state through bounded polls on host, so their time
 * limits are generous upper bounds, not exact timings. Canned server messages are read from files
 * under stubs/server.
 */
package com.galritro.apac.tracking;

import android.content.Intent;
import android.database.Cursor;

import com.galritro.apac.common.application.BaseApplication;
import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.common.db.ConfigDao;
import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.net.CommonProtocol;
import com.galritro.apac.common.net.CommsClient;
import com.galritro.apac.common.net.CommsMessage;
import com.galritro.apac.tracking.geofence.GeofenceEntity;
import com.galritro.apac.tracking.geofence.GeofenceService;
import com.galritro.apac.tracking.settings.TrackingSettings;
import com.galritro.apac.tracking.ui.LandingActivity;
import com.rabbitmq.client.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServerConnectionTest extends AppTest {

    /**
     * Reads a canned server message by file name from stubs/server, relative to the working
     * directory, decoded with the platform default charset.
     */
    private static String example(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/server", name)));
    }

    private long configRequests() {
        // Counts all recorded messages on the tracking.config routing key, i.e. every config
        // request the app has sent so far; used to prove that exactly one extra request followed.
        return broker.all().stream().filter(r -> r.routingKey.equals("tracking.config")).count();
    }

    @Test
    public void startAsksForConfigAndStoresTheAnswer() throws Exception {
        host.launch(new Intent(Intent.ACTION_MAIN));
        // Waits up to 20 s for the config request the app publishes on start.
        Broker.Record request = broker.awaitConfigRequest(host, 20000);
        assertNotNull("config request", request);
        JSONArray services = request.json().getJSONArray("Services");
        // Comparing the serialized array checks the order of the services as well as which ones
        // are listed, with COMMON last.
        assertEquals("[{\"Code\":\"TRACKING\"},{\"Code\":\"SPEED\"},{\"Code\":\"GEOFENCE\"},"
                + "{\"Code\":\"ROUTECOMPLIANCE\"},{\"Code\":\"COMMON\"}]", services.toString());
        assertTrue(host.activities.stream().anyMatch(a -> a instanceof LandingActivity));

        // Answers with only TRACKING enabled and transmit.interval set to 2 in the TRACKING scope.
        broker.sendConfig(new String[] {"TRACKING"}, "TRACKING", "transmit.interval", "2");
        TrackingSettings settings = new TrackingSettings(host.app);
        // The stored value and the enabled flag are written asynchronously, so the test polls
        // until both hold instead of asserting once.
        assertTrue(host.runUntil(10000, () -> settings.getInt("transmit.interval", "TRACKING") == 2
                && settings.isGpsTrackingServiceEnabledSync()));
        // Rows written from a server answer carry source SERVER; the lookup uses the app's current
        // environment.
        assertEquals("SERVER", CommonDatabase.get(host.app).configDao()
                .findConfig(new Utils(host.app).environment(), "TRACKING", "transmit.interval").getSource());
        // The enabled service starts sending position records.
        Broker.Record pr = null;
        // Up to 20 rounds of one fix followed by a 1 s wait, because the service may start some
        // time after the config is stored; the loop stops at the first tracking.pr2 record.
        for (int i = 0; i < 20 && pr == null; i++) {
            host.gps(-33.8625, 151.196, 10f, 0.9f, 9);
            pr = broker.await(host, 1000, r -> r.routingKey.equals("tracking.pr2"));
        }
        assertNotNull(pr);
    }

    @Test
    public void configRequestForSpeedAsksAgainAndOtherCodesDoNothing() throws Exception {
        // No activity is launched here: the awaited config request comes from the application
        // starting alone.
        assertNotNull(broker.awaitConfigRequest(host, 20000));
        // The ROUTECOMPLIANCE request is handled first: had it asked, that request would come first.
        broker.send(new JSONObject(example("config-req.json")).put("Service", "ROUTECOMPLIANCE"));
        // The request exactly as in the file should make the app ask for config again.
        broker.send(new JSONObject(example("config-req.json")));
        Broker.Record again = broker.await(host, 10000, r -> r.routingKey.equals("tracking.config"));
        assertNotNull("config asked again", again);
        // The repeated request carries the full list of five services, like the start-up one.
        assertEquals(5, again.json().getJSONArray("Services").length());
        // Runs 1.5 s more so that a late extra request would still show in the count: the start-up
        // request plus exactly one.
        host.run(1500);
        assertEquals(2, configRequests());
    }

    @Test
    public void geofenceManifestFromTheServerReachesTheGeofenceService() throws Exception {
        host.launch(new Intent(Intent.ACTION_MAIN));
        // Waits until the geofence service exists before sending the manifest.
        assertTrue(host.runUntil(10000, () -> host.service(GeofenceService.class) != null));
        broker.send(example("geo-mft.json"));
        // A one-element array lets the polling lambda pass the name out.
        String[] name = new String[1];
        assertTrue(host.runUntil(10000, () -> {
            // Queries the geofence content provider for the row with _id 7 on each poll;
            // try-with-resources closes the cursor every time.
            try (Cursor cursor = host.app.getContentResolver().query(GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE,
                    null, "_id=?", new String[] {"7"}, null)) {
                if (cursor.moveToNext()) name[0] = new GeofenceEntity(cursor).getName();
            }
            return name[0] != null;
        }));
        assertEquals("Depot", name[0]);
    }

    @Test
    public void routeToFromTheServerOpensTheMapApp() throws Exception {
        assertNotNull(broker.awaitConfigRequest(host, 20000));
        broker.send(example("route-to.json"));
        // toOtherApps collects intents addressed to other apps; the test waits for the first one.
        assertTrue(host.runUntil(10000, () -> !host.toOtherApps.isEmpty()));
        Intent map = host.toOtherApps.stream()
                .filter(i -> "com.mapswithme.maps.api.request".equals(i.getAction())).findFirst().get();
        // The map URL carries zoom 15, the coordinates with six decimals and the destination name,
        // and ends with an ampersand.
        assertEquals("mapswithme://map?v=2&appname=TranstechCommon&z=15&ll=-33.868800,151.209300&n=Depot&",
                map.getStringExtra("com.mapswithme.maps.api.url"));
    }

    @Test
    public void lostConnectionReconnectsAndAsksForConfigAgain() throws Exception {
        assertNotNull(broker.awaitConfigRequest(host, 20000));
        // The broker drops only this app's connection, found by its local port.
        Object client = field(BaseApplication.class, "commsClient").get(host.app);
        Connection connection = (Connection) field(CommsClient.class, "connection").get(client);
        String port = String.valueOf(((com.rabbitmq.client.impl.NetworkConnection) connection).getLocalPort());
        String pid = null;
        // rabbitmqctl prints each broker connection as a pid and a peer port; the row whose peer
        // port equals the app's local port is the app's connection.
        Process list = new ProcessBuilder("rabbitmqctl", "-q", "list_connections", "pid", "peer_port").start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(list.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                // Lines that do not split into exactly two fields are skipped.
                String[] f = line.trim().split("\\s+");
                if (f.length == 2 && f[1].equals(port)) pid = f[0];
            }
        }
        assertNotNull("the app's connection on the broker", pid);
        // close_connection must exit with status 0; inheritIO sends its output to the test log.
        assertEquals(0, new ProcessBuilder("rabbitmqctl", "-q", "close_connection", pid, "test: connection lost")
                .inheritIO().start().waitFor());
        // Reconnecting sends a fresh config request; up to 30 s is allowed for the retry.
        Broker.Record again = broker.await(host, 30000, r -> r.routingKey.equals("tracking.config"));
        assertNotNull("config asked after reconnecting", again);
        // The client now holds a new connection object, not the closed one.
        assertTrue(field(CommsClient.class, "connection").get(client) != connection);
    }

    /**
     * Finds a field declared on the class itself, not inherited, and makes it accessible; a wrong
     * name throws NoSuchFieldException.
     */
    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void libraryMessagesAreBuiltAsDescribedAndSentToTheirExchange() throws Exception {
        assertNotNull(broker.awaitConfigRequest(host, 20000));
        // Lets the broker record messages sent to the MDM exchange with the device's reply routing
        // key.
        broker.bind("MDM", "mdm.reply." + AppHost.IMEI);
        TrackingApplication app = (TrackingApplication) host.app;
        CommonProtocol protocol = new CommonProtocol(app);
        // An exchange that does not exist yet is declared; what follows still goes out.
        String exchange = "test.declared." + AppHost.IMEI;
        CommsMessage toNewExchange = new CommsMessage("to-new-exchange");
        toNewExchange.setRoutingKey("nobody");
        toNewExchange.setHeaders(java.util.Map.of("exchangeName", exchange));
        app.comms.sendEvent(toNewExchange);
        app.comms.sendEvent(protocol.registrationReq());
        // configReq is given lower-case nav; the assertions below expect it upper-cased with
        // COMMON appended.
        app.comms.sendEvent(protocol.configReq(new String[] {"nav"}));
        app.comms.sendEvent(protocol.mdmResponse("MDM-ACK", "mdm.reply." + AppHost.IMEI, new JSONObject().put("Ok", true)));

        // No exchangeName header: NGT.
        JSONObject reg = broker.await(host, 10000, r -> r.routingKey.equals("tracking.reg")).json();
        assertEquals("REG", reg.getString("RecordType"));
        assertEquals(AppHost.IMEI, reg.getString("DeviceId"));
        assertTrue(reg.getJSONObject("DeviceVersion").has("AndroidSDK"));
        assertEquals(AppHost.IMEI, reg.getJSONObject("DeviceInfo").getString("Serial"));
        assertTrue(reg.getJSONObject("DeviceInfo").isNull("IVUID"));
        assertTrue(reg.getJSONObject("AppVersion").has("Tracking"));
        // Matched by content because the start-up config request has the same routing key; only
        // this one mentions NAV.
        Broker.Record config = broker.await(host, 10000, r -> r.json().toString().contains("NAV"));
        assertEquals("[{\"Code\":\"NAV\"},{\"Code\":\"COMMON\"}]", config.json().getJSONArray("Services").toString());
        assertEquals("transtech.config", String.valueOf(config.headers.get("messageType")));

        // exchangeName MDM, routed by the reply key.
        Broker.Record mdm = broker.await(host, 10000, r -> r.routingKey.equals("mdm.reply." + AppHost.IMEI));
        assertNotNull(mdm);
        assertEquals("MDM", String.valueOf(mdm.headers.get("exchangeName")));
        assertEquals("mdm.response", String.valueOf(mdm.headers.get("messageType")));
        assertEquals("application/json", String.valueOf(mdm.headers.get("messageFormat")));
        JSONObject body = mdm.json();
        assertEquals("MDM-ACK", body.getString("RecordType"));
        // The reply key is used for routing and is also copied into the body's ReplyTo.
        assertEquals("mdm.reply." + AppHost.IMEI, body.getString("ReplyTo"));
        assertTrue(body.getBoolean("Ok"));
        // Checked last, once all four messages have arrived: the send declared the new exchange.
        assertTrue(broker.exchangeExists(exchange, true));
    }

    @Test
    public void serverConfigIsStoredAndBodiesThatAreNotJsonAreOnlyLogged() throws Exception {
        assertNotNull(broker.awaitConfigRequest(host, 20000));
        // A plain-text body and an empty JSON object come first; the config answer after them must
        // still be applied, so neither may stop the consumer.
        broker.send("not json");
        broker.send("{}");
        // Enables SPEED and GEOFENCE but also sets a TRACKING value.
        broker.sendConfig(new String[] {"SPEED", "GEOFENCE"}, "TRACKING", "gps.valid.age", "11",
                "SPEED", "speedevent.leadin", "4");
        ConfigDao dao = CommonDatabase.get(host.app).configDao();
        String env = new Utils(host.app).environment();
        // The enabled-services row is written last.
        assertTrue(host.runUntil(10000, () -> dao.findConfig(env, "COMMON", "enabled.services") != null
                && dao.findConfig(env, "COMMON", "enabled.services").getValue().equals("[\"SPEED\",\"GEOFENCE\"]")));
        assertEquals("4", dao.findConfig(env, "SPEED", "speedevent.leadin").getValue());
        // Settings of a service that is not enabled are stored too.
        com.galritro.apac.common.db.model.Config row = dao.findConfig(env, "TRACKING", "gps.valid.age");
        assertEquals("11", row.getValue());
        assertEquals("SERVER", row.getSource());
        // createdAt is an ISO-8601 timestamp to the second, ending in a numeric offset or Z.
        assertTrue(row.getCreatedAt().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d([+-]\\d\\d:\\d\\d|Z)"));
        // TRACKING is not in the enabled list, so it reads as disabled even though its setting is
        // stored.
        assertFalse(dao.isServiceEnabledSync(env, "TRACKING"));
        // A setting is stored only under the scope named in the answer, not copied to other
        // scopes.
        assertNull(dao.findConfig(env, "ROUTECOMPLIANCE", "speedevent.leadin"));
    }
}
