package ro.valnedor.sotaspotter.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.db.ConfigDatabaseHelper;
import ro.valnedor.sotaspotter.filters.Filter;

/**
 * Utility class that handles the notification filters and stores the configured notifications in the app local database.
 * This class also handles the loading and storing of the notifications from/to the database.
 */
public final class NotificationUtils
{
    private static final String TAG = "NotificationUtils";

    // The database columns used in operations with notifications
    private static final String[] PROJECTION = { "_id", "priority", "type", "action", "bandvalue", "modevalue", "callvalue", "associationvalue", "regionvalue", "summitvalue", "notificationtype" };

    // Cursor column IDs -- they must match those of the above projection
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_FILTER_PRIORITY = 1;
    private static final int COLUMN_FILTER_TYPE = 2;
    private static final int COLUMN_FILTER_ACTION = 3;
    private static final int COLUMN_BAND_FILTER_VALUE = 4;
    private static final int COLUMN_MODE_FILTER_VALUE = 5;
    private static final int COLUMN_CALL_FILTER_VALUE = 6;
    private static final int COLUMN_ASSOCIATION_FILTER_VALUE = 7;
    private static final int COLUMN_REGION_FILTER_VALUE = 8;
    private static final int COLUMN_SUMMIT_FILTER_VALUE = 9;
    private static final int COLUMN_NOTIFICATION_TYPE_VALUE = 10;

    /**
     * Created lazily only by loadNotifications and dbReorder. dbAdd, dbUpdate and dbDelete use it
     * without that check, so one of those two must have run first.
     */
    private static ConfigDatabaseHelper cfgDbHelper = null;
    private static final ArrayList< String > mNotificationNamesUnsynchronized = new ArrayList<>();
    private static final ArrayList< Object > mNotificationsUnsynchronized = new ArrayList<>();
    /**
     * Parallel lists: index i in both holds the same notification, and after loading or reordering
     * that index equals its priority. Add, remove and clear them together. Lock the list itself
     * while iterating.
     */
    static final List<String> mNotificationNames = Collections.synchronizedList( mNotificationNamesUnsynchronized );
    public static final List< Object > mNotifications = Collections.synchronizedList( mNotificationsUnsynchronized );
    /**
     * Set only at the end of a load that got an open cursor; clearNotifications resets it.
     */
    public static boolean notificationsLoaded = false;

    private NotificationUtils()
    {
        // Should never be instantiated
    }

