/*
 * Carries one geofence and converts it between the forms it travels in: a database cursor row and
 * ContentValues for the provider table, a JSON object, and a Parcel. The cursor and JSON readers
 * fill missing values with defaults (thresholds -1, entry time null, state INIT). toContent writes
 * the same columns the cursor constructor reads, so a row round-trips except for the external
 * flag. Entry tracking (state, entryTime, entryOdo, flags) lives beside the definition, and the
 * polygon parsed from def is cached until def changes. Two entities are equal when their ids
 * match.
 */
package com.galritro.apac.tracking.geofence;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.galritro.apac.tracking.util.GeofenceConstants;

import org.json.JSONException;
import org.json.JSONObject;
import org.opengts.util.GeoPoint;
import org.opengts.util.GeoPolygon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

/**
 * One geofence: a row of GeofenceEntityProvider's table, or (isExternalGeofence) a geofence the
 * IVU reported, which is never stored.
 */
public class GeofenceEntity implements Parcelable {

    /**
     * getURI appends the id to this base, so id 12 gives ".../geofences/12".
     */
    public static final Uri CONTENT_URI_NORMAL_GEOFENCE =
            Uri.parse("content://" + GeofenceEntityProvider.AUTHORITY + "/geofences");

    /**
     * Rows store the constant's name, and parcels store its ordinal. A renamed constant therefore
     * reads back from old rows as INIT. The parcel reader indexes values() by the written ordinal,
     * so the order of constants matters there.
     */
    public enum GeofenceState {
        INIT,
        INSIDE,
        OUTSIDE,
        UNLISTED
    }

    private int id;
    private int version;
    private String name;
    private String category;
    private String circleLat;
    private String circleLng;
    private int circleRad;
    private String def;
    /**
     * -1 means the threshold is not set. The cursor and JSON readers also fall back to -1 for the
     * three thresholds, while the speed offset and duration fall back to 0.
     */
    private int otThrs = -1;
    private int utThrs = -1;
    private int seThrsSpd = -1;
    private int seOffSetSpd;
    private int seSpdDur;
    private boolean useInSpeedAssist;
    private String notification;
    /**
     * Every new entity starts as INIT, and toState also returns INIT for a missing or unknown
     * state.
     */
    private GeofenceState state = GeofenceState.INIT;
    private Date entryTime;
    private float entryOdo;
    private String grpId;
    /**
     * A bit set driven by setFlag, clearFlag and isFlagSet. It is kept in the FLAGS column and in
     * parcels, but not in getGeofenceJson.
     */
    private int flags;
    /**
     * Only the JSON constructor sets this. There is no column for it, so an entity read from a
     * cursor is never external; parcels do carry it.
     */
    private boolean externalGeofence;

    /**
     * A cache of def parsed into corners. geoPolygonDef records the def it was built from. Neither
     * field is parcelled or stored; both are rebuilt on demand.
     */
    private GeoPolygon geoPolygon;
    private String geoPolygonDef;

    public GeofenceEntity() {
    }

    /**
     * Each column is looked up by name, and a missing or NULL column takes the default given. For
     * example, an empty ENTRY_TIME reads as -1 and leaves entryTime null.
     */
    public GeofenceEntity(Cursor cursor) {
        id = getInt(cursor, "_id", 0);
        entryOdo = getFloat(cursor, "ENTRY_ODO", 0);
        long time = getLong(cursor, "ENTRY_TIME", -1);
        entryTime = time >= 0 ? new Date(time) : null;
        state = toState(getString(cursor, "STATE"));
        name = getString(cursor, "NAME");
        version = getInt(cursor, "VERSION", 0);
        category = getString(cursor, "CATEGORY");
        circleLat = getString(cursor, "CIRCLE_LAT");
        circleLng = getString(cursor, "CIRCLE_LNG");
        circleRad = getInt(cursor, "CIRCLE_RAD", 0);
        otThrs = getInt(cursor, "OT_THRS", -1);
        utThrs = getInt(cursor, "UT_THRS", -1);
        seThrsSpd = getInt(cursor, "SE_THRS_SPD", -1);
        seOffSetSpd = getInt(cursor, "SE_OFFSET_SPD", 0);
        seSpdDur = getInt(cursor, "SE_SPD_DUR", 0);
        flags = getInt(cursor, "FLAGS", 0);
        def = getString(cursor, "DEF");
        grpId = getString(cursor, "GROUP_ID");
        notification = getString(cursor, "NOTIFICATION");
        // Any non-zero value reads as true, matching the 1 or 0 that toContent writes.
        useInSpeedAssist = getInt(cursor, "USE_IN_SPEED_ASSIST", 0) != 0;
    }

