/*
 * Stand-in for org.opengts.util.GeoPoint of the OpenGTS library, which no package registry serves:
 * only the members this app calls.
 */
package org.opengts.util;

public class GeoPoint {

    private static final double EARTH_RADIUS_METERS = 6371000.0;

    private double latitude;
    private double longitude;

    public GeoPoint() {
    }

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * @param latLon "lat/lon" in degrees, as toString writes it
     */
    public GeoPoint(String latLon) {
        String[] parts = latLon.split("/");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Not a lat/lon point: " + latLon);
        }
        this.latitude = Double.parseDouble(parts[0].trim());
        this.longitude = Double.parseDouble(parts[1].trim());
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Great-circle distance in metres (haversine).
     */
    public double metersToPoint(GeoPoint other) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Override
    public String toString() {
        return latitude + "/" + longitude;
    }
}
