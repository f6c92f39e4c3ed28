/*
 * Shows the stored filters as a reorderable list and sends the user to the screens that add, edit
 * or explain them. On each resume it builds a fresh FiltersArrayAdapter over the shared
 * FilterUtils.mFilterNames and FilterUtils.mFilters lists, and hands the same lists to
 * FiltersDynamicListView, so the view, the adapter and FilterUtils all work on one pair of lists.
 * Tapping a row or the add action opens FilterPropertiesActivity, and leaving the screen calls
 * FilterUtils.dbReorder.
 */
package ro.valnedor.sotaspotter.filters;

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
import ro.valnedor.sotaspotter.firebase.FirebaseEvents;

public class FiltersActivity extends AppCompatActivity {

    private static final String TAG = "FiltersActivity";

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView because setTheme only affects
        // views inflated after it runs.
        setTheme(Utils.getCurrentThemeId(getApplicationContext()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters_list_view);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when a row tap opens FilterPropertiesActivity, so
        // FilterUtils.dbReorder is called after any drag on this screen before another screen
        // takes over.
        FilterUtils.dbReorder(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.LogD(getApplicationContext(), TAG, "Displaying filters");

        if (mFirebaseAnalytics!=null) mFirebaseAnalytics.logEvent(FirebaseEvents.FILTERS_LIST,null);

        // The adapter is rebuilt on each resume rather than once in onCreate, so returning from
        // FilterPropertiesActivity shows the lists as they are now.
        FiltersArrayAdapter adapter = new FiltersArrayAdapter(this, R.layout.filter_view, R.id.textViewFilterString,
                FilterUtils.mFilterNames,
                FilterUtils.mFilters);

        FiltersDynamicListView listView = findViewById(R.id.filterslistview);

        // Takes the same list monitors that FiltersArrayAdapter locks, so handing the lists to the
        // view does not overlap with the adapter reading them.
        synchronized (FilterUtils.mFilterNames) {
            listView.setItemNamesList(FilterUtils.mFilterNames);
        }

        synchronized (FilterUtils.mFilters) {
            listView.setItemsList(FilterUtils.mFilters);
        }

        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setEmptyView(findViewById(R.id.no_filters));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(FiltersActivity.this, FilterPropertiesActivity.class);
            // The tapped position tells FilterPropertiesActivity which filter the row stands for;
            // the add action below sends no position.
            intent.putExtra("itemType", FilterPropertiesActivity.ItemType.IT_FILTER);
            intent.putExtra("position", position);
            startActivity(intent);
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filters_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.menu_action_add_filter) {
            Intent intent = new Intent(FiltersActivity.this, FilterPropertiesActivity.class);
            intent.putExtra("itemType", FilterPropertiesActivity.ItemType.IT_FILTER);
            startActivity(intent);

            return true;
        }

        if (id == R.id.menu_action_filters_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            // The help page is read from the app's bundled assets.
            intent.putExtra("url","file:///android_asset/help/Filters.html");
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
