/*
 * Robolectric tests of driver notifications: a geofence notification shown as a dialog and
 * acknowledged into a GEO-NTF record, the active-period and per-id acknowledgement rules, the list
 * screen that other apps fill through explicit intents with its attachment and route-to buttons,
 * and ROUTE-TO records from the broker that open a map app or a navigation request. Every test
 * begins in setUp, which launches the main activity and waits for the app's tracking.config
 * record. Private helpers build notification data, push it into the list screen, wait for layout
 * and read rows, dialogs and broadcasts.
 */
package com.galritro.apac.tracking;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galritro.apac.common.drivernotification.GeofenceNotificationData;
import com.galritro.apac.common.drivernotification.NotificationDialogActivity;
import com.galritro.apac.common.drivernotification.models.AutoDismissType;
import com.galritro.apac.tracking.ui.GeofenceNotificationActivity;
import com.galritro.apac.tracking.util.RouteLogger;
import com.galritro.apac.tracking.util.UtilsKt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Driver notifications, their acknowledgement, the notification list and Route-To. */
public class DriverNotificationTest extends AppTest {
    /**
     * Geofence JSON carried as the notification's extra data; the acknowledgement test expects its
     * GrpID lifted to the top of the GEO-NTF record and the rest echoed back as GFence.
     */
    private static final String FENCE = "{\"Id\":7,\"Version\":1,\"Name\":\"Depot\",\"Category\":\"Site\",\"GrpID\":\"GEO7\",\"State\":\"INSIDE\"}";
    /**
     * Broker record asking for a route; Title, Zoom and GPS reappear in the map URL and in the
     * navigate-to broadcast checked below, and removing GPS gives the failing case.
     */
    private static final String ROUTE_TO = "{\"RecordType\":\"ROUTE-TO\",\"GPS\":{\"Lat\":-33.8688,\"Lng\":151.2093},\"Title\":\"Depot\",\"Zoom\":15}";
    private static final String NAVIGATE_TO = "com.galritro.apac.smartnav3d.action.navigate_to";

    @Before
    public void setUp() throws Exception {
        host.launch(new Intent(Intent.ACTION_MAIN));
        // The first tracking.config record is taken as proof that the app reached the broker, so
        // every test starts connected.
        assertNotNull("connected", broker.await(host, 20000, r -> r.routingKey.equals("tracking.config")));
    }

    /** A GEO-EN notification with Mode ACK as GeofenceService builds it. */
    private GeofenceNotificationData entry(String message) {
        // The id is left null and acknowledgement is required, matching the Mode ACK entry.
        GeofenceNotificationData data = notification(null, message, true);
        data.setTitle(host.app.getString(R.string.geofence_alert));
        data.setTitleHint(host.app.getString(R.string.geofence_entry, "Depot"));
        data.setExtraData(FENCE);
        return data;
    }

