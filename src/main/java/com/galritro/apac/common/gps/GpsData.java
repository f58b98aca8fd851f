/*
 * A position fix whose location, satellite count and HDOP are fixed at construction, while
 * validity, odometer and the two source labels can change. Validity is derived once in the
 * constructor and later only replaced through setIsValid. writeToParcel and the Parcel constructor
 * must handle the fields in the same order. equals and hashCode compare the location through a
 * chosen set of its fields. createLocationJSON and toString format a fix with Locale.US so that
 * numbers always use a dot.
 */
package com.galritro.apac.common.gps;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One position fix with its quality (satellites, HDOP), validity and the odometer (metres) at that
 * fix. Valid when it has a location, 4 or more satellites and HDOP 4 or less, until setIsValid
 * says otherwise.
 */
public class GpsData implements Parcelable {

    /**
     * The name of the intent extra under which a fix is passed.
     */
    public static final String EXTRA_GALRITRO_GPS_DATA = "com.galritro.gps.extra.GPS_DATA";

    /**
     * "0.0" with a dot whatever the locale: callers parse its output back with Double.valueOf.
     */
    public static final DecimalFormat oneDecimalDigitFormat =
            new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

    private final Location location;
    private final int numSatellites;
    private final float hdop;
    private boolean valid;
    private long odometer;

    /**
     * These two public labels can be set by anyone. They are carried in the parcel and count in
     * equals and hashCode, but toString shows only externalSource.
     */
    public String source;
    public String externalSource;

    public GpsData(Location location, int numSatellites, float hdop) {
        this.location = location;
        this.numSatellites = numSatellites;
        this.hdop = hdop;
        // Both bounds are inclusive. With a location, 4 satellites and HDOP 4.0 the fix is valid.
        // AppGps's placeholder GpsData(null, 0, 99f) is invalid.
        this.valid = location != null && numSatellites >= 4 && hdop <= 4;
    }

