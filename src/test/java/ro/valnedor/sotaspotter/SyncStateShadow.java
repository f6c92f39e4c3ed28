package ro.valnedor.sotaspotter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device's sync manager part that Robolectric leaves out: ContentResolver.isSyncPending and the
 * sync status listeners. Under Robolectric a requested sync never waits in a queue, since the test or
 * the launcher runs it at once, and the listeners are only kept until they are removed.
 */
@Implements(ContentResolver.class)
public class SyncStateShadow extends ShadowContentResolver {
    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
    }
}
