/*
 * Adapts the generic DynamicListView to FiltersArrayAdapter, resolving item IDs to positions,
 * neighbours and visible child views through that adapter's name-based IDs, and calls
 * FilterUtils.dbReorder whenever a touch gesture ends.
 */
package ro.valnedor.sotaspotter.filters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ro.valnedor.sotaspotter.common.DynamicListView;

public class FiltersDynamicListView extends DynamicListView {

    public FiltersDynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FiltersDynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FiltersDynamicListView(Context context) {
        super(context);
    }

    @Override
    public void updateNeighborViewsForID(long itemID) {
        FiltersArrayAdapter adapter = (FiltersArrayAdapter)getAdapter();
        // Stale names are pruned first so deleted filters are not reported as neighbours; a
        // missing neighbour at either end comes back as -1 from getItemId.
        adapter.cleanIdMap();

        int position = getPositionForID(itemID);
        mAboveItemId = adapter.getItemId(position - 1);
        mBelowItemId = adapter.getItemId(position + 1);
    }

    /**
     * Retrieves the view in the list corresponding to itemID
     *
     * @param itemID
     * @return the view
     */
    @Override
    public View getViewForID(long itemID) {
        int firstVisiblePosition = getFirstVisiblePosition();
        FiltersArrayAdapter adapter = ((FiltersArrayAdapter)getAdapter());
        // Child i shows adapter position firstVisiblePosition + i, e.g. with position 5 at the
        // top, child 2 is position 7; null is returned when the item is scrolled out of view.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            long id = adapter.getItemId(firstVisiblePosition+i);

            if (id==itemID) {
                return v;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res = super.onTouchEvent(event);

        int action = event.getAction();
        // Masking drops the pointer-index bits from getAction; super.onTouchEvent runs first, so
        // the base class has handled the release before dbReorder is called.
        int maskedAction = MotionEvent.ACTION_MASK & action;
        switch (maskedAction) {
            case MotionEvent.ACTION_UP:
                FilterUtils.dbReorder(getContext());
                break;
        }
        return res;
    }

}
