/*
 * Binds each filter name to a list row and gives rows IDs that follow the item through drag
 * reordering. Construction loads the filters through FilterUtils when needed and maps each name to
 * its index at that moment; getItemId then answers from that map, so an item keeps its ID after
 * FiltersDynamicListView moves it. getView draws the name via ArrayAdapter, picks an icon from the
 * filter's action and wires a delete button with a confirmation dialog. cleanIdMap is called
 * before neighbour lookups so names already gone from FilterUtils.mFilterNames drop out of the
 * map.
 */
package ro.valnedor.sotaspotter.filters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.TextViewCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ro.valnedor.sotaspotter.R;
import ro.valnedor.sotaspotter.common.Utils;

class FiltersArrayAdapter extends ArrayAdapter<String> {

    private static final String TAG = "FiltersArrayAdapter";

    private final List<Object> mFilters;
    /**
     * Maps each name to its position at construction time; because names are keys, duplicates
     * collapse, e.g. names A, B, A give A→2, B→1 and a map size of 2.
     */
    private final HashMap<String, Integer> mIdMap;

    FiltersArrayAdapter(Context context, int viewId, int textViewId, List<String> filterNames,
                               List<Object> filters) {

        super(context, viewId, textViewId, filterNames);
        mIdMap = new HashMap<>();

        FilterUtils.clearFilters();
        if (!FilterUtils.filtersLoaded) {
            FilterUtils.loadFilters(getContext());
        }

        synchronized (FilterUtils.mFilterNames) {
            Utils.LogD(context, TAG, "Filter names: " + filterNames);
            // FiltersActivity passes FilterUtils.mFilterNames itself as filterNames, so this lock
            // guards the very list being iterated.
            for (int i = 0; i < filterNames.size(); ++i) {
                mIdMap.put(filterNames.get(i), i);
            }
        }

        synchronized (FilterUtils.mFilters) {
            Utils.LogD(context, TAG, "Filters: " + filters.toString());
            mFilters = filters;
        }
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // super.getView inflates or reuses the row and sets its name text from the names list at
        // this position.
        View row = super.getView(position, convertView, parent);

        ImageView imageViewFilterAction = row.findViewById(R.id.imageViewFilterAction);
        TextView tv = row.findViewById(R.id.textViewFilterString);
        TextViewCompat.setTextAppearance(tv, Utils.getCurrentThemeTextSizeStyleId(tv.getContext(), 1));

        Filter f = (Filter) mFilters.get(position);
        // FA_ACCEPT is checked first, so an action set holding both shows the check icon; a set
        // with neither clears the image, which matters because a reused convertView may still
        // carry another filter's icon.
        if (f.getFilterAction().contains(Filter.FilterAction.FA_ACCEPT)) {
            imageViewFilterAction.setImageResource(R.drawable.ic_baseline_check_circle_24px);
        } else if (f.getFilterAction().contains(Filter.FilterAction.FA_DROP)) {
            imageViewFilterAction.setImageResource(R.drawable.ic_baseline_cancel_24px);
        } else {
            imageViewFilterAction.setImageDrawable(null);
        }

        ImageButton ib = row.findViewById(R.id.imageButtonDeleteFilter);
        ib.setOnClickListener(v -> {
            new AlertDialog.Builder(v.getContext())
                    .setTitle(R.string.confirm_filter_deletion_title)
                    .setMessage(v.getContext().getString(R.string.confirm_filter_deletion_text) + "\n\n" + mFilters.get(position).toString())
                    .setIcon(R.drawable.ic_baseline_error_24px)
                    .setPositiveButton(R.string.yes, (dialog, whichButton) -> {
                        Filter filter = (Filter) mFilters.get(position);
                        FilterUtils.dbDelete(getContext(), filter);
                        // position was captured when the row was bound; after the delete,
                        // notifyDataSetChanged makes the list redraw its rows from the current
                        // lists.
                        notifyDataSetChanged();
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        });

        return row;
    }

    void cleanIdMap() {
        for(Iterator<Map.Entry<String, Integer>> it = mIdMap.entrySet().iterator(); it.hasNext();){
            Map.Entry<String, Integer> entry = it.next();
            if(!FilterUtils.mFilterNames.contains(entry.getKey())){
                // Removal goes through the iterator, since removing from the map directly inside
                // this loop would throw ConcurrentModificationException.
                it.remove();
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions return -1, so a neighbour lookup past either end, e.g. position
        // -1 above the first row, yields -1 instead of failing.
        if (position<0 || position >= mIdMap.size()) return -1;
        String item = getItem(position);
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        // IDs come from mIdMap and follow the item, not its current position.
        return true;
    }

}