    /**
     * Loads the notifications from the database
     * @param context The application context
     */
    public static void loadNotifications( final Context context )
    {
        // Setup the database access
        if( cfgDbHelper == null )
        {
            cfgDbHelper = ConfigDatabaseHelper.getHelper( context );
        }

        Utils.LogI( context, TAG, "Loading notifications" );

        // Ordered by priority, so the list index of each loaded notification follows its priority.
        final Cursor c = cfgDbHelper.query( context, "notifications", PROJECTION, null, null, "priority" );

        if( c == null )
        {
            Utils.LogE( context, TAG, "The cursor is null." );
            return;  // Just return, there is nothing we can do. This is an exceptional condition
        }

        if( c.isClosed() )
        {
            Utils.LogE( context, TAG, "The cursor is closed." );
            return;  // Just return, there is nothing we can do. This is an exceptional condition
        }

        try
        {
            // Rows are appended to the shared lists without clearing them first; callers clear
            // beforehand or the lists end up holding duplicates.
            Utils.LogI( context, TAG, "Loaded " + c.getCount() + " notifications." );

            // Check if the cursor contains any data
            if( c.getCount() > 0 )
            {
                // If decoding a record fails, the values of the previous record are kept
                EnumSet< Filter.FilterType > filterType = EnumSet.noneOf( Filter.FilterType.class );
                EnumSet< Filter.FilterAction > filterAction = EnumSet.noneOf( Filter.FilterAction.class );
                EnumSet< Filter.Band > bandFilterValue = EnumSet.noneOf( Filter.Band.class );
                EnumSet< Filter.Mode > modeFilterValue = EnumSet.noneOf( Filter.Mode.class );
                EnumSet< Notification.NotificationType > notificationType = EnumSet.noneOf( Notification.NotificationType.class );

                // Yes, iterate through the results
                while( c.moveToNext() )
                {
                    int id = 0;
                    int priority = 0;

                    // Read each field from the notification record stored in the database
                    id = c.getInt( COLUMN_ID );
                    priority = c.getInt( COLUMN_FILTER_PRIORITY );

                    try
                    {
                        // Each integer column is a bitmask decoded into an EnumSet. If one decode
                        // throws, the sets decoded before it in this record are already replaced.
                        // The rest keep the previous record's values, or stay empty for the first
                        // record.
                        filterType = Utils.decode( context, c.getInt( COLUMN_FILTER_TYPE ), Filter.FilterType.class );
                        filterAction = Utils.decode( context, c.getInt( COLUMN_FILTER_ACTION ), Filter.FilterAction.class );
                        bandFilterValue = Utils.decode( context, c.getInt( COLUMN_BAND_FILTER_VALUE ), Filter.Band.class );
                        modeFilterValue = Utils.decode( context, c.getInt( COLUMN_MODE_FILTER_VALUE ), Filter.Mode.class );
                        notificationType = Utils.decode( context, c.getInt( COLUMN_NOTIFICATION_TYPE_VALUE ), Notification.NotificationType.class );
                    } catch( ArrayIndexOutOfBoundsException e )
                    {
                        Utils.LogE( context, TAG, "Array index out of bounds exception: " + e.getMessage() );
                    }

                    String callValue = c.getString( COLUMN_CALL_FILTER_VALUE );
                    String associationValue = c.getString( COLUMN_ASSOCIATION_FILTER_VALUE );
                    String regionValue = c.getString( COLUMN_REGION_FILTER_VALUE );
                    String summitValue = c.getString( COLUMN_SUMMIT_FILTER_VALUE );

                    // Store the notification in a notification object
                    Notification notification = new Notification();
                    notification.setId( id );
                    notification.setPriority( priority );
                    notification.setFilterType( filterType );
                    notification.setFilterAction( filterAction );
                    notification.setBandFilterValue( bandFilterValue );
                    notification.setModeFilterValue( modeFilterValue );
                    notification.setCallFilterValue( callValue );

                    // The stored text is List.toString output written by dbAdd/dbUpdate. Example:
                    // "[EA, F]" loses its brackets to give "EA, F", which splits into "EA" and
                    // "F". "[]" gives a list holding one empty string.
                    List<String> associationFilterValue = new ArrayList<>();
                    if( associationValue != null )
                    {
                        // Values shorter than two characters are ignored and the association
                        // filter stays unset.
                        if( associationValue.length() >= 2 )
                        {
                            // associationValue could be a string of the form [aaa, bbb] or aaa. If it is multiple associations,
                            // strip the brackets and split on ", " (comma and space).
                            if( associationValue.contains( "[" ) )
                            {
                                String[] associationValues = associationValue.substring( 1, associationValue.length() -1 ).split( ", " );
                                if( associationValues.length >= 1 )
                                {
                                    Collections.addAll( associationFilterValue, associationValues );
                                }
                                else
                                {
                                    Utils.LogE( context, TAG, "Failed to parse associations filter string: " + associationValue );
                                }
                            }
                            else
                            {
                                // Only one association (no need for parsing)
                                associationFilterValue.add( associationValue );
                            }

                            notification.setAssociationFilterValue( associationFilterValue );
                        }
                    }

                    List<String> regionFilterValue = new ArrayList<>();
                    if( regionValue != null )
                    {
                        // Same parsing and two-character minimum as for associations.
                        if( regionValue.length() >= 2 )
                        {
                            // regionValue could be a string of the form [aaa, bbb] or aaa. If it is multiple regions,
                            // strip the brackets and split on ", " (comma and space).
                            if( regionValue.contains( "[" ) )
                            {
                                String[] regionValues = regionValue.substring( 1, regionValue.length() -1 ).split( ", " );
                                if( regionValues.length >= 1 )
                                {
                                    Collections.addAll( regionFilterValue, regionValues );
                                }
                                else
                                {
                                    Utils.LogE( context, TAG, "Failed to parse regions filter string: " + regionValue );
                                }
                            }
                            else
                            {
                                // Only one region (no need for parsing)
                                regionFilterValue.add( regionValue );
                            }

                            notification.setRegionFilterValue( regionFilterValue );
                        }
                    }

                    List<String> summitFilterValue = new ArrayList<>();
                    if( summitValue != null )
                    {
                        // Same parsing and two-character minimum as for associations.
                        if( summitValue.length() >= 2 )
                        {
                            // summitValue could be a string of the form [aaa, bbb] or aaa. If it is multiple summits,
                            // strip the brackets and split on ", " (comma and space).
                            if( summitValue.contains( "[" ) )
                            {
                                String[] summitValues = summitValue.substring( 1, summitValue.length() -1 ).split( ", " );
                                if( summitValues.length >= 1 )
                                {
                                    Collections.addAll( summitFilterValue, summitValues );
                                }
                                else
                                {
                                    Utils.LogE( context, TAG, "Failed to parse summits filter string: " + summitValue );
                                }
                            }
                            else
                            {
                                // Only one summit (no need for parsing)
                                summitFilterValue.add( summitValue );
                            }

                            notification.setSummitFilterValue( summitFilterValue );
                        }
                    }

                    notification.setNotificationType( notificationType );

                    Utils.LogI( context, TAG, "Found notification: " + notification.toString() );
                    // The name is the cached toString, added in the same step as the object so
                    // both lists keep the same index.
                    mNotificationNames.add( notification.toString() );
                    mNotifications.add( notification );
                }
            }
        } catch( IllegalStateException e )
        {
            Utils.LogE( context, TAG, "Illegal state exception: " + e.getMessage() );
        } catch( SQLiteDatabaseCorruptException e )
        {
            Utils.LogE( context, TAG, "SQLite database corrupt exception: " + e.getMessage() );
        } finally
        {
            // The cursor is closed even when a read throws; the caught exceptions end the loop but
            // still mark the notifications as loaded.
            c.close();
        }

        // Close the database
        cfgDbHelper.close();

        notificationsLoaded = true;
    }