    @Test
    public void acknowledgedEntryNotificationSendsGeoNtf() throws Exception {
        UtilsKt.showGeofenceNotification(host.app, entry("Welcome"), AutoDismissType.NEVER);
        // The title hint built from geofence_entry is expected to read Entering Depot.
        AlertDialog dialog = awaitDialog("Entering Depot");
        assertTrue(text(dialog).contains("Geofence Alert") && text(dialog).contains("Welcome"));
        assertEquals("Acknowledge", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Pressing Acknowledge must produce one GEO-NTF record and close the dialog activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Broker.Record ack = broker.await(host, 10000, "GEO-NTF");
        assertEquals("tracking.geofence", ack.routingKey);
        JSONObject json = ack.json();
        assertEquals("Welcome", json.getString("NtfMessage"));
        // NtfTime must be ISO-8601 to the second, ending in a numeric offset such as +10:00 or in
        // Z.
        assertTrue(json.getString("NtfTime").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d([+-]\\d\\d:\\d\\d|Z)"));
        assertTrue(json.has("AckTime"));
        assertEquals("GEO7", json.getString("GrpID"));
        JSONObject fence = new JSONObject(FENCE);
        fence.remove("GrpID");
        // Comparing the strings also requires the keys to come out in FENCE's order.
        assertEquals(fence.toString(), json.getJSONObject("GFence").toString());
        assertTrue(latest(NotificationDialogActivity.class).isFinishing());
    }

    @Test
    public void onlyActiveNotificationsShowAndOnlyTheirOwnAckCounts() throws Exception {
        long now = System.currentTimeMillis();
        long hour = 3600000L;
        // In order: starts in an hour, ended an hour ago, starts and ends at the same instant an
        // hour ago, and spans now.
        long[][] periods = {{now + hour, now + 2 * hour}, {now - 2 * hour, now - hour}, {now - hour, now - hour}, {now - hour, now + hour}};
        boolean[] shown = new boolean[periods.length];
        GeofenceNotificationData data = null;
        for (int i = 0; i < periods.length; i++) {
            data = entry("Message " + i);
            data.setActivePeriodStart(new Date(periods[i][0]));
            data.setActivePeriodEnd(new Date(periods[i][1]));
            long before = System.currentTimeMillis();
            while (System.currentTimeMillis() == before) Thread.onSpinWait(); // ids are made of the time
            UtilsKt.showGeofenceNotification(host.app, data, AutoDismissType.NEVER);
            // Drains every activity start recorded since the last check, so starts are counted
            // against the notification that caused them.
            for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; ) {
                shown[i] |= started.getComponent().getClassName().equals(NotificationDialogActivity.class.getName());
            }
        }
        // Not yet active, expired, no period (start = end), active.
        assertEquals("[false, false, true, true]", Arrays.toString(shown));

        // data now holds the last, active notification; the message extra repeats the id, so the
        // GEO-NTF record shows which broadcast was counted and the foreign id must count for
        // nothing.
        for (String id : new String[] {"DRIVER_NOTIFICATION_1", data.getId()}) {
            Intent ack = new Intent("com.galritro.geofence.ack").setPackage(host.app.getPackageName())
                    .putExtra("com.galritro.geofence.notification.id", id)
                    .putExtra("com.galritro.geofence.notification.message", id)
                    .putExtra("com.galritro.geofence.extra.data", FENCE);
            host.app.sendBroadcast(ack);
        }
        assertEquals(data.getId(), broker.await(host, 10000, "GEO-NTF").json().getString("NtfMessage"));
        // A second record within 1500 would mean the foreign id was also acknowledged.
        assertNull(broker.await(host, 1500, "GEO-NTF"));
        // Only the unanswered notification still listens.
        assertEquals(1, shadowOf(host.app).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction("com.galritro.geofence.ack")).count());
    }

