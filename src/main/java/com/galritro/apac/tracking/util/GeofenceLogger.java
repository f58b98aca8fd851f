/*
 * Sends each message to Timber as tag: message and keeps the five latest as timestamped tag |
 * message entries in an observable array for display. Every public method wraps both steps in
 * try/catch, so a failure is printed as a stack trace and never reaches the caller.
 */
package com.galritro.apac.tracking.util;

import androidx.lifecycle.MutableLiveData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import timber.log.Timber;

public class GeofenceLogger {

    /**
     * One String[5] serves for the class's whole life; addMsg edits that same array in place and
     * posts it again, so observers read its current contents. Slots stay null until five messages
     * arrive.
     */
    public static MutableLiveData<String[]> messagesObs;

    /**
     * SimpleDateFormat is not thread-safe, and it is used only inside the synchronized addMsg,
     * which keeps calls to it one at a time.
     */
    private static DateFormat format = new SimpleDateFormat("HH:mm:ss");

    // Keeps the five latest messages, newest first
    static synchronized void addMsg(String msg) {
        String[] messageArray = messagesObs.getValue();
        messageArray[4] = messageArray[3];
        messageArray[3] = messageArray[2];
        messageArray[2] = messageArray[1];
        messageArray[1] = messageArray[0];
        messageArray[0] = format.format(new Date()) + " | " + msg;
        messagesObs.postValue(messageArray);
    }

    static {
        // The constructor sets the empty buffer at once on any thread, so the class can load off
        // the main thread and log straight away.
        messagesObs = new MutableLiveData<>(new String[5]);
    }

    public static void debug(String tag, String message) {
        try {
            Timber.d(tag + ": " + message);
            addMsg(tag + " | " + message);
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }

    }

    public static void info(String tag, String message) {
        try {
            Timber.i(tag + ": " + message);
            addMsg(tag + " | " + message);
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }

    public static void warn(String tag, String message) {
        try {
            Timber.w(tag + ": " + message);
            addMsg(tag + " | " + message);
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }

    public static void error(String tag, String message) {
        try {
            Timber.e(tag + ": " + message);
            addMsg(tag + " | " + message);
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }

    public static void verbose(String tag, String message) {
        try {
            Timber.v(tag + ": " + message);
            addMsg(tag + " | " + message);
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }
}