    /**
     * This method clears notifications from the local configuration
     */
    static void clearNotifications()
    {
        // Both lists are cleared together to stay parallel; resetting the flag makes the adapter
        // load them again.
        mNotificationNames.clear();
        mNotifications.clear();
        notificationsLoaded = false;
    }

    /**
     * Updates the notification order in the database
     * @param context The application context
     */
    static void dbReorder( final Context context )
    {
        // Setup the database access
        if( cfgDbHelper == null )
        {
            cfgDbHelper = ConfigDatabaseHelper.getHelper( context );
        }

        Utils.LogI( context, TAG, "Updating notifications" );

        // Iterate through the list of notifications
        synchronized( mNotifications )
        {
            // The lock is held for the whole loop so the list cannot change size between the size
            // check and get(i).
            for( int i = 0; i < mNotifications.size(); i++ )
            {
                final Notification n = ( Notification )mNotifications.get( i );
                // Priority is made equal to the list index; only rows that differ are written.
                if( n.getPriority() != i )
                {
                    // Priority needs to be updated in the local list and in the database
                    ContentValues values = new ContentValues();
                    values.put( "priority", i );
                    Utils.LogD( context, TAG, "Setting priority for _id " + n.getId() + " to " + i );
                    final int rowsUpdated = cfgDbHelper.update( context, "notifications", values, new String[] { "_id=?" }, new String[] { String.valueOf( n.getId() ) } );
                    Utils.LogD( context, TAG, "Updated " + rowsUpdated + " rows." );
                    // When no row matched, the local priority keeps its old value, so the next
                    // call tries this row again.
                    if( rowsUpdated == 0 )
                    {
                        Utils.LogE( context, TAG, "Error updating notification" );
                    }
                    else
                    {
                        // Update the priority field in the notification list
                        n.setPriority( i );
                    }
                }
            }
        }

        // Close the database
        cfgDbHelper.close();
    }

    /**
     * Adds a notification to the database. The notification priority will be set to the last position.
     * @param context The application context
     * @param notification The notification to add to the database
     */
    public static void dbAdd( final Context context, final Notification notification )
    {
        Utils.LogI( context, TAG, "Adding notification: " + notification.toString() );

        // The size before adding: the new notification goes at the end of the list.
        final long priority = mNotifications.size();

        // Open the database and add the notification
        cfgDbHelper.createDataBase( context );
        ContentValues values = new ContentValues();
        values.put( "priority", priority );
        values.put( "type", Utils.encode( notification.getFilterType() ) );
        values.put( "action", Utils.encode( notification.getFilterAction() ) );
        // Various filters can be empty in the notification. Only put() them into the database if they have a value
        // otherwise use the default (which is NULL in case of strings and empty bitmask for enumerations)
        if( notification.getFilterType().contains( Filter.FilterType.FT_BAND ) )
        {
            values.put( "bandvalue", Utils.encode( notification.getBandFilterValue() ) );
        }
        if( notification.getFilterType().contains( Filter.FilterType.FT_MODE ) )
        {
            values.put( "modevalue", Utils.encode( notification.getModeFilterValue() ) );
        }
        if( notification.getFilterType().contains( Filter.FilterType.FT_CALL ) )
        {
            values.put( "callvalue", notification.getCallFilterValue() );
        }
        if( notification.getFilterType().contains( Filter.FilterType.FT_ASSOCIATION ) )
        {
            // List.toString yields "[a, b]", the form loadNotifications parses back.
            values.put( "associationvalue", notification.getAssociationFilterValue().toString() );
        }
        if( notification.getFilterType().contains( Filter.FilterType.FT_REGION ) )
        {
            values.put( "regionvalue", notification.getRegionFilterValue().toString() );
        }
        if( notification.getFilterType().contains( Filter.FilterType.FT_SUMMIT ) )
        {
            values.put( "summitvalue", notification.getSummitFilterValue().toString() );
        }
        values.put( "notificationtype", Utils.encode( notification.getNotificationType() ) );
        final long id = cfgDbHelper.insert( "notifications", values );

        // Set the priority and notification ID into the local notification as well
        notification.setPriority( priority );
        // The row id returned by insert is what dbUpdate and dbReorder match on.
        notification.setId( id );

        // Also add the notification to our local lists
        mNotificationNames.add( notification.toString() );
        mNotifications.add( notification );

        // Close the database
        cfgDbHelper.close();
    }

