/*
 * Foreground service that turns a ROUTE-TO server message into a navigation request. TrackingComms
 * starts it with the raw JSON body in EXTRA_COMMS_EVENT_CONTENT; onCreate puts it in the
 * foreground with the shared tracking notification, and onStartCommand passes the body to
 * processRouteTo. That method either posts a navigation notification when the named navigation
 * package is installed, or builds a map URL intent with toMwmRequest and launches it. The body is
 * read as an object with a GPS object holding Lat and Lng, plus optional Title, Zoom and
 * ButtonName.
 */
package com.galritro.apac.tracking.route;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;

import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.drivernotification.GeofenceNotificationData;
import com.galritro.apac.common.drivernotification.models.AutoDismissType;
import com.galritro.apac.common.service.BaseService;
import com.galritro.apac.tracking.R;
import com.galritro.apac.tracking.notification.TrackingNotification;
import com.galritro.apac.tracking.util.RouteLogger;
import com.galritro.apac.tracking.util.UtilsKt;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Background service that receives Route-To requests
 */
public class RouteToService extends BaseService {
    private static final String LOG_TAG = "RouteToService";
    public static final String ACTION_TRIP_ROUTE_TO = "com.galritro.route.ACTION_TRIP_ROUTE_TO";
    public static final String EXTRA_COMMS_EVENT_CONTENT = "CommsEventContent";

    // Initialise Utils class to use functions in that class
    private Utils utils = null;

    @Override
    public void onCreate() {
        super.onCreate();

        utils = new Utils(this);

        // Uses ID 1007, the same one TrackingNotification.cancelGPSNotification cancels, so that
        // call also removes this service's notification.
        startForeground(1007, TrackingNotification.getNotificationForService(this));

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);
        if (intent.getAction().equals(ACTION_TRIP_ROUTE_TO)) {
            // Process the received Route-To request
            processRouteTo(intent.getStringExtra(EXTRA_COMMS_EVENT_CONTENT));
        }

        // Not sticky: if the process is killed the service is not recreated, so a pending route
        // request is not delivered again.
        return Service.START_NOT_STICKY;
    }

    private void processRouteTo(String message) {
        // Decide whether to send notification to SmartNav3D, or link to an MWM application in SmartNav2
        if (utils.isApplicationInstalled("com.galritro.apac.smartnav3d")) {
            try {
                // Construct a navigation request notification
                JSONObject jsonObject = new JSONObject(message);

                JSONObject gpsObject = jsonObject.getJSONObject("GPS");

                String destinationLat = gpsObject.getString("Lat");
                String destinationLong = gpsObject.getString("Lng");

                String destinationTitle = "";

                GeofenceNotificationData data = new GeofenceNotificationData();
                data.setLat(destinationLat);
                data.setLng(destinationLong);
                data.setNavigate(true);
                data.setTitle(getString(R.string.navigation_request));
                data.setTitleHint(getString(R.string.navigation_request_hint));

                // The Title becomes the notification message only when present, non-null and
                // non-empty; otherwise the notification carries just the fixed title and hint.
                if (jsonObject.has("Title") && !jsonObject.isNull("Title") && jsonObject.getString("Title").length() > 0) {
                    destinationTitle = jsonObject.getString("Title");
                    data.setMessage(destinationTitle);
                }

                // Send the notification relating to the navigation request
                UtilsKt.showGeofenceNotification(this, data, true, AutoDismissType.AUTO_DISMISS_POPUP);

            } catch (Exception e) {
                // Any failure, such as a missing GPS object, is logged and the request dropped;
                // nothing is retried.
                RouteLogger.error(LOG_TAG, "Failed to process Route-to request! : " + e.getMessage());
                e.printStackTrace();
            }

        } else {
            try {
                Intent sendIntent = toMwmRequest(message);
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            } catch (Exception e) {
                RouteLogger.error(LOG_TAG, "Failed to process Smartnav2 Route-to request! : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * The URL always carries v and appname, adds z when Zoom is 1 to 19, ll from GPS and n from
     * Title, each followed by an ampersand. For example Zoom 15, Lat -33.8, Lng 151.2 and Title
     * Depot give a URL ending in z=15&ll=-33.800000,151.200000&n=Depot&.
     */
    private Intent toMwmRequest(String message) throws Exception {
        Intent mwmRequest = new Intent("com.mapswithme.maps.api.request");

        JSONObject json = new JSONObject(message);

        final String MWM_API_VERSION = "2";
        final String MWM_API_APPNAME = "TranstechCommon";

        StringBuilder url = new StringBuilder();
        url.append("mapswithme://map?");

        // api version
        url.append("v=").append(MWM_API_VERSION).append("&");

        // client name
        url.append("appname=").append(Uri.encode(MWM_API_APPNAME)).append("&");

        // zoom
        int zoom = json.optInt("Zoom", -1);
        // A missing Zoom defaults to -1, so it is left out just like values of 0 or of 20 and
        // above.
        if (zoom > 0 && zoom < 20) {
            url.append("z=").append(String.valueOf(zoom)).append("&");
        }

        // coordinates - this one is required
        JSONObject gpsObject = json.getJSONObject("GPS");

        // Locale.US keeps a dot as the decimal separator whatever the device locale, and %f gives
        // six decimals; getDouble throws if a coordinate is missing or not numeric, which
        // processRouteTo catches.
        url.append("ll=")
                .append(String.format(Locale.US, "%f,%f&",
                        gpsObject.getDouble("Lat"), gpsObject.getDouble("Lng")));

        // marker name
        if (json.has("Title") && !json.isNull("Title")) {
            // Unlike the notification path, an empty Title still adds an empty n parameter.
            url.append("n=").append(Uri.encode(json.getString("Title"))).append("&");
        }

        RouteLogger.debug("RouteEventReceiver", "Constructed MWM URL = " + url.toString());

        mwmRequest.putExtra("com.mapswithme.maps.api.url", url.toString());
        // The button label falls back to Route To when ButtonName is absent.
        mwmRequest.putExtra("com.mapswithme.maps.api.custom_button_name", json.optString("ButtonName", "Route To"));
        // A new-task flag is required because the activity is started from a service context
        // rather than from an activity.
        mwmRequest.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return mwmRequest;
    }
}
