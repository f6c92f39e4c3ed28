package ro.valnedor.sotaspotter.notifications;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ro.valnedor.sotaspotter.common.DynamicListView;

/**
 * List view extension that allows re-ordering the notifications by performing drag'n'drop on the rows
 */
public class NotificationsDynamicListView extends DynamicListView
{
    /**
     * List view extension that allows re-ordering the notifications by performing drag'n'drop on the rows
     * @param context Reference to the application context
     */
    public NotificationsDynamicListView( Context context )
    {
        super( context );
    }

    /**
     * List view extension that allows re-ordering the notifications by performing drag'n'drop on the rows
     * @param context Reference to the application context
     * @param attrs Reference to the view attributes
     * @param defStyle Defines the style to be used for rendering the view
     */
    @SuppressWarnings ( "unused" )
    public NotificationsDynamicListView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    /**
     * List view extension that allows re-ordering the notifications by performing drag'n'drop on the rows
     * @param context Reference to the application context
     * @param attrs Reference to the view attributes
     */
    @SuppressWarnings ( "unused" )
    public NotificationsDynamicListView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    /**
     * This method updates the current neighbor views for the given ID. NOTE: Top and Bottom items always have -1 as
     * one of their neighbors
     * @param itemID The item ID
     */
    @Override
    public void updateNeighborViewsForID( long itemID )
    {
        final NotificationsArrayAdapter adapter = ( NotificationsArrayAdapter )getAdapter();
        // Deleted entries are dropped first so the size bound in getItemId reflects the current
        // list.
        adapter.cleanIdMap();
        int position = getPositionForID( itemID );
        // At the top or bottom row, one of these gets -1 from getItemId.
        mAboveItemId = adapter.getItemId( position - 1 );
        mBelowItemId = adapter.getItemId( position + 1 );
    }

    /**
     * This method returns the view for the given ID
     * @param itemID The view ID
     * @return The view itself
     */
    @Override
    public View getViewForID( long itemID )
    {
        int firstVisiblePosition = getFirstVisiblePosition();
        final NotificationsArrayAdapter adapter = ( NotificationsArrayAdapter )getAdapter();
        // Only on-screen children are searched; a child's adapter position is the first visible
        // position plus its index. Off-screen IDs give null.
        for( int i = 0; i < getChildCount(); i++ )
        {
            final View v = getChildAt( i );
            long id = adapter.getItemId( firstVisiblePosition + i );
            if( id == itemID )
            {
                return v;
            }
        }
        return null;
    }

    /**
     * This method handles the touch events
     */
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // The base class runs first, so by ACTION_UP the list order already reflects the drop
        // before it is saved.
        boolean rc = super.onTouchEvent( event );

        // The mask strips the pointer index bits, so multi-touch events compare as their base
        // action.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch( action )
        {
            case MotionEvent.ACTION_UP:
                // Finish dragging action: save the new order in the database
                NotificationUtils.dbReorder( getContext() );
            break;
        }

        return rc;
    }
}