    @Test
    public void notificationListRowsExpandCloseAndAcknowledge() {
        // N1 has neither coordinates nor the navigate flag set, so its route-to button is hidden.
        GeofenceNotificationActivity screen = showInList(notification("N1", "Check in at the gate", true), "L1");
        assertEquals("1 pending notification(s)", text(screen, R.id.heading));
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.notification_route_to_btn).getVisibility());
        // The second notification lands in the same screen instance instead of a new one.
        assertEquals(screen, showInList(notification("N2", "Speed limit 20", false), "L2"));
        assertEquals("2 pending notification(s)", text(screen, R.id.heading));
        // Rows are newest first, so N2 is row 0 and is the expanded one.
        assertTrue("newest expanded", expanded(row(screen, 0)) && !expanded(row(screen, 1)));

        row(screen, 1).performClick();
        assertTrue(expanded(row(screen, 1)) && !expanded(row(screen, 0)));
        // Closing N2, then in row 0, removes it without acknowledgement and moves N1 up to row 0.
        row(screen, 0).findViewById(R.id.notification_close_btn).performClick();
        assertEquals("1 pending notification(s)", text(screen, R.id.heading));
        row(screen, 0).performClick();
        row(screen, 0).findViewById(R.id.notification_ack_btn).performClick();
        // Each removed row broadcasts a dismissal with its listener id: the close reports canceled
        // true for L2, the acknowledgement canceled false for L1, in that order.
        assertEquals(List.of("true L2", "false L1"), shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> GeofenceNotificationActivity.DN_ACTION_DIALOG_DIMISSED.equals(i.getAction()))
                .map(i -> i.getBooleanExtra(GeofenceNotificationActivity.DN_EXTRA_DIALOG_CANCELED, false) + " "
                        + i.getStringExtra(GeofenceNotificationActivity.DN_EXTRA_LISTENER_ID))
                .collect(Collectors.toList()));
        assertTrue("closes at none", screen.isFinishing());
    }

    @Test
    public void notificationListAttachmentsAndPosition() {
        GeofenceNotificationData checklist = notification("N3", "Do the checklist", false);
        // Nothing installed in this test handles the checklist reference, and the ext1 button only
        // shows the pre_trip_not_found toast.
        checklist.setPtcRef("12");
        GeofenceNotificationActivity screen = showInList(checklist, "L3");
        row(screen, 0).findViewById(R.id.notification_ext1_btn).performClick();
        assertEquals(host.app.getString(R.string.pre_trip_not_found), ShadowToast.getTextOfLatestToast());

        // With this package registered, the ext2 button hands DocumentRef to that package's main
        // activity as the document.id extra.
        install("com.galritro.apac.easydocs");
        GeofenceNotificationData document = notification("N4", "Read the site rules", false);
        document.setDocumentRef("34");
        row(showInList(document, "L4"), 0).findViewById(R.id.notification_ext2_btn).performClick();
        assertTrue(host.runUntil(5000, () -> host.toOtherApps.stream().anyMatch(i -> "34".equals(i.getStringExtra("document.id"))
                && "com.galritro.apac.easydocs.ui.ActivityMain".equals(i.getComponent().getClassName()))));

        GeofenceNotificationData destination = notification("N5", "Deliver here", false);
        destination.setLat("-33.8688");
        destination.setLng("151.2093");
        destination.setNavigate(true);
        GeofenceNotificationActivity nav = showInList(destination, "L5");
        row(nav, 0).findViewById(R.id.notification_route_to_btn).performClick();
        awaitNavigateTo();
        // After route-to the heading falls to 0 pending, so following the route leaves nothing
        // pending on the screen.
        assertTrue(host.runUntil(5000, () -> laidOut(nav) && text(nav, R.id.heading).startsWith("0 pending")));
    }

    @Test
    public void scrolledListShowsEachEntryAndTimerWhileAwayUpdatesIt() {
        GeofenceNotificationActivity screen = showInList(notification("S0", "Entry 0", false), "S0");
        // S1 to S11 need acknowledgement and only S0 does not, which the auto-dismiss check below
        // relies on.
        for (int i = 1; i < 12; i++) send(notification("S" + i, "Entry " + i, true), "S" + i);
        ListView list = screen.findViewById(R.id.notificationListView);
        assertTrue(host.runUntil(5000, () -> list.getAdapter().getCount() == 12 && !list.isLayoutRequested()));
        // Scrolling one list height moves the first visible position past 0, so recycled rows get
        // checked.
        list.scrollListBy(list.getHeight());
        assertTrue(host.runUntil(5000, () -> list.getFirstVisiblePosition() > 0 && !list.isLayoutRequested()));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Adapter position p shows Entry 11 - p and child i sits at position first + i; with
            // first visible 4, child 0 must show Entry 7.
            assertTrue(AppHost.describe(list.getChildAt(i)).contains("[Entry " + (11 - list.getFirstVisiblePosition() - i) + "]"));
        }

        // Entry 0 dismisses itself while the screen is away.
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        // Pausing first means the dismissal happens while the screen is not resumed; 31 seconds of
        // main-looper time pass at once.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        instrumentation.callActivityOnResume(screen);
        // After resume both the list and the heading must account for the 11 remaining entries.
        assertTrue(host.runUntil(5000, () -> list.getCount() == 11 && text(screen, R.id.heading).startsWith("11 pending")));
    }

    @Test
    public void routeToOpensTheMapOrSmartNavNavigation() throws Exception {
        // With no navigation package installed, the request goes to the map app as a URL intent.
        broker.send(new JSONObject(ROUTE_TO));
        // The URL carries Zoom as z, the coordinates to six decimals as ll and Title as n.
        assertTrue(host.runUntil(10000, () -> host.toOtherApps.stream().anyMatch(i -> "mapswithme://map?v=2&appname=TranstechCommon&z=15&ll=-33.868800,151.209300&n=Depot&"
                .equals(i.getStringExtra("com.mapswithme.maps.api.url")) && "com.mapswithme.maps.api.request".equals(i.getAction()))));

        // Once this package is present the same record opens a Navigation Request dialog instead,
        // and its neutral button sends navigate-to.
        install("com.galritro.apac.smartnav3d");
        broker.send(new JSONObject(ROUTE_TO));
        AlertDialog dialog = awaitDialog("Navigation Request");
        assertTrue(text(dialog).contains("Depot"));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        awaitNavigateTo();
    }

    @Test
    public void routeToWithoutGpsIsOnlyLogged() throws Exception {
        JSONObject noGps = new JSONObject(ROUTE_TO);
        noGps.remove("GPS");
        broker.send(noGps);
        // Without GPS each path logs its own failure text and launches nothing.
        assertTrue(host.runUntil(10000, () -> logged("Failed to process Smartnav2 Route-to request")));
        install("com.galritro.apac.smartnav3d");
        broker.send(noGps);
        assertTrue(host.runUntil(10000, () -> logged("Failed to process Route-to request")));
        // A short extra run gives any late launch time to appear before checking that none did.
        host.run(300);
        assertTrue(host.toOtherApps.stream().noneMatch(i -> "com.mapswithme.maps.api.request".equals(i.getAction()))
                && host.activities.stream().noneMatch(a -> a instanceof NotificationDialogActivity));
    }

    private static boolean logged(String text) {
        // Entries of the message array may be null and are skipped; any line containing the text
        // counts.
        return Arrays.stream(RouteLogger.messagesObs.getValue()).anyMatch(l -> l != null && l.contains(text));
    }

    private void awaitNavigateTo() {
        // ROUTE_TO and the N5 destination share these coordinates, which must arrive as strings
        // with navigate true.
        assertTrue(host.runUntil(5000, () -> shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i ->
                NAVIGATE_TO.equals(i.getAction()) && "-33.8688".equals(i.getStringExtra("lat"))
                        && "151.2093".equals(i.getStringExtra("lon")) && i.getBooleanExtra("navigate", false))));
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Robolectric's package manager then reports the package as installed, which switches the
        // route-to and document handling tested above.
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    private static GeofenceNotificationData notification(String id, String message, boolean requiresAck) {
        GeofenceNotificationData data = new GeofenceNotificationData();
        data.setId(id);
        data.setTitle("Site Alert");
        data.setTitleHint("At the depot");
        data.setMessage(message);
        data.setRequiresAck(requiresAck);
        return data;
    }

    /** Another app hands the list screen a notification. */
    private GeofenceNotificationActivity showInList(GeofenceNotificationData data, String listenerId) {
        // The wait requires the newest activity to be the list screen, fully laid out, with this
        // message in row 0, since new entries go on top.
        send(data, listenerId);
        assertTrue(host.runUntil(5000, () -> {
            Activity screen = host.activities.get(host.activities.size() - 1);
            return screen instanceof GeofenceNotificationActivity && laidOut(screen)
                    && AppHost.describe(rowNow(screen, 0)).contains(data.getMessage());
        }));
        return latest(GeofenceNotificationActivity.class);
    }

    private void send(GeofenceNotificationData data, String listenerId) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context
        // rather than from an activity.
        host.app.startActivity(new Intent().setComponent(new ComponentName(host.app, GeofenceNotificationActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(GeofenceNotificationActivity.DN_DRIVER_NOTIFICATION_DATA, data)
                .putExtra(GeofenceNotificationActivity.DN_EXTRA_LISTENER_ID, listenerId));
        host.pump();
    }

    private View row(Activity screen, int position) {
        // The wait's result is ignored; the row is read whether or not layout settled.
        host.runUntil(5000, () -> laidOut(screen));
        return rowNow(screen, position);
    }

    private static boolean laidOut(Activity screen) {
        ListView list = screen.findViewById(R.id.notificationListView);
        // True only with no layout pending and one child per adapter item, which holds only while
        // every row fits on screen.
        return !list.isLayoutRequested() && list.getChildCount() == list.getAdapter().getCount();
    }

    private static View rowNow(Activity screen, int position) {
        // getChildAt counts visible children, so after scrolling index 0 is the first visible row,
        // not adapter position 0.
        return ((ListView) screen.findViewById(R.id.notificationListView)).getChildAt(position);
    }

    private static boolean expanded(View row) {
        // Only an expanded row contains the notification_heading view.
        return row.findViewById(R.id.notification_heading) != null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(AlertDialog dialog) {
        // AppHost.describe turns the dialog's whole view tree into one string, so contains can
        // match a title, message or button label.
        return AppHost.describe(dialog.getWindow().getDecorView());
    }

    private AlertDialog awaitDialog(String containing) {
        // The latest dialog must be a showing AlertDialog whose text contains the expected words;
        // those words are the failure message.
        assertTrue(containing, host.runUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && text((AlertDialog) ShadowDialog.getLatestDialog()).contains(containing)));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private <T extends Activity> T latest(Class<T> cls) {
        T found = null;
        // Keeps overwriting found, so the last matching activity in host.activities wins; null
        // when none match.
        for (Activity a : host.activities) if (cls.isInstance(a)) found = cls.cast(a);
        return found;
    }
}
