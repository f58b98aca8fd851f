/*
 * Exercises the tracking app under Robolectric through its launcher intent, the runtime-permission
 * prompts, the boot broadcast, the Landing screen's GPS, movement, log and admin views, and device
 * registration against a local HTTP server. Each test drives the shared host (activities, started
 * services, intents sent to other apps) and broker from AppTest, then waits on host.runUntil and
 * asserts its boolean result. The helpers chain in order: launchLanding waits for the config
 * request before returning, openScanner switches to manual input, enterCode submits, and
 * awaitDialog with clickPositive answers what appears. The test's own state is the server, the
 * requests it records and a count of answered permission prompts.
 */
package com.galritro.apac.tracking;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;

import com.galritro.apac.common.permissions.TNPermissionRequest;
import com.galritro.apac.common.ui.register.RegisterResult;
import com.galritro.apac.common.ui.register.RegisterViewModel;
import com.galritro.apac.tracking.settings.TrackingSettings;
import com.galritro.apac.tracking.ui.LandingActivity;
import com.galritro.apac.tracking.util.GeofenceLogger;
import com.galritro.apac.tracking.util.GpsLogger;
import com.galritro.apac.tracking.util.GpsTrackingLogger;
import com.galritro.apac.tracking.util.RouteLogger;
import com.galritro.apac.tracking.util.SpeedEventsLogger;
import com.karumi.dexter.DexterActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, permissions, boot, the Landing screen and registration. */
public class LandingTest extends AppTest {
    /**
     * Created only by serveRegistration and stopped in tearDown, so it stays null in tests that
     * serve nothing.
     */
    private HttpServer server;
    /**
     * The HTTP handler appends from the server's dispatcher thread while the test thread reads,
     * hence a copy-on-write list.
     */
    private final List<JSONObject> registrations = new CopyOnWriteArrayList<>();
    /**
     * Number of DexterActivity prompts already answered; answerDexter waits until more exist than
     * this, so one prompt is never answered twice.
     */
    private int dexterAnswered = 0;

    @After
    public void tearDown() throws Exception {
        // A zero delay frees the port at once, so the next test's serveRegistration can bind
        // without waiting out BindException.
        if (server != null) server.stop(0);
    }

    @Test
    public void startAsksForPermissionsStartsServicesOnceAndOpensLanding() {
        // Both are denied so the first launch must prompt, and the prompt has to list exactly
        // these two, in this order.
        shadowOf(host.app).denyPermissions(ACCESS_FINE_LOCATION, READ_PHONE_STATE);
        host.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(List.of(ACCESS_FINE_LOCATION, READ_PHONE_STATE), answerDexter(true));
        // The launch only proceeds to Landing once the prompt is allowed.
        assertTrue(host.runUntil(10000, () -> count(LandingActivity.class) == 1));
        // Index 0 takes every service start since the test began; containsAll ignores their order.
        assertTrue(actions(0).containsAll(List.of("com.galritro.gps.action.LIB_DISABLE_GPS", "com.galritro.gps.action.LIB_ENABLE_GPS",
                "com.galritro.gps.action.SEND_PR", "speedassist.speedEvents.start", "com.galritro.geofence.ACTION_SYNC",
                "com.galritro.geofence.ACTION_GEOFENCE_BOOT_COMPLETE")));
        // The first activity, the launcher, hands over to Landing and finishes.
        assertTrue(host.activities.get(0).isFinishing());

        // Snapshot of the list size, so only the second launch's service starts are checked.
        int before = host.startedServices.size();
        host.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(host.runUntil(10000, () -> count(LandingActivity.class) == 2));
        // A second launch re-enables GPS but must not restart speed events, which is what "once"
        // in the test name means.
        assertTrue(actions(before).contains("com.galritro.gps.action.LIB_ENABLE_GPS"));
        assertFalse(actions(before).contains("speedassist.speedEvents.start"));
    }

