package com.galritro.apac.tracking.net;

/**
 * Interface to be implemented so Managers can receive synchronisation responses from the server
 */
public interface CommsReceiver {
    /**
     * Received when a sync response has been received from the server
     */
    void onSyncResponse(String payload);
}
