/*
 * Lets a list's rows be reordered by dragging. A long press copies the row into a bitmap that is
 * drawn over the children, and each move shifts that image vertically by the finger's travel. When
 * its centre passes the middle of the row above or below, the dragged item trades places with that
 * neighbour in both externally supplied lists, and the adapter refreshes. Subclasses keep
 * mAboveItemId and mBelowItemId current through updateNeighborViewsForID and map ids to views. The
 * drag lasts while mHoverCell is non-null and ends on finger up or cancel.
 */
package ro.valnedor.sotaspotter.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

/**
 * ListView whose rows are reordered by dragging: a long press lifts the row as a hover image, moving
 * it over a neighbour swaps the two in the backing lists, and lifting the finger drops it.
 */
public abstract class DynamicListView extends ListView {

    /**
     * These are the ids of the rows next to the dragged one, and -1 means no neighbour.
     * handleCellSwitch looks them up through getViewForID and treats a null view as no neighbour
     * on that side.
     */
    protected long mAboveItemId = -1;
    protected long mBelowItemId = -1;
    private long mMobileItemId = -1;

    private List<String> mItemNames;
    private List<Object> mItems;

    private BitmapDrawable mHoverCell;
    private Rect mHoverCellOriginalBounds;
    /**
     * This is the Y of the last ACTION_DOWN, and the hover image's offset is measured from it
     * rather than from where the long press was recognised.
     */
    private int mDownY = -1;

    public DynamicListView(Context context) {
        super(context);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemLongClickListener((parent, view, position, id) -> {
            // The stable id, not the position, identifies the dragged item, because its position
            // changes with every swap.
            mMobileItemId = getAdapter().getItemId(position);
            mHoverCellOriginalBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            mHoverCell = new BitmapDrawable(getResources(), bitmap);
            mHoverCell.setBounds(mHoverCellOriginalBounds);
            // The row is hidden so only the hover image shows, and layoutChildren hides it again
            // after the adapter rebinds rows.
            view.setVisibility(INVISIBLE);
            updateNeighborViewsForID(mMobileItemId);
            return true;
        });
    }

    public void setItemNamesList(List<String> itemNames) {
        mItemNames = itemNames;
    }

    public void setItemsList(List<Object> items) {
        mItems = items;
    }

    public abstract void updateNeighborViewsForID(long itemID);

    public abstract View getViewForID(long itemID);

    /**
     * This is a linear scan over the adapter, and it returns -1 when no row has the id.
     */
    protected int getPositionForID(long itemID) {
        for (int i = 0; i < getCount(); i++) {
            if (getAdapter().getItemId(i) == itemID) return i;
        }
        return -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The hover image is drawn after the children so that it sits on top of them.
        if (mHoverCell != null) mHoverCell.draw(canvas);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Rows are rebound after a swap, so the dragged row is hidden again wherever it now is.
        for (int i = 0; i < getChildCount(); i++) {
            // getFirstVisiblePosition() + i maps a child index to its adapter position. With no
            // drag in progress, every child is made visible, which is how the dropped row
            // reappears.
            boolean mobile = mHoverCell != null && getAdapter().getItemId(getFirstVisiblePosition() + i) == mMobileItemId;
            getChildAt(i).setVisibility(mobile ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mHoverCell != null) {
                    Rect bounds = new Rect(mHoverCellOriginalBounds);
                    // For example, with original bounds top 200, a down at y 150 and a move to y
                    // 230, the image's top becomes 280.
                    bounds.offset(0, (int) event.getY() - mDownY);
                    mHoverCell.setBounds(bounds);
                    handleCellSwitch(bounds.centerY());
                    invalidate();
                    // During a drag, super.onTouchEvent is skipped, so the list itself does not
                    // scroll with this move.
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mHoverCell != null) {
                    mHoverCell = null;
                    // The neighbour ids are reset too, so a later drag cannot swap with rows left
                    // over from this one.
                    mMobileItemId = mAboveItemId = mBelowItemId = -1;
                    // The layout pass runs layoutChildren, which shows the dropped row again now
                    // that mHoverCell is null.
                    requestLayout();
                    invalidate();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void handleCellSwitch(int hoverCenterY) {
        View below = getViewForID(mBelowItemId);
        View above = getViewForID(mAboveItemId);
        // A swap needs the hover centre past the neighbour's midpoint. With a row below spanning
        // 300 to 400, the centre must exceed 350.
        boolean isBelow = below != null && hoverCenterY > (below.getTop() + below.getBottom()) / 2;
        boolean isAbove = above != null && hoverCenterY < (above.getTop() + above.getBottom()) / 2;
        if (!isBelow && !isAbove) return;

        // Both lists are swapped at the same adapter positions, so they are expected to be in the
        // adapter's order.
        int from = getPositionForID(mMobileItemId);
        int to = getPositionForID(isBelow ? mBelowItemId : mAboveItemId);
        if (mItemNames != null) synchronized (mItemNames) { Collections.swap(mItemNames, from, to); }
        if (mItems != null) synchronized (mItems) { Collections.swap(mItems, from, to); }
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        // After the swap, the neighbours are recomputed around the dragged item's new position.
        updateNeighborViewsForID(mMobileItemId);
    }
}