    @Test
    public void deniedPermissionIsAskedAgainAndPermanentlyDeniedOffersSettings() {
        // Denied with rationale allowed is the "ask again" case, which shows the Grant dialog
        // rather than the settings one.
        shadowOf(host.app).denyPermissions(READ_PHONE_STATE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        host.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(answerDexter(false).contains(READ_PHONE_STATE));
        // Grant asks again for just the denied permission, which is then allowed.
        clickPositive(awaitDialog("Permissions Required"), "Grant");
        assertEquals(List.of(READ_PHONE_STATE), answerDexter(true));
        assertTrue(host.runUntil(10000, () -> count(LandingActivity.class) == 1));

        // Rationale false after a denial is the permanently denied case; its Settings button sends
        // the app-details intent out, and no second Landing opens.
        shadowOf(host.app).denyPermissions(READ_PHONE_STATE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, false);
        host.launch(new Intent(Intent.ACTION_MAIN));
        answerDexter(false);
        clickPositive(awaitDialog("permanently denied"), "Settings");
        assertTrue(host.runUntil(5000, () -> host.toOtherApps.stream()
                .anyMatch(i -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction()))));
        assertEquals(1, count(LandingActivity.class));
    }

    @Test
    public void permissionDialogsTellMandatoryFromOptional() {
        LandingActivity landing = launchLanding();
        // Array cell so the lambda can set it.
        boolean[] granted = {false};
        // Neither permission is granted, so both requests below reach the prompt.
        shadowOf(host.app).denyPermissions(CAMERA, READ_PHONE_STATE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);

        // Only an optional one denied: no dialog, and the app goes on.
        Dialog last = ShadowDialog.getLatestDialog();
        // A false second argument marks the request optional, as the two cases below show: denying
        // it alone still runs the callback.
        TNPermissionRequest.Companion.requestAppPermissions(landing, new TNPermissionRequest[] {
                new TNPermissionRequest(CAMERA, false)}, false, false, () -> granted[0] = true);
        answerDexter(false);
        assertTrue(host.runUntil(5000, () -> granted[0]));
        // Same instance as before the request, so no dialog was shown.
        assertTrue(ShadowDialog.getLatestDialog() == last);
        // Reset so the callback of the second request is observed on its own.
        granted[0] = false;

        // With a mandatory one: the dialog marks the optional one, Grant asks for both again.
        TNPermissionRequest.Companion.requestAppPermissions(landing, new TNPermissionRequest[] {
                new TNPermissionRequest(CAMERA, false), new TNPermissionRequest(READ_PHONE_STATE)}, false, false, () -> granted[0] = true);
        answerDexter(false);
        // Grant asks again for the optional permission as well as the mandatory one, in the
        // array's order.
        clickPositive(awaitDialog("[Optional]"), "Grant");
        assertEquals(List.of(CAMERA, READ_PHONE_STATE), answerDexter(true));
        assertTrue(host.runUntil(5000, () -> granted[0]));
    }

    @Test
    public void deniedAgainKeepsTheCallersDialogAndBackgroundLocationIsAskedAlone() {
        LandingActivity landing = launchLanding();
        boolean[] done = {false, false};
        shadowOf(host.app).denyPermissions(CAMERA);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        // This overload takes the dialog's title, message, positive label and negative label and
        // action; the test leaves the other arguments null, and the negative action sets done[0].
        TNPermissionRequest.Companion.requestAppPermissions(landing, new TNPermissionRequest[] {new TNPermissionRequest(CAMERA)},
                false, false, null, "Camera Needed", "To scan codes.", "Retry", null, () -> done[0] = true, "Quit");
        answerDexter(false);
        // The first denial shows the message with the caller's Retry button; Retry prompts again.
        clickPositive(awaitDialog("To scan codes."), "Retry");
        answerDexter(false);
        Dialog again = awaitDialog("Camera Needed");
        ((Button) again.findViewById(android.R.id.button2)).performClick();
        assertTrue(host.runUntil(5000, () -> done[0]));

        // Android 11 and later take background location only on its own, after the others.
        shadowOf(host.app).denyPermissions(ACCESS_FINE_LOCATION);
        // An empty array with both flags true asks for location only: fine location in one prompt,
        // then background location in a second.
        TNPermissionRequest.Companion.requestAppPermissions(landing, new TNPermissionRequest[0], true, true, () -> done[1] = true);
        assertEquals(List.of(ACCESS_FINE_LOCATION), answerDexter(true));
        assertEquals(List.of(ACCESS_BACKGROUND_LOCATION), answerDexter(true));
        assertTrue(host.runUntil(5000, () -> done[1]));
    }

