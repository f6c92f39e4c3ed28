package ro.valnedor.sotaspotter.common;

/**
 * The 6-character Maidenhead locator of a point, e.g. 45.5, 25.6 gives "KN25TM": field letters
 * (20° x 10°), square digits (2° x 1°), subsquare letters (5' x 2.5').
 */
public class MaidenheadGrid {
    private final String locator;

    public MaidenheadGrid(double latitude, double longitude) {
        // Minutes from the south-west corner; the north pole and the 180th meridian stay in the last
        // subsquare.
        int lon = (int) Math.min(Math.floor((longitude + 180) * 60), 360 * 60 - 1);
        int lat = (int) Math.min(Math.floor((latitude + 90) * 120), 180 * 120 - 1);
        lon = Math.max(lon, 0);
        lat = Math.max(lat, 0);
        // lon in minutes: field 1200', square 120', subsquare 5'; lat in half-minutes: 1200, 120, 5.
        locator = "" + (char) ('A' + lon / 1200) + (char) ('A' + lat / 1200)
                + (lon % 1200) / 120 + (lat % 1200) / 120
                + (char) ('A' + (lon % 120) / 5) + (char) ('A' + (lat % 120) / 5);
    }

    @Override
    public String toString() {
        return locator;
    }
}
