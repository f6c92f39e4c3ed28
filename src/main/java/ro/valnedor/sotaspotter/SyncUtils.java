/*
 * Registers the app's sync account, drives the platform sync framework for spot data, and turns
 * push notifications for spots on or off through a messaging topic. CreateSyncAccount is the entry
 * point: it adds the account, turns on periodic sync when the account is new, and requests an
 * immediate refresh until a setup flag is stored in default shared preferences. The other helpers
 * rebuild the same account from ACCOUNT_TYPE and pair it with CONTENT_AUTHORITY, so the authority
 * must match the one the sync adapter is registered for.
 */
package ro.valnedor.sotaspotter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.accounts.GenericAccountService;
import ro.valnedor.sotaspotter.firebase.FirebaseMessagingService_;

class SyncUtils {
    private static final String TAG = "SyncUtils";
    private static final long SYNC_FREQUENCY = 60 * 60 * 2;  // 2 hours (in seconds)
    private static final String PREF_SETUP_COMPLETE = "setup_complete";
    private static final String CONTENT_AUTHORITY = "ro.valnedor.sotaspotter";
    static final String ACCOUNT_TYPE = "ro.valnedor.sotaspotter.account";

    /**
     * Enabling marks the account syncable, lets it sync on its own and schedules a repeating sync;
     * disabling reverses all three. The empty Bundle matters on removal, because a periodic sync
     * is identified by account, authority and extras, so it must match the empty extras used when
     * adding.
     */
    private static void EnablePeriodicSync(Context context, Account account, boolean enable, long syncInterval) {
        if (enable) {
            Utils.LogD(context, TAG, "Enabling sync at " + syncInterval + " seconds");
            ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY, true);
            ContentResolver.addPeriodicSync(account, CONTENT_AUTHORITY, new Bundle(), syncInterval);
        }
        else {
            Utils.LogD(context, TAG, "Disabling sync");
            ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY, 0);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY, false);
            ContentResolver.removePeriodicSync(account, CONTENT_AUTHORITY, new Bundle());
        }
    }

    static void EnableSpotsPush(Context context, boolean enable) {
        // Any exception thrown while reaching the messaging service is logged and swallowed, so
        // callers never see a failure from this method.
        try {
            if (enable) {
                Utils.LogD(context, TAG, "Subscribing to Firebase topic " + FirebaseMessagingService_.SPOTS_TOPIC_NAME);
                FirebaseMessaging.getInstance().subscribeToTopic(FirebaseMessagingService_.SPOTS_TOPIC_NAME);
            } else {
                Utils.LogD(context, TAG, "Unsubscribing from Firebase topic " + FirebaseMessagingService_.SPOTS_TOPIC_NAME);
                FirebaseMessaging.getInstance().unsubscribeFromTopic(FirebaseMessagingService_.SPOTS_TOPIC_NAME);
            }
        } catch (Exception e) {
            Utils.LogE(context, TAG, "Exception: " + e.getMessage());
        }
    }

    static void CreateSyncAccount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean newAccount = false;
        boolean setupComplete = prefs.getBoolean(PREF_SETUP_COMPLETE, false);

        Account account = GenericAccountService.GetAccount(ACCOUNT_TYPE);
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // addAccountExplicitly returns true only when the account did not exist yet, so periodic
        // sync is set up once per account at 7200 seconds; a null AccountManager skips this and
        // leaves newAccount false.
        if (accountManager != null && accountManager.addAccountExplicitly(account, null, null)) {
            EnablePeriodicSync(context, account, true, SYNC_FREQUENCY);
            newAccount = true;
        }

        // The refresh also runs when the account already exists but the setup flag is absent; once
        // the flag is stored, later calls do nothing beyond the account check.
        if (newAccount || !setupComplete) {
            TriggerSpotsRefresh(context);
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(PREF_SETUP_COMPLETE, true)
                    .apply();
        }
    }

    static void TriggerSpotsRefresh(Context context) {
        Utils.LogD(context, TAG, "Triggering spots sync...");
        Bundle bundle = new Bundle();
        // The manual and expedited extras ask the framework to run this sync right away, ahead of
        // the schedule and regardless of the auto-sync setting; "sync_spots" travels to the sync
        // adapter in the same extras.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean("sync_spots", true);
        ContentResolver.requestSync(GenericAccountService.GetAccount(SyncUtils.ACCOUNT_TYPE), CONTENT_AUTHORITY, bundle);
    }

    static void CancelSpotsSync(Context context) {
        Utils.LogD(context, TAG, "Canceling spots sync...");
        // Cancels syncs for this account and authority only.
        ContentResolver.cancelSync(GenericAccountService.GetAccount(SyncUtils.ACCOUNT_TYPE), CONTENT_AUTHORITY);
    }

    static boolean IsSyncingSpots(Context context) {
        Utils.LogD(context, TAG, "Checking if spots sync is active...");
        // True while a sync for this account and authority is running, not when one is merely
        // pending.
        return ContentResolver.isSyncActive(GenericAccountService.GetAccount(SyncUtils.ACCOUNT_TYPE), CONTENT_AUTHORITY);
    }
}
