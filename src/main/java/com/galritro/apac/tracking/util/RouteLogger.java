/*
 * Logs route messages through Timber and keeps the five latest, each prefixed with an HH:mm:ss
 * time, in an observable array, newest first. The five level methods differ only in the Timber
 * call they make.
 */
package com.galritro.apac.tracking.util;

import androidx.lifecycle.MutableLiveData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import timber.log.Timber;

public class RouteLogger {

    public static MutableLiveData<String[]> messagesObs = new MutableLiveData<>();

    private static DateFormat format = new SimpleDateFormat("HH:mm:ss");

    // Keeps the five latest messages, newest first
    static synchronized void addMsg(String msg) {
        String[] messageArray = messagesObs.getValue();
        messageArray[4] = messageArray[3];
        messageArray[3] = messageArray[2];
        messageArray[2] = messageArray[1];
        messageArray[1] = messageArray[0];
        messageArray[0] = format.format(new Date()) + " | " + msg;
        // postValue delivers on the main thread later, and posts made before delivery reach
        // observers as one update; that update still holds all five entries, since the array is
        // shared.
        messagesObs.postValue(messageArray);
    }

    static {
        // setValue is main-thread only, so the class must be loaded there first.
        messagesObs.setValue(new String[5]);
    }

    public static void debug(String tag, String message) {
        Timber.d(tag + ": " + message);
        addMsg(tag + " | " + message);
    }

    public static void info(String tag, String message) {
        Timber.i(tag + ": " + message);
        addMsg(tag + " | " + message);
    }

    public static void warn(String tag, String message) {
        Timber.w(tag + ": " + message);
        addMsg(tag + " | " + message);
    }

    public static void error(String tag, String message) {
        Timber.e(tag + ": " + message);
        addMsg(tag + " | " + message);
    }

    public static void verbose(String tag, String message) {
        Timber.v(tag + ": " + message);
        addMsg(tag + " | " + message);
    }
}
