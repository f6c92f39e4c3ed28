// Stand-in for Firebase Crashlytics: the real library reports to Google's servers, which are not
// here. Only the members the app calls; log lines go to logcat, and there is nothing to collect.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i("Crashlytics", message);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