    protected GpsData(Parcel in) {
        // The leading int marks whether a Location follows, where 1 means present. Every read must
        // match writeToParcel's order, or the later fields come back shifted.
        location = in.readInt() != 0 ? Location.CREATOR.createFromParcel(in) : null;
        numSatellites = in.readInt();
        hdop = in.readFloat();
        valid = in.readInt() != 0;
        odometer = in.readLong();
        source = in.readString();
        externalSource = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A presence marker is written because a null Location can't write its own parcel form.
        if (location != null) {
            dest.writeInt(1);
            location.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(numSatellites);
        dest.writeFloat(hdop);
        dest.writeInt(valid ? 1 : 0);
        dest.writeLong(odometer);
        dest.writeString(source);
        dest.writeString(externalSource);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0 is returned.
        return 0;
    }

    /**
     * Parcelable requires this public static field named CREATOR to rebuild instances.
     */
    public static final Creator<GpsData> CREATOR = new Creator<GpsData>() {
        @Override
        public GpsData createFromParcel(Parcel in) {
            return new GpsData(in);
        }

        @Override
        public GpsData[] newArray(int size) {
            return new GpsData[size];
        }
    };

    public Location getLocation() {
        return location;
    }

    public int getNumSatellites() {
        return numSatellites;
    }

    public float getHdop() {
        return hdop;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Overrides the validity derived in the constructor, and nothing recomputes it afterwards.
     */
    public void setIsValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * The location's speed in m/s; 0 without a location.
     */
    public float getSpeed() {
        return location != null ? location.getSpeed() : 0f;
    }

    /**
     * Metres.
     */
    public long getOdometer() {
        return odometer;
    }

    /**
     * Takes any long, including a negative one, without checking.
     */
    public void setOdometer(long odometer) {
        this.odometer = odometer;
    }

    /**
     * Lat, Lng, Dir (degrees), Spd (km/h), Alt (metres), NSat, HDOP and DateTime (the fix's time,
     * ISO-8601). Without a fix (null or no location) every number is -1 and there is no DateTime.
     */
    public static JSONObject createLocationJSON(GpsData gps) throws JSONException {
        JSONObject json = new JSONObject();
        // A null gps and a gps without a location both take the -1 branch, which has no DateTime
        // key.
        Location loc = gps != null ? gps.getLocation() : null;
        if (loc == null) {
            json.put("Lat", -1);
            json.put("Lng", -1);
            json.put("Dir", -1);
            json.put("Spd", -1);
            json.put("Alt", -1);
            json.put("NSat", -1);
            json.put("HDOP", -1);
            return json;
        }
        json.put("Lat", loc.getLatitude());
        json.put("Lng", loc.getLongitude());
        // The bearing is truncated rather than rounded, so 359.7 becomes 359.
        json.put("Dir", (int) loc.getBearing());
        // Speed is m/s × 3.6, rounded to one decimal through the text form. For example, 5.55 m/s
        // gives about 19.98 km/h, then "20.0", then 20.0.
        json.put("Spd", Double.valueOf(oneDecimalDigitFormat.format(gps.getSpeed() * 3.6f)));
        json.put("Alt", Double.valueOf(oneDecimalDigitFormat.format(loc.getAltitude())));
        json.put("NSat", gps.getNumSatellites());
        json.put("HDOP", Double.valueOf(oneDecimalDigitFormat.format(gps.getHdop())));
        // A new formatter is made on each call. It uses the device's default time zone on the
        // fix's epoch milliseconds.
        json.put("DateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(loc.getTime())));
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GpsData other = (GpsData) o;
        // The source labels count here, so the same fix from two different sources is not equal.
        return numSatellites == other.numSatellites
                && Float.compare(hdop, other.hdop) == 0
                && valid == other.valid
                && odometer == other.odometer
                && Objects.equals(source, other.source)
                && Objects.equals(externalSource, other.externalSource)
                && sameLocation(location, other.location);
    }

    private static boolean sameLocation(Location a, Location b) {
        // Two null locations are equal, and a null location never equals a non-null one.
        if (a == null || b == null) return a == b;
        // Only provider, time, position, altitude, speed and bearing are compared; accuracy and
        // the other fields are ignored.
        return Objects.equals(a.getProvider(), b.getProvider())
                && a.getTime() == b.getTime()
                && Double.compare(a.getLatitude(), b.getLatitude()) == 0
                && Double.compare(a.getLongitude(), b.getLongitude()) == 0
                && Double.compare(a.getAltitude(), b.getAltitude()) == 0
                && Float.compare(a.getSpeed(), b.getSpeed()) == 0
                && Float.compare(a.getBearing(), b.getBearing()) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal fixes get equal hashes.
        int h = Objects.hash(numSatellites, hdop, valid, odometer, source, externalSource);
        if (location != null) {
            // Mixes in the same location fields that sameLocation compares.
            h = 31 * h + Objects.hash(location.getProvider(), location.getTime(), location.getLatitude(),
                    location.getLongitude(), location.getAltitude(), location.getSpeed(), location.getBearing());
        }
        return h;
    }

    @Override
    public String toString() {
        // Locale.US keeps the HDOP separator a dot, so HDOP 1.25 prints as "1.2" or "1.3" but
        // never with a comma.
        String quality = String.format(Locale.US, "Satellites: %d  HDOP: %.1f  %s",
                numSatellites, hdop, valid ? "Valid" : "Invalid");
        if (location == null) {
            return "No location\n" + quality;
        }
        // Speed is shown in km/h, the heading is truncated and the odometer is shown in km; for
        // example, 12 360 m prints as "Odometer: 12.4 km".
        return String.format(Locale.US, "Lat: %.5f  Lng: %.5f\nSpeed: %.1f km/h  Heading: %d\n",
                location.getLatitude(), location.getLongitude(), getSpeed() * 3.6f, (int) location.getBearing())
                + quality
                + String.format(Locale.US, "\nOdometer: %.1f km", odometer / 1000.0)
                + (externalSource != null ? "  (" + externalSource + ")" : "");
    }
}