    /**
     * Updates a notification/filter to the database and to the local notification list.
     * @param context The application context
     * @param notification The notification to update
     */
    public static void dbUpdate( final Context context, final Notification notification )
    {
        Utils.LogI( context, TAG, "Adding notification: " + notification.toString() );

        // Keeps its place in the list.
        final long priority = notification.getPriority();

        // Open the database and update the notification
        cfgDbHelper.createDataBase( context );
        try
        {
            int rowsUpdated = 0;
            ContentValues values = new ContentValues();
            values.put( "priority", priority );
            values.put( "type", Utils.encode( notification.getFilterType() ) );
            values.put( "action", Utils.encode( notification.getFilterAction() ) );
            // Various filters can be empty in the notification. Only put() them into the database if they have a value
            // otherwise use the default (which is NULL in case of strings and empty bitmask for enumerations)
            if( notification.getFilterType().contains( Filter.FilterType.FT_BAND ) )
            {
                values.put( "bandvalue", Utils.encode( notification.getBandFilterValue() ) );
            }
            if( notification.getFilterType().contains( Filter.FilterType.FT_MODE ) )
            {
                values.put( "modevalue", Utils.encode( notification.getModeFilterValue() ) );
            }
            if( notification.getFilterType().contains( Filter.FilterType.FT_CALL ) )
            {
                values.put( "callvalue", notification.getCallFilterValue( ) );
            }
            if( notification.getFilterType().contains( Filter.FilterType.FT_ASSOCIATION ) )
            {
                values.put( "associationvalue", notification.getAssociationFilterValue().toString() );
            }
            if( notification.getFilterType().contains( Filter.FilterType.FT_REGION ) )
            {
                values.put( "regionvalue", notification.getRegionFilterValue().toString() );
            }
            if( notification.getFilterType().contains( Filter.FilterType.FT_SUMMIT ) )
            {
                values.put( "summitvalue", notification.getSummitFilterValue().toString() );
            }
            values.put( "notificationtype", Utils.encode( notification.getNotificationType() ) );

            // Update query
            rowsUpdated = cfgDbHelper.update( context, "notifications", values, new String[] { "_id=?" }, new String[] { String.valueOf( notification.getId() ) } );
            Utils.LogD( context, TAG, "Updated " + rowsUpdated + " rows." );

            // Make sure the row was updated in the local list as well
            if( rowsUpdated == 1 )
            {
                // The local slot is taken from the priority, which must equal the list index. An
                // out-of-range value throws and is logged below after the database row has already
                // changed.
                int notificationIndex = (int)notification.getPriority();
                mNotificationNames.set( notificationIndex, notification.toString() );
                mNotifications.set( notificationIndex, notification );
            }
        } catch( IndexOutOfBoundsException e )
        {
            Utils.LogE( context, TAG, "Failed to update notification in the database: index out of bounds exception: " + e.getMessage() );
        }

        // Close the database
        cfgDbHelper.close();
    }

    /**
     * This method deletes a notification filter from the configuration database, from the local list and then it
     * updates all other filters with new priorities
     * @param context The application context
     * @param notification The notification to remove
     */
    static void dbDelete( final Context context, final Notification notification )
    {
        final long priority = notification.getPriority();
        Utils.LogI( context, TAG, "Deleting notification: " + priority );
        cfgDbHelper.createDataBase( context );
        // The row is matched by priority, not _id, so this relies on priorities being unique and
        // equal to the list indexes.
        final int rowsDeleted = cfgDbHelper.delete( context, "notifications", new String[] { "priority=?" }, new String[] { String.valueOf( priority ) } );
        Utils.LogD( context, TAG, "Deleted " + rowsDeleted + " rows." );

        // Remove the item from the local lists as well
        if( rowsDeleted == 1 )
        {
            try
            {
                // The int cast selects List.remove(int index) rather than remove(Object), which
                // would look for a Long and remove nothing.
                mNotificationNames.remove( (int)priority );
                mNotifications.remove( (int)priority );
            } catch ( Exception e )
            {
                // If the list is inconsistent with the database we need to simply reload all notifications again
                Utils.LogW( context, TAG, "Failed to remove notification from notification list: " + e.getMessage() + " Reloading all notifications from the database..." );
                // loadNotifications appends, so both lists are emptied before reloading.
                mNotificationNames.clear();
                mNotifications.clear();
                loadNotifications( context );
            }
        }

        // Update the priorities
        dbReorder( context );

        // Close the database
        cfgDbHelper.close();
    }
}
