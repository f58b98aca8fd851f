/*
 * Bridges the tracking module to the server messaging layer through the CommsNotify callbacks. The
 * publisher handed over in onInit is kept and used by every outgoing path: sendEvent, which adds
 * driver and device IDs, headers and a routing key to a JSON event, and requestConfig, which
 * publishes a config query and is run again on each reconnection. Incoming messages go through
 * onMessage, which reads RecordType and either passes the raw body to geofenceSyncReceiver or
 * forwards it to RouteToService as an intent extra. Publishing depends on onInit having set the
 * publisher first.
 */
package com.galritro.apac.tracking.net;

import android.content.Context;
import android.content.Intent;

import com.galritro.apac.common.authentication.TNUserManager;
import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.device.UtilsKt;
import com.galritro.apac.common.net.CommonProtocol;
import com.galritro.apac.common.net.CommsMessage;
import com.galritro.apac.common.net.CommsNotify;
import com.galritro.apac.common.net.CommsPublisher;
import com.galritro.apac.common.user.User;
import com.galritro.apac.tracking.route.RouteToService;
import com.galritro.apac.tracking.settings.TrackingSettings;
import com.galritro.apac.tracking.util.GeofenceLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * TrackingComms acts as a communication interface with the server.
 * It will provide reporting capabilities to the server
 */

public class TrackingComms implements CommsNotify {
    private final String TAG = "TrackingComms";
    private Context context;
    private CommsPublisher publisher = null;
    private CommonProtocol commonProtocol = null;
    private Utils utils;
    private TrackingSettings settings;

    public CommsReceiver routeSyncReceiver= null;
    /**
     * Callback that receives the raw body of each GEO-MFT message; while it is null those messages
     * are dropped.
     */
    public CommsReceiver geofenceSyncReceiver= null;

    public TrackingComms(Context context){
        this.context = context;

        this.commonProtocol = new CommonProtocol(context);
        this.utils = new Utils(context);

        this.settings = new TrackingSettings(context);
    }

    @Override
    public void onInit(CommsPublisher commsPublisher) {
        this.publisher = commsPublisher;
    }

    @Override
    public boolean onConnect(boolean isReconnect) {

        Timber.d("Connected");

        // Only a reconnection re-requests configuration here, and the flag is returned unchanged,
        // so the result is true only in the reconnect case.
        if(isReconnect) {
            Timber.d("Requesting config re-connection");
            requestConfig(null);
        }

        return isReconnect;
    }

    @Override
    public void onDisconnect() {
        Timber.d("Disconnected");
    }

    @Override
    public void onMessage(CommsMessage msg) {
        try {

            // The body is parsed as a JSON object; a body that is not JSON or lacks RecordType
            // throws JSONException, which is only logged below, so the message is dropped.
            JSONObject message = new JSONObject(new String(msg.getBody()));
            String messageType = message.getString("RecordType");

            GeofenceLogger.debug(TAG, "MSG RECEIVED: " + messageType);

            // GEO-MFT Geofence Manifest Record sent from the server
            if(messageType.equals("GEO-MFT")){
                // Record types other than GEO-MFT and ROUTE-TO fall through both branches and are
                // ignored after the debug log line.
                if(geofenceSyncReceiver != null){
                    geofenceSyncReceiver.onSyncResponse(new String(msg.getBody()));
                }
            }
            else if(messageType.equals("ROUTE-TO")){
                // ROUTE-TO is handed off to RouteToService, which reads the raw JSON back from
                // EXTRA_COMMS_EVENT_CONTENT and acts on it.
                Intent routeToIntent = new Intent(RouteToService.ACTION_TRIP_ROUTE_TO);
                routeToIntent.putExtra(RouteToService.EXTRA_COMMS_EVENT_CONTENT, new String(msg.getBody()));
                UtilsKt.startServiceNow(context, routeToIntent);
            }


        } catch (JSONException e) {
            Timber.e(e);
            Timber.e(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> ERROR: " + e.getMessage());
        }
    }

    /**
     * Writes DriverId (only when a user is logged in) and DeviceId into the caller's own
     * eventDetails object, so the caller sees those keys afterwards; a failed put is logged and
     * the event is still sent without that field.
     */
    public void sendEvent(String eventName, JSONObject eventDetails, String messageType) {
        // Ensure a valid CommsPublisher is configured before using this function

        // Create a CommsMessage populated with the supplied payload
        CommsMessage commsMessage = new CommsMessage(UUID.randomUUID().toString());

        User user = TNUserManager.Companion.getLoggedInUser(context);
        if (user != null) {
            try {
                eventDetails.put("DriverId", user.getId());
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
        try {
            eventDetails.put("DeviceId", utils.deviceImei());
        } catch (JSONException e) {
            Timber.e(e);
        }
        commsMessage.setBody(eventDetails.toString().getBytes());

        // Populate header information
        Map<String, String> headers = new HashMap<>();

        // A second random UUID, distinct from the one passed to the CommsMessage constructor
        // above.
        headers.put("messageId", UUID.randomUUID().toString());
        headers.put("applicationName", "Tracking");
        headers.put("applicationVersion", "1.8.5");
        headers.put("messageType", messageType);
        headers.put("messageVersion", "1.0.0");
        headers.put("messageFormat", "application/json");
        commsMessage.setHeaders(headers);

        // The routing key is the lower-cased application name, a dot, then eventName; for example
        // an application name of Tracking and an eventName of speed give tracking.speed.
        String routingKey = utils.applicationName().toLowerCase() + "." + eventName;
        commsMessage.setRoutingKey(routingKey);

        // Without a publisher from onInit the message is discarded without any log.
        if(publisher!= null){
            publisher.publish(commsMessage);
        }
    }

    /**
     * Publishes a message the caller has fully built, adding no IDs, headers or routing key.
     */
    public void sendEvent(CommsMessage commsMessage) {

        // Ensure a valid CommsPublisher is configured before using this function

        if(publisher!= null){
            publisher.publish(commsMessage);
        }
    }

    /**
     * Request the Common configuration from the server
     * run this method **ONLY** after creating this publisher and binding to the receiver
     */
    @Override
    public void requestConfig(ArrayList<String> payloadIds) {

        // Asks for all four service configs in one query; payloadIds plays no part in building it.
        CommsMessage query = commonProtocol.configReq(new String[] {"TRACKING", "SPEED", "GEOFENCE", "ROUTECOMPLIANCE"});
        publisher.publish(query);
    }

    @Override
    public void requestConfigOnRequestedService(String serviceType, ArrayList<String> payloadIds) {

        // ROUTECOMPLIANCE is part of the query but does not trigger a re-request here, and any
        // other service type is ignored.
        if(serviceType.equals("TRACKING") || serviceType.equals("SPEED") || serviceType.equals("GEOFENCE")){
            requestConfig(new ArrayList<String>());
        }
    }
}
