// Stand-in for Google Play services' result codes: the services are the device's, not here.
// Only the code the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