    @Test
    public void bootStartsTrackingWithoutTheLandingScreen() {
        // Boot bypasses the launcher: the app must start tracking services without ever showing
        // Landing.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(10000, () -> actions(0).contains("speedassist.speedEvents.start")));
        Activity tracking = host.activities.get(0);
        // The activity the boot starts is TrackingActivity, launched with EXTERNAL_APP set to
        // true.
        assertTrue(tracking instanceof TrackingActivity && tracking.getIntent().getBooleanExtra("EXTERNAL_APP", false));
        // After half a second it has finished on its own.
        host.run(500);
        assertTrue(tracking.isFinishing());
        assertEquals(0, count(LandingActivity.class));
    }

    @Test
    public void landingShowsGpsMovementLogsAndAdminOptions() throws Exception {
        LandingActivity landing = launchLanding();
        TextView gps = landing.findViewById(R.id.gpsText);
        TextView movement = landing.findViewById(R.id.mvmText);
        // A fix is fed on every poll, so the screen keeps getting fresh positions until it reacts;
        // this fix must turn the GPS text green and movement to MOVING.
        assertTrue(host.runUntil(10000, () -> {
            host.gps(-33.8625, 151.196, 15f, 0.9f, 9);
            return gps.getCurrentTextColor() == landing.getColor(R.color.green) && movement.getText().toString().equals("MOVING");
        }));
        // Latitude is shown with five decimals.
        assertTrue(gps.getText().toString().contains("Lat: -33.86250"));
        // A second kind of fix must turn the text red and movement to UNKNOWN.
        assertTrue(host.runUntil(10000, () -> {
            host.gps(-33.8625, 151.196, 0f, 9f, 2);
            return gps.getCurrentTextColor() == landing.getColor(R.color.red) && movement.getText().toString().equals("UNKNOWN");
        }));

        // Six lines go to each of five loggers while the screen has five rows per logger, so one
        // line must drop out.
        for (int i = 1; i <= 6; i++) {
            SpeedEventsLogger.debug("LandingTest", "line " + i);
            GpsLogger.debug("LandingTest", "line " + i);
            GeofenceLogger.debug("LandingTest", "line " + i);
            RouteLogger.debug("LandingTest", "line " + i);
            GpsTrackingLogger.debug("LandingTest", "line " + i);
        }
        // Loggers and row id prefixes are paired by index: the first logger fills logsTxt1..5, and
        // so on.
        List<LiveData<String[]>> loggers = List.of(SpeedEventsLogger.messagesObs, GpsLogger.messagesObs,
                GeofenceLogger.messagesObs, RouteLogger.messagesObs, GpsTrackingLogger.messagesObs);
        String[] rows = {"logsTxt", "logsTxtG", "geoLogsTxt", "rLogsTxt", "tLogsTxt"};
        assertTrue(host.runUntil(10000, () -> {
            for (int l = 0; l < rows.length; l++) {
                for (int i = 0; i < 5; i++) {
                    String line = loggers.get(l).getValue()[i];
                    // A null entry means the logger has not filled that slot yet; entries are
                    // trimmed before comparing with the row text.
                    if (line == null || !line.trim().equals(text(landing, rows[l] + (i + 1)))) return false;
                }
            }
            return true;
        }));
        assertTrue(text(landing, "rLogsTxt5").endsWith("LandingTest | line 2"));

        // The config carries the admin password in the COMMON section, which the settings must
        // hold before the menu can check it.
        broker.sendConfig(new String[] {"TRACKING", "SPEED", "GEOFENCE"}, "COMMON", "admin.password", "s3cret");
        TrackingSettings settings = new TrackingSettings(host.app);
        assertTrue(host.runUntil(10000, () -> "s3cret".equals(settings.getString("admin.password", "COMMON"))));
        View devOptions = landing.findViewById(R.id.devOptionLayout);
        // A wrong password shows the toast and leaves the developer options hidden.
        enterAdminPassword(landing, "guess");
        assertTrue(host.runUntil(5000, () -> "Incorrect Password".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, devOptions.getVisibility());
        // The configured password reveals them.
        enterAdminPassword(landing, "s3cret");
        assertEquals(View.VISIBLE, devOptions.getVisibility());

        // Snapshot so only the Start services button's starts are checked.
        int before = host.startedServices.size();
        landing.findViewById(R.id.startServicesBtn).performClick();
        assertTrue(host.runUntil(5000, () -> actions(before).contains("speedassist.speedEvents.start")));
        // Back closes Landing.
        landing.findViewById(R.id.btn_back).performClick();
        assertTrue(landing.isFinishing());
    }

    /**
     * Opens the header menu, picks its first item, which must be ADMIN, types the password into
     * the dialog and confirms.
     */
    private void enterAdminPassword(Activity landing, String password) {
        landing.findViewById(R.id.header_menu_btn).performClick();
        androidx.appcompat.app.AlertDialog menu = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("ADMIN", menu.getListView().getAdapter().getItem(0));
        // A null view is enough here; position 0 selects ADMIN.
        menu.getListView().performItemClick(null, 0, 0);
        Dialog passwordDialog = awaitDialog("Password Required");
        // The dialog's field is found by searching the view tree, since no id for it is used here.
        editText(passwordDialog.getWindow().getDecorView()).setText(password);
        clickPositive(passwordDialog, "OK");
        // Lets the password check and its toast or view change run before the caller asserts.
        host.run(200);
    }

    @Test
    public void acceptedCodeRegistersTheDevice() throws Exception {
        // Served before launch, so any registration request finds a listener.
        serveRegistration();
        LandingActivity landing = launchLanding();
        // A config that leaves registration open offers it again; the code still registers once.
        broker.sendConfig(new String[] {"TRACKING"});
        TrackingSettings settings = new TrackingSettings(host.app);
        // Waits until the settings reflect the TRACKING-only config before registering.
        assertTrue(host.runUntil(10000, settings::isGpsTrackingServiceEnabledSync));
        enterCode(openScanner(landing), "CODE123");
        Dialog wait = awaitDialog("Please wait, Registering your device");
        JSONObject request = registrations.get(0);
        // The Referer header was copied into the recorded JSON by the handler, so it is checked
        // beside the body fields.
        assertEquals(AppHost.IMEI, request.getString("DeviceId"));
        assertEquals("vendor.example", request.getString("Referer"));
        assertTrue(request.has("Region") && request.has("Environment"));
        // The scanner closes after the accepted answer.
        assertTrue(host.runUntil(5000, () -> scanner(landing) == null));

        // Success makes the app request its config again; await returns null if none comes within
        // ten seconds.
        assertNotNull("config asked again", broker.await(host, 10000, r -> r.routingKey.equals("tracking.config")));
        // A config with all three services ends registration: the button hides and the success
        // toast shows.
        broker.sendConfig(new String[] {"TRACKING", "SPEED", "GEOFENCE"});
        assertTrue(host.runUntil(10000, () -> landing.findViewById(R.id.registerBtn).getVisibility() == View.GONE
                && "Registration success!".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(wait.isShowing());
        // One request despite registration having been offered again.
        assertEquals(1, registrations.size());
    }

    @Test
    public void scannerClosedAtOnceOrLaterLeavesNoCameraOn() throws Exception {
        LandingActivity landing = launchLanding();
        View register = landing.findViewById(R.id.registerBtn);
        assertTrue(host.runUntil(10000, () -> register.getVisibility() == View.VISIBLE));
        // First the scanner is dismissed right after it resumes, before the camera preview starts.
        register.performClick();
        assertTrue(host.runUntil(5000, () -> scanner(landing) != null && scanner(landing).isResumed()));
        scanner(landing).dismiss();
        host.run(1000);

        // The camera is read from the scanner view's private wrapper field, since no accessor
        // exposes it.
        java.lang.reflect.Field wrapper = me.dm7.barcodescanner.core.BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        wrapper.setAccessible(true);
        android.hardware.Camera camera = ((me.dm7.barcodescanner.core.CameraWrapper) wrapper.get(
                openScanner(landing).findViewById(R.id.scanner_view))).mCamera;
        scanner(landing).dismiss();
        // Dismissing the second, fully opened scanner must release that camera.
        assertTrue(host.runUntil(5000, () -> shadowOf(camera).isReleased()));
    }

    @Test
    public void unknownOrEmptyCodeDoesNotRegister() throws Exception {
        serveRegistration();
        LandingActivity landing = launchLanding();
        View scanner = openScanner(landing);
        // An empty code sends no request at all.
        enterCode(scanner, "");
        host.run(1000);
        assertTrue(registrations.isEmpty());

        // Any code other than the accepted one gets a 401 with a message, which the error dialog
        // shows.
        enterCode(scanner, "NOPE42");
        Dialog error = awaitDialog("Registration Error");
        assertTrue(AppHost.describe(error.getWindow().getDecorView()).contains("Unknown registration code"));
        clickPositive(error, "OK");
        // The request was sent once, and OK leaves the scanner open and registration still
        // offered.
        assertTrue(registrations.size() == 1 && scanner(landing) != null);
        assertEquals(View.VISIBLE, landing.findViewById(R.id.registerBtn).getVisibility());
    }

    @Test
    public void configWithoutTrackingServicesClosesTheScreen() throws Exception {
        LandingActivity landing = launchLanding();
        // A config with no tracking service closes Landing.
        broker.sendConfig(new String[] {"ROUTECOMPLIANCE"});
        assertTrue(host.runUntil(10000, landing::isFinishing));
        // The dialog outlives the screen; its button opens the screen again.
        clickPositive(awaitDialog("TRACKING service is not enabled"), "OK");
        // Two because the finished Landing is still counted alongside the reopened one.
        assertTrue(host.runUntil(10000, () -> count(LandingActivity.class) == 2));
    }

    @Test
    public void registrationAnswersMapOntoResults() {
        // Each case gives success, message and response code: 200 with a Message is a success with
        // that text, 409 keeps its text as CONFLICT, and 401 with an empty body falls back to the
        // code name.
        assertResult("true Registered SUCCESS", 200, "{\"Message\":\"Registered\"}");
        assertResult("false Taken CONFLICT", 409, "{\"Message\":\"Taken\"}");
        assertResult("false UNAUTHORIZED UNAUTHORIZED", 401, "");
        // 403 keeps its message but is reported as UNAUTHORIZED; 204 without a body gives
        // EMPTY_RESPONSE; a non-JSON body or no status gives COMMS_ERROR.
        assertResult("false Forbidden UNAUTHORIZED", 403, "{\"Message\":\"Forbidden\"}");
        assertResult("false EMPTY_RESPONSE EMPTY_RESPONSE", 204, null);
        assertResult("false COMMS_ERROR COMMS_ERROR", 502, "<html>Bad Gateway</html>");
        assertResult("false COMMS_ERROR COMMS_ERROR", null, null);
    }

    private static void assertResult(String expected, Integer status, String body) {
        RegisterResult result = RegisterViewModel.registerResult(status, body);
        // Joins the three parts with single spaces, so one string comparison checks them all.
        assertEquals(expected, result.getSuccess() + " " + result.getMessage() + " " + RegisterViewModel.apiResponseCode(status, body));
    }

    /** The back-end's registration: CODE123 accepted, other codes 401. Waits while another run holds the port. */
    private void serveRegistration() throws Exception {
        // Port and path come from the app's registration_url resource, so the local server answers
        // where the app sends.
        URI url = URI.create(host.app.getString(R.string.registration_url));
        // Two-minute deadline for the port to become free.
        long end = System.currentTimeMillis() + 120000;
        while (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(url.getPort()), 0);
            } catch (BindException busy) {
                // Fails the test once the deadline has passed; otherwise it retries every half
                // second.
                assertTrue("port " + url.getPort() + " stays busy", System.currentTimeMillis() < end);
                Thread.sleep(500);
            }
        }
        server.createContext(url.getPath(), exchange -> {
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // put returns the same object, so the recorded request carries the Referer header
                // beside the body.
                registrations.add(request.put("Referer", exchange.getRequestHeaders().getFirst("Referer")));
                boolean known = request.getString("Code").equals("CODE123");
                byte[] answer = ("{\"Message\":\"" + (known ? "Registered" : "Unknown registration code") + "\"}").getBytes(StandardCharsets.UTF_8);
                // The response length is known, so the body is sent with a fixed length.
                exchange.sendResponseHeaders(known ? 200 : 401, answer.length);
                exchange.getResponseBody().write(answer);
            } catch (org.json.JSONException e) {
                // Malformed JSON gets a 400 with no body, which -1 selects.
                exchange.sendResponseHeaders(400, -1);
            }
            // Closes the exchange on both paths.
            exchange.close();
        });
        server.start();
    }