    /**
     * optInt gives 0 for an absent id, version or radius. The latitude and longitude are set only
     * when their keys exist, as the text of the double: 48.1 becomes "48.1".
     */
    public GeofenceEntity(JSONObject json) {
        externalGeofence = true;
        id = json.optInt(GeofenceConstants.GEOFENCE_ID);
        version = json.optInt(GeofenceConstants.GEOFENCE_VER);
        name = optString(json, GeofenceConstants.GEOFENCE_NAME);
        category = optString(json, GeofenceConstants.GEOFENCE_CATEGORY);
        if (json.has(GeofenceConstants.GEOFENCE_CIRCLE_LAT))
            circleLat = String.valueOf(json.optDouble(GeofenceConstants.GEOFENCE_CIRCLE_LAT));
        if (json.has(GeofenceConstants.GEOFENCE_CIRCLE_LNG))
            circleLng = String.valueOf(json.optDouble(GeofenceConstants.GEOFENCE_CIRCLE_LNG));
        circleRad = json.optInt(GeofenceConstants.GEOFENCE_CIRCLE_RAD);
        def = optString(json, GeofenceConstants.GEOFENCE_DEF);
        JSONObject otData = json.optJSONObject(GeofenceConstants.GEOFENCE_OVERTIME);
        // A missing overtime object, or one without a threshold, leaves otThrs at -1.
        if (otData != null)
            otThrs = otData.optInt(GeofenceConstants.GEOFENCE_THRESHOLD, -1);
        JSONObject utData = json.optJSONObject(GeofenceConstants.GEOFENCE_UNDERTIME);
        if (utData != null)
            utThrs = utData.optInt(GeofenceConstants.GEOFENCE_THRESHOLD, -1);
        JSONObject seData = json.optJSONObject(GeofenceConstants.GEOFENCE_SPEED_EVENT);
        // Without the speed object, the offset and duration stay 0, the speed threshold stays -1
        // and speed assist stays off.
        if (seData != null) {
            seOffSetSpd = seData.optInt(GeofenceConstants.GEOFENCE_SPEED_OFFSET);
            seSpdDur = seData.optInt(GeofenceConstants.GEOFENCE_SPEED_DUR);
            seThrsSpd = seData.optInt(GeofenceConstants.GEOFENCE_SPEED_THRS, -1);
            useInSpeedAssist = seData.optBoolean(GeofenceConstants.GEOFENCE_SPEED_USE_IN_SPEED_ASSIST);
        }
        // an array as the server sends it, or the same array already as text
        Object notificationData = json.opt(GeofenceConstants.GEOFENCE_NOTIFICATION);
        // JSON null is excluded so notification stays null rather than becoming the text "null".
        if (notificationData != null && notificationData != JSONObject.NULL)
            notification = notificationData.toString();
        grpId = optString(json, GeofenceConstants.GEOFENCE_GRP_ID);
        // The state text must match a constant's exact name; anything else gives INIT.
        state = toState(optString(json, GeofenceConstants.GEOFENCE_STATE));
    }

