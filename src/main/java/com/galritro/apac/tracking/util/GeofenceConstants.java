/*
 * Holds string constants and three enums for geofence code, with no methods and no state that
 * changes. Each String field is static final and set from a literal, so Java treats it as a
 * compile-time constant and copies the value into every class that uses it. A changed value
 * therefore reaches those classes only after they are recompiled.
 */
package com.galritro.apac.tracking.util;

public class GeofenceConstants {

    public static final String GEOFENCE = "GEOFENCE";
    public static final String GEOFENCE_GRP_ID_PREFIX = "GEO";
    public static final String GEOFENCE_SE_GRP_ID_PREFIX = "GSE";
    public static final String GEOFENCES = "Geofences";
    public static final String ROUTECOMPLIANCE = "ROUTECOMPLIANCE";

    /**
     * Each record type here starts with GEO-, as does GEO-SE below, so a startsWith check on GEO-
     * matches all of them but not IOR.
     */
    public static final String RECORD_TYPE_ENTRY = "GEO-EN";
    public static final String RECORD_TYPE_EXIT = "GEO-EX";
    public static final String RECORD_TYPE_OT = "GEO-OT";
    public static final String RECORD_TYPE_UT = "GEO-UT";
    public static final String RECORD_TYPE_MFT = "GEO-MFT";
    public static final String RECORD_TYPE_NTF = "GEO-NTF";

    public static final String RECORD_TYPE_IGN = "IOR";
    public static final String RECORD_TYPE_SE = "GEO-SE";

    /**
     * These are dotted lowercase strings, except se_idle_time, which uses underscores; each is
     * matched only exactly as written.
     */
    public static final String SPEEDEVENT_SPEED_LIMIT_OFFSET = "speedevent.offset";
    public static final String SPEEDEVENT_OVER_SPEED_TIME_FRAME = "speedevent.duration";
    public static final String SPEEDEVENT_LEADIN_TIME = "speedevent.leadin";
    public static final String SPEEDEVENT_LEADOUT_TIME = "speedevent.leadout";
    public static final String SPEEDEVENT_EVENT_TIMEOUT = "speedevent.timeout";
    public static final String SPEEDEVENT_IDLE_TIME = "se_idle_time";

    /**
     * The values are short mixed-case words, and comparisons with equals are case-sensitive, so
     * gfence would not match GFence.
     */
    public static final String GEOFENCE_NAME = "Name";
    public static final String GEOFENCE_ID = "Id";
    public static final String GEOFENCE_GRP_ID = "GrpID";
    public static final String GEOFENCE_GEO = "GFence";
    public static final String GEOFENCE_COMMAND = "Command";
    public static final String GEOFENCE_DEF = "Def";
    public static final String GEOFENCE_VER = "Version";
    public static final String GEOFENCE_ENTRY_TIME = "EntryDateTime";
    public static final String GEOFENCE_TRIGGER = "Trig";
    public static final String GEOFENCE_TRIGGER_CREATED = "Created";
    public static final String GEOFENCE_TRIGGER_DELETED = "Deleted";
    public static final String GEOFENCE_TRIGGER_CHANGED = "Changed";
    public static final String GEOFENCE_TRIGGER_NORMAL = "Normal";
    public static final String GEOFENCE_STATE = "State";
    public static final String GEOFENCE_PLS = "Pls";
    public static final String GEOFENCE_CIRCLE_LAT = "CircleLat";
    public static final String GEOFENCE_CIRCLE_LNG = "CircleLng";
    public static final String GEOFENCE_CIRCLE_RAD = "CircleRad";
    public static final String GEOFENCE_ODO = "Odo";
    public static final String GEOFENCE_DUR = "Dur";
    public static final String GEOFENCE_SPEED_DUR = "SpdDur";
    public static final String GEOFENCE_SPEED_USE_IN_SPEED_ASSIST = "SpdAssist";
    public static final String GEOFENCE_CATEGORY = "Category";
    public static final String GEOFENCE_SPEED_OFFSET = "OffsetSpd";
    public static final String GEOFENCE_SPEED_THRS = "ThrsSpd";
    public static final String GEOFENCE_SPEED_THRS_DUR = "ThrshDur";
    public static final String GEOFENCE_SPEED_EVENT = "SpeedEvent";
    public static final String GEOFENCE_UNDERTIME = "Undertime";
    public static final String GEOFENCE_OVERTIME = "Overtime";
    public static final String GEOFENCE_THRESHOLD = "Threshold";

    public static final String GEOFENCE_NOTIFICATION = "DriverNotification";
    /**
     * This is the same value, Id, as GEOFENCE_ID, so comparing by value cannot tell the two
     * constants apart.
     */
    public static final String GEOFENCE_NOTIFICATION_ID = "Id";
    public static final String GEOFENCE_NOTIFICATION_TIME = "NtfTime";
    public static final String GEOFENCE_NOTIFICATION_MSG = "Message";
    public static final String GEOFENCE_NOTIFICATION_MODE = "Mode";
    public static final String GEOFENCE_NOTIFICATION_TRIGGER = "TriggerEvent";
    public static final String GEOFENCE_NOTIFICATION_DOC = "Document";
    public static final String GEOFENCE_NOTIFICATION_PTC = "Ptc";
    public static final String GEOFENCE_NOTIFICATION_ACTIVE_PRD = "ActivePeriods";
    public static final String GEOFENCE_NOTIFICATION_INTERVAL = "RemindInterval";
    public static final String GEOFENCE_NOTIFICATION_ACK_TIME = "AckTime";
    public static final String GEOFENCE_NOTIFICATION_ACK_MSG = "NtfMessage";

    public static final String GEOFENCE_SYNC_INTERVAL = "geofence.sync.interval";
    public static final String GEOFENCE_SAFETY_FACTOR = "geofence.safety.factor";
    public static final String GEOFENCE_INVALID_GPS_THRESHOLD = "invalid.gps.thershold";
    public static final String GEOFENCE_DISABLE_EVENTS = "disable.events";

    /**
     * Commands are upper case, so equals against add fails unless the other side is upper-cased
     * first.
     */
    public static final String COMMAND_ADD = "ADD";
    public static final String COMMAND_DELETE = "DELETE";

    /**
     * As a SimpleDateFormat or DateTimeFormatter pattern, HH:mm is 24-hour time with two-digit
     * fields, so half past two in the afternoon formats as 14:30 and parsing expects that shape.
     */
    public static final String ACTIVE_PERIOD_FORMAT = "HH:mm";

    /**
     * Ordinals follow declaration order, ENTRY 0 to MFT 4, so inserting a constant shifts every
     * later ordinal and any value stored by ordinal.
     */
    public enum EventType {
        ENTRY,
        EXIT,
        OVERTIME,
        UNDERTIME,
        MFT
    }

    /**
     * valueOf accepts only the exact names DISMISS, ACK and ACK_W_REMINDER and throws
     * IllegalArgumentException otherwise.
     */
    public enum NotificationMode {
        DISMISS,
        ACK,
        ACK_W_REMINDER
    }

    /**
     * Names are mixed case, so valueOf needs Monday, not MONDAY; All takes ordinal 0, leaving
     * Monday 1 to Sunday 7, matching java.time.DayOfWeek.getValue().
     */
    public enum NotificationPeriod {
        All,
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday,
        Sunday
    }

}
