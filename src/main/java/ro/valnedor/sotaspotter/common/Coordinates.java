/*
 * Formats a latitude/longitude pair as hemisphere-labelled text, such as 45.5, -122.25 giving
 * "45.5° N, 122.25° W".
 */
package ro.valnedor.sotaspotter.common;

public class Coordinates {
    private final String latitude;
    private final String longitude;

    public Coordinates(double latitude, double longitude) {
        // Zero counts as north, and below as east; negatives are made positive and labelled S or
        // W.
        if (latitude >= 0) {
            this.latitude = String.valueOf(latitude) + "° N";
        }
        else {
            this.latitude = String.valueOf(latitude * -1.0) + "° S";
        }

        if (longitude >= 0) {
            this.longitude = String.valueOf(longitude) + "° E";
        }
        else {
            this.longitude = String.valueOf(longitude * -1.0) + "° W";
        }
    }

    @Override
    public String toString() {
        return this.latitude + ", " + this.longitude;
    }
}