    /**
     * Reads must follow writeToParcel field by field in the same order, or every later value
     * shifts.
     */
    protected GeofenceEntity(Parcel in) {
        id = in.readInt();
        version = in.readInt();
        name = in.readString();
        category = in.readString();
        circleLat = in.readString();
        circleLng = in.readString();
        circleRad = in.readInt();
        def = in.readString();
        otThrs = in.readInt();
        utThrs = in.readInt();
        seThrsSpd = in.readInt();
        seOffSetSpd = in.readInt();
        seSpdDur = in.readInt();
        useInSpeedAssist = in.readByte() != 0;
        notification = in.readString();
        // The ordinal indexes values(), so a value outside the enum's range throws.
        state = GeofenceState.values()[in.readInt()];
        // A presence byte comes first; the long follows only when the byte is 1, mirroring
        // writeToParcel.
        entryTime = in.readByte() != 0 ? new Date(in.readLong()) : null;
        entryOdo = in.readFloat();
        grpId = in.readString();
        flags = in.readInt();
        externalGeofence = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelFlags) {
        dest.writeInt(id);
        dest.writeInt(version);
        dest.writeString(name);
        dest.writeString(category);
        dest.writeString(circleLat);
        dest.writeString(circleLng);
        dest.writeInt(circleRad);
        dest.writeString(def);
        dest.writeInt(otThrs);
        dest.writeInt(utThrs);
        dest.writeInt(seThrsSpd);
        dest.writeInt(seOffSetSpd);
        dest.writeInt(seSpdDur);
        dest.writeByte((byte) (useInSpeedAssist ? 1 : 0));
        dest.writeString(notification);
        dest.writeInt(state.ordinal());
        // A null entryTime writes only the 0 byte and no long.
        dest.writeByte((byte) (entryTime != null ? 1 : 0));
        if (entryTime != null)
            dest.writeLong(entryTime.getTime());
        dest.writeFloat(entryOdo);
        dest.writeString(grpId);
        dest.writeInt(flags);
        dest.writeByte((byte) (externalGeofence ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GeofenceEntity> CREATOR = new Creator<GeofenceEntity>() {
        @Override
        public GeofenceEntity createFromParcel(Parcel in) {
            return new GeofenceEntity(in);
        }

        @Override
        public GeofenceEntity[] newArray(int size) {
            return new GeofenceEntity[size];
        }
    };

    /**
     * Uses the column names the cursor constructor reads, so a row written here reads back with
     * the same values, except externalGeofence, which has no column.
     */
    public ContentValues toContent() {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("ENTRY_ODO", entryOdo);
        // A null entryTime is written as SQL NULL, so the cursor reader returns null again rather
        // than the epoch.
        if (entryTime != null)
            values.put("ENTRY_TIME", entryTime.getTime());
        else
            values.putNull("ENTRY_TIME");
        // The name is written because toState reads it back with valueOf.
        values.put("STATE", state.name());
        values.put("NAME", name);
        values.put("VERSION", version);
        values.put("CATEGORY", category);
        values.put("CIRCLE_LAT", circleLat);
        values.put("CIRCLE_LNG", circleLng);
        values.put("CIRCLE_RAD", circleRad);
        values.put("OT_THRS", otThrs);
        values.put("UT_THRS", utThrs);
        values.put("SE_THRS_SPD", seThrsSpd);
        values.put("SE_OFFSET_SPD", seOffSetSpd);
        values.put("SE_SPD_DUR", seSpdDur);
        values.put("FLAGS", flags);
        values.put("DEF", def);
        values.put("GROUP_ID", grpId);
        values.put("NOTIFICATION", notification);
        values.put("USE_IN_SPEED_ASSIST", useInSpeedAssist ? 1 : 0);
        return values;
    }

    public Uri getURI() {
        return ContentUris.withAppendedId(CONTENT_URI_NORMAL_GEOFENCE, id);
    }

    /**
     * The polygon of Def: corners in GeoPoint's "lat/lon" form, comma-separated.
     */
    public GeoPolygon getGeoPolygon() {
        // The polygon is rebuilt when there is no cache yet or def was changed through setDef
        // since the last build. Objects.equals lets a null def compare too.
        if (geoPolygon == null || !Objects.equals(def, geoPolygonDef)) {
            List<GeoPoint> points = new ArrayList<>();
            if (def != null) {
                // For example, "1.0/2.0, 3.0/4.0" gives two corners, and blank pieces such as
                // those from ",," are skipped.
                for (String corner : def.split(",")) {
                    if (corner.trim().length() > 0)
                        points.add(new GeoPoint(corner.trim()));
                }
            }
            // A null or blank def gives a polygon with no corners.
            geoPolygon = new GeoPolygon(points.toArray(new GeoPoint[0]));
            geoPolygonDef = def;
        }
        return geoPolygon;
    }

    /**
     * The geofence as the manifest and every event carry it.
     */
    public JSONObject getGeofenceJson(boolean full) {
        // Holds six keys: id, version, name, category, group id and state name. put with a null
        // value leaves its key out of the object.
        JSONObject json = new JSONObject();
        try {
            json.put(GeofenceConstants.GEOFENCE_ID, id);
            json.put(GeofenceConstants.GEOFENCE_VER, version);
            json.put(GeofenceConstants.GEOFENCE_NAME, name);
            json.put(GeofenceConstants.GEOFENCE_CATEGORY, category);
            json.put(GeofenceConstants.GEOFENCE_GRP_ID, grpId);
            json.put(GeofenceConstants.GEOFENCE_STATE, state.name());
        } catch (JSONException e) {
            // The object built so far is still returned.
            Timber.e(e, "Error building geofence JSON");
        }
        return json;
    }

    /**
     * Counts wall-clock time from entryTime until now. For example, an entry 150 s ago gives 150,
     * and no entry time gives 0.
     */
    public long getTotalSecondsInside() {
        if (entryTime == null)
            return 0;
        return (new Date().getTime() - entryTime.getTime()) / 1000;
    }

    public long getTotalMinutesInside() {
        // Integer division truncates, so 119 s gives 1 minute.
        return getTotalSecondsInside() / 60;
    }

    public void setFlag(int bit) {
        // For example, flags 0b001 with setFlag(0b100) become 0b101, and clearFlag(0b001) then
        // leaves 0b100.
        flags |= bit;
    }

    public void clearFlag(int bit) {
        flags &= ~bit;
    }

    public boolean isFlagSet(int bit) {
        // With a mask of several bits this is true when any one of them is set.
        return (flags & bit) != 0;
    }

    public boolean isExternalGeofence() {
        return externalGeofence;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCircleLat() {
        return circleLat;
    }

    public void setCircleLat(String circleLat) {
        this.circleLat = circleLat;
    }

    public String getCircleLng() {
        return circleLng;
    }

    public void setCircleLng(String circleLng) {
        this.circleLng = circleLng;
    }

    public int getCircleRad() {
        return circleRad;
    }

    public void setCircleRad(int circleRad) {
        this.circleRad = circleRad;
    }

    public String getDef() {
        return def;
    }

    public void setDef(String def) {
        this.def = def;
    }

    public int getOtThrs() {
        return otThrs;
    }

    public void setOtThrs(int otThrs) {
        this.otThrs = otThrs;
    }

    public int getUtThrs() {
        return utThrs;
    }

    public void setUtThrs(int utThrs) {
        this.utThrs = utThrs;
    }

    public int getSeThrsSpd() {
        return seThrsSpd;
    }

    public void setSeThrsSpd(int seThrsSpd) {
        this.seThrsSpd = seThrsSpd;
    }

    public int getSeOffSetSpd() {
        return seOffSetSpd;
    }

    public void setSeOffSetSpd(int seOffSetSpd) {
        this.seOffSetSpd = seOffSetSpd;
    }

    public int getSeSpdDur() {
        return seSpdDur;
    }

    public void setSeSpdDur(int seSpdDur) {
        this.seSpdDur = seSpdDur;
    }

    public boolean getUseInSpeedAssist() {
        return useInSpeedAssist;
    }

    public void setUseInSpeedAssist(boolean useInSpeedAssist) {
        this.useInSpeedAssist = useInSpeedAssist;
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public GeofenceState getState() {
        return state;
    }

    public void setState(GeofenceState state) {
        this.state = state;
    }

    public Date getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(Date entryTime) {
        this.entryTime = entryTime;
    }

    public float getEntryOdo() {
        return entryOdo;
    }

    public void setEntryOdo(float entryOdo) {
        this.entryOdo = entryOdo;
    }

    public String getGrpId() {
        return grpId;
    }

    public void setGrpId(String grpId) {
        this.grpId = grpId;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so copies that differ in version or state are equal and match
        // each other in collections. hashCode returns the same id to stay consistent with this.
        if (this == o) return true;
        if (!(o instanceof GeofenceEntity)) return false;
        return id == ((GeofenceEntity) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * valueOf is case-sensitive, so "inside" is logged as unknown and becomes INIT, the same as
     * null.
     */
    private static GeofenceState toState(String value) {
        if (value != null) {
            try {
                return GeofenceState.valueOf(value);
            } catch (IllegalArgumentException e) {
                Timber.w("Unknown geofence state %s", value);
            }
        }
        return GeofenceState.INIT;
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true for both an absent key and JSON null, and both give null. Other values
        // come back as text, numbers included.
        return json.isNull(key) ? null : json.optString(key);
    }

    private static String getString(Cursor cursor, String column) {
        // getColumnIndex returns -1 for a column that is not in the projection, which gives the
        // default instead of an exception.
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static int getInt(Cursor cursor, String column, int absent) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? absent : cursor.getInt(index);
    }

    private static long getLong(Cursor cursor, String column, long absent) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? absent : cursor.getLong(index);
    }

    private static float getFloat(Cursor cursor, String column, float absent) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? absent : cursor.getFloat(index);
    }
}