    /** Register opens the scanner screen; without a camera it offers manual input. */
    private View openScanner(LandingActivity landing) {
        // Registration must be offered before it can be clicked.
        View register = landing.findViewById(R.id.registerBtn);
        assertTrue("Register shown", host.runUntil(10000, () -> register.getVisibility() == View.VISIBLE));
        register.performClick();
        // Settled once its camera preview is up (it starts 300 ms after the screen).
        assertTrue(host.runUntil(10000, () -> scanner(landing) != null && scanner(landing).getView() != null
                && ((android.view.ViewGroup) scanner(landing).getView().findViewById(R.id.scanner_view)).getChildCount() > 0));
        // Under Robolectric the scanner reports no camera support, and manual input is chosen.
        View scanner = scanner(landing).getView();
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.not_supported_txt).getVisibility());
        scanner.findViewById(R.id.manual_input_btn).performClick();
        return scanner;
    }

    private static DialogFragment scanner(LandingActivity landing) {
        // The scanner is the fragment tagged "scanner"; null while it is closed.
        return (DialogFragment) landing.getSupportFragmentManager().findFragmentByTag("scanner");
    }

    private static void enterCode(View scanner, String code) {
        ((EditText) scanner.findViewById(R.id.bar_code_input_text)).setText(code);
        // Submits whatever the field holds, including an empty string.
        scanner.findViewById(R.id.process_btn).performClick();
    }

    private LandingActivity launchLanding() {
        host.launch(new Intent(Intent.ACTION_MAIN));
        // Waits for the app's config request on the broker, then for the single Landing.
        assertNotNull("connected", broker.await(host, 20000, r -> r.routingKey.equals("tracking.config")));
        assertTrue(host.runUntil(10000, () -> count(LandingActivity.class) == 1));
        return (LandingActivity) host.activities.stream().filter(a -> a instanceof LandingActivity).findFirst().get();
    }

    /** The system's permission prompt: the user allows or denies what the DexterActivity the host started asks for. */
    private List<String> answerDexter(boolean allow) {
        // Waits for a DexterActivity newer than those already answered, with its permission
        // request recorded; the newest activity is last in the list.
        assertTrue(host.runUntil(10000, () -> count(DexterActivity.class) > dexterAnswered
                && shadowOf(host.activities.get(host.activities.size() - 1)).getLastRequestedPermission() != null));
        DexterActivity dexter = (DexterActivity) host.activities.get(host.activities.size() - 1);
        dexterAnswered++;
        String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        // Granting before building the results makes checkSelfPermission report granted; when
        // denying, the results stay denied.
        if (allow) shadowOf(host.app).grantPermissions(asked);
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) results[i] = host.app.checkSelfPermission(asked[i]);
        // Delivered straight to the prompt activity with the request code it used, as the system
        // would.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, asked, results);
        return List.of(asked);
    }

    private Dialog awaitDialog(String containing) {
        // The latest dialog must be showing and contain the text somewhere in its view tree; the
        // text doubles as the failure message.
        assertTrue(containing, host.runUntil(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppHost.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(containing)));
        return ShadowDialog.getLatestDialog();
    }

    private void clickPositive(Dialog dialog, String label) {
        // button1 is the AlertDialog positive button; its label is checked before clicking.
        Button button = dialog.findViewById(android.R.id.button1);
        assertEquals(label, button.getText().toString());
        button.performClick();
        // Lets the click's effects run before the caller continues.
        host.run(100);
    }

    private static EditText editText(View view) {
        // Depth first, children before the view itself; returns the first EditText found or null.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    private static String text(Activity activity, String id) {
        // The id is resolved by name at run time, since the names are built by concatenation.
        return ((TextView) activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())))
                .getText().toString();
    }

    private List<String> actions(int from) {
        // Actions of services started from index "from" onward, in start order.
        return host.startedServices.subList(from, host.startedServices.size()).stream()
                .map(Intent::getAction).collect(Collectors.toList());
    }

    private long count(Class<?> cls) {
        // Counts matching instances in the host's activity list, whichever state they are in.
        return host.activities.stream().filter(cls::isInstance).count();
    }
}
