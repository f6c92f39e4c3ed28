/*
 * Converts bearings in degrees to compass points and computes a bearing relative to the current
 * heading.
 */
package ro.valnedor.sotaspotter.common;

public class Distance {

    public static String bearingString(double bearing) {
        // Any input from -360 upward lands in [0, 360); for example -45 becomes 315, giving "NW".
        // Each point covers a 45° sector centred on it, so north spans both ends of the range.
        bearing = (bearing + 360.0) % 360.0;

        String bearingString = "";

        if (bearing >= 0 && bearing < 22.5) {
            bearingString = "N";
        } else if (bearing >= 22.5 && bearing < 67.5) {
            bearingString = "NE";
        } else if (bearing >= 67.5 && bearing < 112.5) {
            bearingString = "E";
        } else if (bearing >= 112.5 && bearing < 157.5) {
            bearingString = "SE";
        } else if (bearing >= 157.5 && bearing < 202.5) {
            bearingString = "S";
        } else if (bearing >= 202.5 && bearing < 247.5) {
            bearingString = "SW";
        } else if (bearing >= 247.5 && bearing < 292.5) {
            bearingString = "W";
        } else if (bearing >= 292.5 && bearing < 337.5) {
            bearingString = "NW";
        } else if (bearing >= 337.5 && bearing < 360.0) {
            bearingString = "N";
        }

        return bearingString;
    }

    public static double bearingToSummit(double currentLocationBearing, double summitBearing) {
        double diff = summitBearing - currentLocationBearing;

        // Adding 360 before the remainder keeps the result non-negative when both inputs lie in
        // [0, 360): heading 350 and summit 10 give diff -340, then 20.
        return (diff + 360.0) % 360.0;
    }
}
