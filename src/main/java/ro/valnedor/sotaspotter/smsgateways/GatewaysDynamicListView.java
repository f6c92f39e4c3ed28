/*
 * Supplies the two item-ID lookups that DynamicListView overrides, resolving IDs through the
 * attached adapter, which must be a GatewaysArrayAdapter or the casts throw.
 */
package ro.valnedor.sotaspotter.smsgateways;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ro.valnedor.sotaspotter.common.DynamicListView;

public class GatewaysDynamicListView extends DynamicListView {

	public GatewaysDynamicListView(Context context) {
		super(context);
	}

	public GatewaysDynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GatewaysDynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void updateNeighborViewsForID(long itemID) {
        int position = getPositionForID(itemID);
        GatewaysArrayAdapter adapter = ((GatewaysArrayAdapter) getAdapter());
        // Stores the IDs of the rows directly above and below the item; positions -1 and one past
        // the end are passed to the adapter as they are.
        mAboveItemId = adapter.getItemId(position - 1);
        mBelowItemId = adapter.getItemId(position + 1);
    }

	@Override
	public View getViewForID(long itemID) {
		int first = this.getFirstVisiblePosition();
        GatewaysArrayAdapter adapter = (GatewaysArrayAdapter) getAdapter();
        // Children cover only the visible rows, so child i shows adapter position first + i; an
        // item scrolled off screen yields null.
        for (int i = 0; i < this.getChildCount(); i++) {
			View v = this.getChildAt(i);
            long id = adapter.getItemId(first + i);
            if (id == itemID)
                return v;
        }
        return null;
	}

}
