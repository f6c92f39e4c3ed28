package ro.valnedor.sotaspotter.notifications;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ro.valnedor.sotaspotter.R;
import ro.valnedor.sotaspotter.common.Utils;

/**
 * An {@link ArrayAdapter} that handles converting arrays of Notification objects into a ListView
 * containing one notification per row.
 */
class NotificationsArrayAdapter extends ArrayAdapter< String >
{
    private static final String TAG = "NotificationsArrayAdapter";

    private final List< Object > mNotifications;
    /**
     * Maps each display string to its list index. Notifications with identical text share one key.
     */
    private final HashMap< String, Integer > mIdMap = new HashMap<>();

    /**
     * An {@link ArrayAdapter} that handles converting arrays of Notification objects into a ListView
     * containing one notification per row.
     * @param context Reference to the application context
     * @param resource The resource containing the View(s) for this
     * @param textViewResourceId ID of the textview containing the notification string
     * @param notificationNames List of notification config strings
     * @param notifications List of notifications
     */
    NotificationsArrayAdapter( final Context context, int resource, int textViewResourceId, final List< String > notificationNames, final List< Object > notifications )
    {
        // The adapter displays the shared names list directly, without a copy.
        super( context, resource, textViewResourceId, notificationNames );

        // Clearing also resets notificationsLoaded, so the lists are always reloaded from the
        // database here.
        NotificationUtils.clearNotifications();
        if( !NotificationUtils.notificationsLoaded ) // There is nothing to load them otherwise
        {
            NotificationUtils.loadNotifications( getContext() );
        }

        // Create the id-map for easy access
        synchronized( NotificationUtils.mNotificationNames )
        {
            Utils.LogD( context, TAG, "Notification names: " + notificationNames );
            // The id of each row is its index at construction time.
            for(int i = 0; i < notificationNames.size(); i++ )
            {
                mIdMap.put(notificationNames.get(i), i);
            }
        }

        synchronized( NotificationUtils.mNotifications )
        {
            Utils.LogD( context, TAG, "Notifications: " + notifications.toString() );
            mNotifications = notifications;
        }
    }

    /**
     * This method returns the view of the current row.
     * @param position The position of the item in the list
     * @param convertView The old view (to re-use, if possible)
     * @param parent Parent view
     * @return View displayed on the current row
     */
    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        final View view = super.getView( position, convertView, parent );

        // Set the text size
        final TextView textView = view.findViewById( R.id.textViewNotificationString );
        TextViewCompat.setTextAppearance( textView, Utils.getCurrentThemeTextSizeStyleId( textView.getContext(), 1 ) );

        // Get the delete button reference
        final ImageButton deleteNotificationImageButton = view.findViewById( R.id.imageButtonDeleteNotification );
        // The position is captured when the row is bound; deletion uses it as the list index.
        deleteNotificationImageButton.setOnClickListener( v -> {

            // Ask the user to confirm the notification deletion
            new AlertDialog.Builder( v.getContext() )
                    .setTitle( R.string.confirm_notification_deletion_title )
                    .setMessage( v.getContext().getString( R.string.confirm_notification_deletion_text ) + "\n\n" + mNotifications.get( position ).toString() )
                    .setIcon( R.drawable.ic_baseline_warning_24px )
                    .setPositiveButton( R.string.yes, ( dialog, which ) -> {
                        final Notification n = ( Notification )mNotifications.get( position );
                        // dbDelete removes the entry from the shared lists this adapter displays,
                        // so only a redraw is needed.
                        NotificationUtils.dbDelete( getContext(), n );
                        notifyDataSetChanged(); // force a redraw
                    } )
                    .setNegativeButton( R.string.no, null ).show();
        } );

        return view;
    }

    /**
     * Remove IDs that have been deleted
     */
    void cleanIdMap()
    {
        // Drops entries whose name is no longer in the list; the remaining indexes are not
        // renumbered.
        Iterator<Map.Entry< String, Integer >> iterator = mIdMap.entrySet().iterator();

        while( iterator.hasNext() )
        {
            final Map.Entry<String, Integer> entry = iterator.next();
            if( !NotificationUtils.mNotificationNames.contains( entry.getKey() ) )
                iterator.remove();
        }
    }

    // We need to override this for identifying items
    @Override
    public long getItemId( int position )
    {
        // Positions outside the map give -1, which the list view treats as no neighbour above the
        // first row or below the last.
        if( position < 0 || position >= mIdMap.size() )
        {
            return -1;
        }

        final String item = getItem(position);
        return mIdMap.get(item);
    }

    // Enable stable IDs if they are available
    @Override
    public boolean hasStableIds()
    {
        // IDs come from the display string rather than the row position, so they survive a
        // reorder.
        return true;
    }
}
