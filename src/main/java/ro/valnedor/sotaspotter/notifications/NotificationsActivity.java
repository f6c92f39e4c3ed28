package ro.valnedor.sotaspotter.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import ro.valnedor.sotaspotter.HelpActivity;
import ro.valnedor.sotaspotter.R;
import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.filters.FilterPropertiesActivity;
import ro.valnedor.sotaspotter.firebase.FirebaseEvents;

/**
 * This class implements the activity that displays the notifications set by the user and also provides controls
 * to add new filters, to delete existing ones, to re-order them or to edit the existing ones' properties
 */
public class NotificationsActivity extends AppCompatActivity
{
    private static final String TAG = "NotificationsActivity";
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Called when the activity is starting
     */
    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        // The theme must be applied before super.onCreate and setContentView to affect the
        // inflated views.
        setTheme( Utils.getCurrentThemeId( getApplicationContext() ) );
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_notifications_list_view );

        // Get the firebase Analytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance( this );

    }

    /**
     * Called when the activity is leaving focus
     */
    @Override
    protected void onPause()
    {
        super.onPause( );
        // Saves the drag-and-drop order whenever the screen loses focus, including drags that
        // ended without an ACTION_UP.
        NotificationUtils.dbReorder( getApplicationContext() );
    }


    /**
     * Called when the activity comes to the foreground
     */
    @Override
    protected void onResume()
    {
        super.onResume( );
        Utils.LogD( getApplicationContext(), TAG, "Displaying notifications" );

        // Send firebase event
        if( mFirebaseAnalytics != null )
        {
            mFirebaseAnalytics.logEvent( FirebaseEvents.NOTIFICATIONS_LIST, null );
        }

        // Set up the display
        final NotificationsArrayAdapter notificationsArrayAdapter = new NotificationsArrayAdapter( this, R.layout.notification_view, R.id.textViewNotificationString, NotificationUtils.mNotificationNames, NotificationUtils.mNotifications );
        final NotificationsDynamicListView notificationsListView = findViewById( R.id.notificationslistview );
        // The view receives the shared lists themselves, so later changes to them are seen by the
        // view.
        synchronized( NotificationUtils.mNotificationNames )
        {
            notificationsListView.setItemNamesList( NotificationUtils.mNotificationNames );
        }
        synchronized( NotificationUtils.mNotifications )
        {
            notificationsListView.setItemsList( NotificationUtils.mNotifications );
        }
        notificationsListView.setAdapter( notificationsArrayAdapter );
        notificationsListView.setChoiceMode( AbsListView.CHOICE_MODE_SINGLE );

        // Set the empty view
        notificationsListView.setEmptyView( findViewById( R.id.no_notifications ) );

        // The row position is also the list index and priority that the properties screen
        // receives.
        notificationsListView.setOnItemClickListener( ( parent, view, position, id ) -> {
            Intent intent = new Intent( NotificationsActivity.this, FilterPropertiesActivity.class );
            intent.putExtra( "itemType", FilterPropertiesActivity.ItemType.IT_NOTIFICATION );
            intent.putExtra( "position", position );
            startActivity( intent );
        } );
    }

    /**
     * Creates the option menu
     * @param menu The menu to be created
     * @return true if the menu was inflated
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate(R.menu.notifications_list, menu);
        return true;
    }

    /**
     * Called when an item from the option menu is selected
     * @param item Reference to the selected item
     * @return true if the event needs no further processing
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        final int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if( id == R.id.menu_action_add_notification )
        {
            // No position is sent here, unlike the row click that edits an existing entry.
            Intent intent = new Intent( NotificationsActivity.this, FilterPropertiesActivity.class );
            intent.putExtra( "itemType", FilterPropertiesActivity.ItemType.IT_NOTIFICATION );
            startActivity( intent );
            return true;
        }
        else
        {
            if( id == R.id.menu_action_notifications_help )
            {
                Intent intent = new Intent( NotificationsActivity.this, HelpActivity.class );
                intent.putExtra( "url", "file:///android_asset/help/Notifications.html" );
                startActivity( intent );
                return true;
            }
        }

        // Unhandled items go to the default handling.
        return super.onOptionsItemSelected( item );
    }

}
