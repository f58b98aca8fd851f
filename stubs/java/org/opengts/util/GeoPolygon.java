/*
 * Stand-in for org.opengts.util.GeoPolygon of the OpenGTS library, which no package registry
 * serves: only the members this app calls.
 */
package org.opengts.util;

public class GeoPolygon {

    private final GeoPoint[] points;

    public GeoPolygon(GeoPoint... points) {
        this.points = points != null ? points.clone() : new GeoPoint[0];
    }

    /**
     * Ray casting on latitude/longitude as plane coordinates (fine for polygons far smaller than a
     * hemisphere and not crossing the 180th meridian).
     */
    public boolean isPointInside(GeoPoint point) {
        if (point == null || points.length < 3) {
            return false;
        }
        double x = point.getLongitude();
        double y = point.getLatitude();
        boolean inside = false;
        for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
            double xi = points[i].getLongitude(), yi = points[i].getLatitude();
            double xj = points[j].getLongitude(), yj = points[j].getLatitude();
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }
}
