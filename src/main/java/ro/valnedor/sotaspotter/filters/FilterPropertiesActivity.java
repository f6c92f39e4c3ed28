/*
 * Edits the properties of one filter or notification rule: the bands, modes, call, associations,
 * regions and summits it matches, whether it accepts or drops, and, for notifications, how the
 * user is alerted. onCreate reads the item kind and an optional list position from the launching
 * intent, builds the form and, when editing, copies the stored item into the widgets. The
 * association, region and summit lists form a cascade: the region and summit switches each need
 * exactly one checked item in every list above them, each switch starts a background load task,
 * and intentReceiver fills the list when it gets that task's broadcast. The asyncOperation field
 * allows only one load in flight at a time. The save button reads the widgets back, validates
 * them, and adds or updates the item before finishing.
 */
package ro.valnedor.sotaspotter.filters;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import ro.valnedor.sotaspotter.R;
import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.db.SotaDatabaseHelper;
import ro.valnedor.sotaspotter.dbtasks.LoadAssociationsTask;
import ro.valnedor.sotaspotter.dbtasks.LoadCustomTask;
import ro.valnedor.sotaspotter.dbtasks.LoadRegionsTask;
import ro.valnedor.sotaspotter.dbtasks.LoadSummitsTask;
import ro.valnedor.sotaspotter.firebase.FirebaseEvents;
import ro.valnedor.sotaspotter.notifications.Notification;
import ro.valnedor.sotaspotter.notifications.NotificationUtils;

/**
 * Keeps only the kind and index of the item being edited; the item itself is taken from the static
 * lists read by getItemByType, and it is written to storage only by the save button.
 */
public class FilterPropertiesActivity extends AppCompatActivity
{
    private static final String TAG = "FilterPropertiesAct";

    /**
     * Records which database load task is running, if any. Each start point moves it from AO_NONE
     * to its own value, and intentReceiver sets it back to AO_NONE after handling any of the four
     * loaded broadcasts. While it is not AO_NONE, a switch listener that would start a load only
     * hides the progress dialog again.
     */
    private enum AsyncOperation
    {
        AO_NONE,
        AO_LOAD_ASSOCIATIONS,
        AO_LOAD_REGIONS,
        AO_LOAD_SUMMITS,
        AO_LOAD_CUSTOM
    }

    /**
     * Position of the edited item in FilterUtils.mFilters or NotificationUtils.mNotifications, or
     * -1 when a new item is being created; it is set only from the intent's "position" extra in
     * onCreate.
     */
    private int editingItemAt = -1;
    /**
     * Read from the intent's itemType extra and left null when that extra is absent.
     */
    private ItemType itemType;
    /**
     * Static, so one helper is shared by every instance of this screen; onCreate fetches it only
     * while the field is still null, and each load task receives it as its first argument.
     */
    private static SotaDatabaseHelper sotaDbHelper;
    /**
     * Indeterminate wait dialog that the user cannot cancel, shown while a load task runs; it is
     * created by createProgressDialog and dismissed in onPause.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Filled with the four loaded actions in onCreate before intentReceiver is registered with it.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    private AsyncOperation asyncOperation;

    /**
     * Used only to log one save event per item type when the save button completes.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Passed in the launching intent's itemType extra; it selects which static list, constructor
     * and storage call the helpers below use, and whether the notification rows are shown.
     */
    public enum ItemType
    {
        IT_FILTER,
        IT_NOTIFICATION
    }

    /**
     * Shows or collapses the association list. Checking the switch starts LoadAssociationsTask
     * unless another load is running. Unchecking it also unchecks and disables the region and
     * summit switches and locks their sections behind the transparent overlays.
     */
    private final CompoundButton.OnCheckedChangeListener switchFilterByAssociationsCheckChanged = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                // The dialog is shown first and hidden again right away when the guard below
                // starts no task.
                if (progressDialog != null)
                {
                    progressDialog.show();
                }
                // Keeps a single load task in flight. asyncOperation returns to AO_NONE only when
                // intentReceiver handles the matching loaded broadcast. That receiver is
                // registered from onCreate to onDestroy.
                if (asyncOperation == AsyncOperation.AO_NONE)
                {
                    asyncOperation = AsyncOperation.AO_LOAD_ASSOCIATIONS;
                    new LoadAssociationsTask(getApplicationContext()).execute(sotaDbHelper);
                }
                else if (progressDialog != null)
                {
                    progressDialog.hide();
                }
            }
            // The list's enabled state, height and visibility are updated whether or not a load
            // started; the rows themselves arrive later through intentReceiver.
            ListView listViewFilterByAssociation = findViewById(R.id.listViewFilterByAssociation);
            listViewFilterByAssociation.setEnabled(isChecked);
            ViewGroup.LayoutParams layoutParams = listViewFilterByAssociation.getLayoutParams();
            if (isChecked)
            {
                WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                if (wm != null)
                {
                    Display display = wm.getDefaultDisplay();
                    DisplayMetrics dm = new DisplayMetrics();
                    display.getMetrics(dm);
                    // The expanded list takes 60% of the display height, truncated to whole
                    // pixels; for example, a display reporting 2000 pixels gives a 1200-pixel
                    // list. A height of 0 together with GONE collapses it again.
                    layoutParams.height = (int) (dm.heightPixels * 0.6);
                    listViewFilterByAssociation.setLayoutParams(layoutParams);
                    // Expanding the association level unlocks the region switch and stops the
                    // region overlay from catching taps with its hint snack.
                    findViewById(R.id.switchFilterByRegion).setEnabled(true);
                    findViewById(R.id.viewTransparentRegion).setClickable(false);
                    listViewFilterByAssociation.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Without a window manager the list keeps its previous height and visibility,
                    // although it has already been enabled above.
                    Utils.LogE(getApplicationContext(), TAG, "WindowManager is null");
                }
            }
            else
            {
                // Collapsing the association level resets both levels below it: their switches are
                // unchecked and disabled, their lists are disabled, and their overlays become
                // clickable again so that taps there show the hint snack.
                layoutParams.height = 0;
                listViewFilterByAssociation.setLayoutParams(layoutParams);
                ((Switch) findViewById(R.id.switchFilterByRegion)).setChecked(false);
                findViewById(R.id.switchFilterByRegion).setEnabled(false);
                findViewById(R.id.listViewFilterByRegion).setEnabled(false);
                findViewById(R.id.viewTransparentRegion).setClickable(true);
                ((Switch) findViewById(R.id.switchFilterBySummit)).setChecked(false);
                findViewById(R.id.switchFilterBySummit).setEnabled(false);
                findViewById(R.id.listViewFilterBySummit).setEnabled(false);
                findViewById(R.id.viewTransparentSummit).setClickable(true);
                listViewFilterByAssociation.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Shows or collapses the region list. Checking requires exactly one checked association, and
     * LoadRegionsTask then loads the regions for that association's name. Each failed check hides
     * the dialog, shows a snack, unchecks the switch and returns before the list code below runs.
     */
    private final CompoundButton.OnCheckedChangeListener switchFilterByRegionsCheckChanged = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                if (progressDialog != null)
                {
                    progressDialog.show();
                }
                ListView listViewFilterByAssociation = findViewById(R.id.listViewFilterByAssociation);
                // Zero checked associations leave nothing to load regions for, and more than one
                // is refused because regions are loaded for a single association name.
                if (listViewFilterByAssociation.getCheckedItemCount() != 1)
                {
                    if (progressDialog != null)
                    {
                        progressDialog.hide();
                    }
                    Utils.showSnack(buttonView,
                            getString(R.string.filter_region_enable_error_2));
                    buttonView.setChecked(false);
                    return;
                }
                // Finds the position of the one checked association. getCheckedItemPositions can
                // also hold positions whose value is false, so the loop takes the first entry
                // whose value is true, and -1 remains if there is none.
                int selectedItemIndex = -1;
                SparseBooleanArray checkedAssociationPositions = listViewFilterByAssociation.getCheckedItemPositions();
                for (int i = 0; i < checkedAssociationPositions.size(); i++)
                {
                    if (checkedAssociationPositions.valueAt(i))
                    {
                        selectedItemIndex = checkedAssociationPositions.keyAt(i);
                        break;
                    }
                }
                if (selectedItemIndex == -1)
                {
                    if (progressDialog != null)
                    {
                        progressDialog.hide();
                    }
                    Utils.showSnack(buttonView,
                            getString(R.string.filter_region_enable_error_3));
                    buttonView.setChecked(false);
                    return;
                }
                // A null row is treated the same as no selected association.
                Object selectedAssociationItem = listViewFilterByAssociation.getItemAtPosition(selectedItemIndex);
                if (selectedAssociationItem == null)
                {
                    if (progressDialog != null)
                    {
                        progressDialog.hide();
                    }
                    Utils.showSnack(buttonView,
                            getString(R.string.filter_region_enable_error_3));
                    buttonView.setChecked(false);
                    return;
                }
                // Rows are split at each "] " and parts[1] is the text after the first one; for a
                // row "[XY] Name" the parts are "[XY" and "Name", so LoadRegionsTask receives
                // "Name". A row without "] " yields one part, so no task starts and only the
                // dialog is hidden.
                String[] associationParts = selectedAssociationItem.toString().split("] ");
                if (associationParts.length >= 2)
                {
                    if (asyncOperation == AsyncOperation.AO_NONE)
                    {
                        asyncOperation = AsyncOperation.AO_LOAD_REGIONS;
                        new LoadRegionsTask(getApplicationContext()).execute(sotaDbHelper, associationParts[1]);
                    }
                    else if (progressDialog != null)
                    {
                        progressDialog.hide();
                    }
                }
                else if (progressDialog != null)
                {
                    progressDialog.hide();
                }
            }
            // As in the association listener, the list is resized and shown even while its rows
            // are still loading or when no load was started.
            ListView listViewFilterByRegion = findViewById(R.id.listViewFilterByRegion);
            listViewFilterByRegion.setEnabled(isChecked);
            ViewGroup.LayoutParams layoutParams = listViewFilterByRegion.getLayoutParams();
            if (isChecked)
            {
                WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                if (wm != null)
                {
                    Display display = wm.getDefaultDisplay();
                    DisplayMetrics dm = new DisplayMetrics();
                    display.getMetrics(dm);
                    layoutParams.height = (int) (dm.heightPixels * 0.6);
                    listViewFilterByRegion.setLayoutParams(layoutParams);
                    // Expanding the region level unlocks the summit switch and stops the summit
                    // overlay from catching taps.
                    findViewById(R.id.switchFilterBySummit).setEnabled(true);
                    findViewById(R.id.viewTransparentSummit).setClickable(false);
                    listViewFilterByRegion.setVisibility(View.VISIBLE);
                }
                else
                {
                    Utils.LogE(getApplicationContext(), TAG, "WindowManager is null");
                }
            }
            else
            {
                // Collapsing regions resets only the summit level; the association level above is
                // left unchanged.
                layoutParams.height = 0;
                listViewFilterByRegion.setLayoutParams(layoutParams);
                ((Switch) findViewById(R.id.switchFilterBySummit)).setChecked(false);
                findViewById(R.id.switchFilterBySummit).setEnabled(false);
                findViewById(R.id.listViewFilterBySummit).setEnabled(false);
                findViewById(R.id.viewTransparentSummit).setClickable(true);
                listViewFilterByRegion.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Shows or collapses the summit list. Checking requires exactly one checked association and
     * exactly one checked region, and the name parts of both rows are then passed to
     * LoadSummitsTask. Each failed check hides the dialog, shows a snack, unchecks the switch and
     * returns.
     */
    private final CompoundButton.OnCheckedChangeListener switchFilterBySummitsCheckChanged = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                if (progressDialog != null)
                {
                    progressDialog.show();
                }
                ListView listViewFilterByAssociation = findViewById(R.id.listViewFilterByAssociation);
                if (listViewFilterByAssociation.getCheckedItemCount() != 1)
                {
                    if (progressDialog != null)
                    {
                        progressDialog.hide();
                    }
                    Utils.showSnack(buttonView,
                            getString(R.string.filter_summit_enable_error_2));
                    buttonView.setChecked(false);
                    return;
                }
                int selectedAssociationItemIndex = -1;
                SparseBooleanArray checkedAssociationPositions = listViewFilterByAssociation.getCheckedItemPositions();
                for (int i = 0; i < checkedAssociationPositions.size(); i++)
                {
                    if (checkedAssociationPositions.valueAt(i))
                    {
                        selectedAssociationItemIndex = checkedAssociationPositions.keyAt(i);
                        break;
                    }
                }
                if (selectedAssociationItemIndex == -1)
                {
                    if (progressDialog != null)
                    {
                        progressDialog.hide();
                    }
                    Utils.showSnack(buttonView,
                            getString(R.string.filter_summit_enable_error_3));
                    buttonView.setChecked(false);
                    return;
                }
                Object selectedAssociationItem = listViewFilterByAssociation.getItemAtPosition(selectedAssociationItemIndex);
                if (selectedAssociationItem == null)
                {
                    if (progressDialog != null)
                    {
                        progressDialog.hide();
                    }
                    Utils.showSnack(buttonView,
                            getString(R.string.filter_summit_enable_error_3));
                    buttonView.setChecked(false);
                    return;
                }
                // The association row is kept as text here and is split only after the region row
                // has also passed its checks.
                String selectedAssociation = selectedAssociationItem.toString();
                ListView listViewFilterByRegion = findViewById(R.id.listViewFilterByRegion);
                // The region count check reuses the error_2 message of the association count
                // check, while a missing region position or row uses error_4.
                if (listViewFilterByRegion.getCheckedItemCount() != 1)
                {
                    if (progressDialog != null)
                    {
                        progressDialog.hide();
                    }
                    Utils.showSnack(buttonView,
                            getString(R.string.filter_summit_enable_error_2));
                    buttonView.setChecked(false);
                    return;
                }
                int selectedRegionItemIndex = -1;
                SparseBooleanArray checkedRegionPositions = listViewFilterByRegion.getCheckedItemPositions();
                for (int j = 0; j < checkedRegionPositions.size(); j++)
                {
                    if (checkedRegionPositions.valueAt(j))
                    {
                        selectedRegionItemIndex = checkedRegionPositions.keyAt(j);
                        break;
                    }
                }
                if (selectedRegionItemIndex == -1)
                {
                    if (progressDialog != null)
                    {
                        progressDialog.hide();
                    }
                    Utils.showSnack(buttonView,
                            getString(R.string.filter_summit_enable_error_4));
                    buttonView.setChecked(false);
                    return;
                }
                Object selectedRegionItem = listViewFilterByRegion.getItemAtPosition(selectedRegionItemIndex);
                if (selectedRegionItem == null)
                {
                    if (progressDialog != null)
                    {
                        progressDialog.hide();
                    }
                    Utils.showSnack(buttonView,
                            getString(R.string.filter_summit_enable_error_4));
                    buttonView.setChecked(false);
                    return;
                }
                String selectedRegion = selectedRegionItem.toString();
                // Both rows lose their bracketed prefix as in the region listener; for "[XY] Name"
                // and "[XY-AB] Area" the task gets "Name" and "Area". If either row has no "] ",
                // the dialog is hidden and no task starts, but the switch itself is not unchecked
                // here.
                String[] associationParts = selectedAssociation.split("] ");
                String[] regionParts = selectedRegion.split("] ");
                if ((associationParts.length < 2) || (regionParts.length < 2))
                {
                    if (progressDialog != null)
                    {
                        progressDialog.hide();
                    }
                }
                else if (asyncOperation == AsyncOperation.AO_NONE)
                {
                    asyncOperation = AsyncOperation.AO_LOAD_SUMMITS;
                    new LoadSummitsTask(getApplicationContext()).execute(sotaDbHelper, associationParts[1], regionParts[1]);
                }
                else if (progressDialog != null)
                {
                    progressDialog.hide();
                }
            }
            // The summit level has nothing below it, so expanding or collapsing it changes only
            // its own list.
            ListView listViewFilterBySummit = findViewById(R.id.listViewFilterBySummit);
            listViewFilterBySummit.setEnabled(isChecked);
            ViewGroup.LayoutParams layoutParams = listViewFilterBySummit.getLayoutParams();
            if (isChecked)
            {
                WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                if (wm != null)
                {
                    Display display = wm.getDefaultDisplay();
                    DisplayMetrics dm = new DisplayMetrics();
                    display.getMetrics(dm);
                    layoutParams.height = (int) (dm.heightPixels * 0.6);
                    listViewFilterBySummit.setLayoutParams(layoutParams);
                    listViewFilterBySummit.setVisibility(View.VISIBLE);
                }
                else
                {
                    Utils.LogE(getApplicationContext(), TAG, "WindowManager is null");
                }
            }
            else
            {
                layoutParams.height = 0;
                listViewFilterBySummit.setLayoutParams(layoutParams);
                listViewFilterBySummit.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Receives the loaded broadcasts of the four load tasks and fills the matching lists. Each
     * branch wraps the string list from the extras in a multiple-choice ArrayAdapter and sets it
     * on the list, then hides the dialog and sets asyncOperation back to AO_NONE so that another
     * load may start.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Utils.LogD(context, TAG, "Intent received: " + intent.getAction());

            // Actions are compared by their string content, so a broadcast with no action is
            // logged and ignored before any branch runs.
            if (intent.getAction() == null)
            {
                Utils.LogE(context, TAG, "Action is null");
                return;
            }
            if (intent.getAction().compareTo(LoadAssociationsTask.INTENT_ASSOCIATIONS_LOADED) == 0)
            {
                // Without extras the branch returns early. When extras exist but have no
                // "associations" key, the list is left as it was, but the dialog is still hidden
                // and the flag is still reset.
                if (intent.getExtras() == null)
                {
                    Utils.LogE(context, TAG, "Extras is null");
                    return;
                }
                if (intent.getExtras().containsKey("associations"))
                {
                    // The cast is unchecked: the extras value is taken to be an ArrayList of
                    // strings, and a null value is logged instead of being set on the list.
                    @SuppressWarnings("unchecked")
                    ArrayList<String> arrayList = (ArrayList<String>) intent.getExtras().get("associations");
                    if (arrayList != null)
                    {
                        ArrayAdapter<String> arrayAdapter
                                = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, arrayList);
                        ListView listViewFilterByAssociation = findViewById(R.id.listViewFilterByAssociation);
                        listViewFilterByAssociation.setAdapter(arrayAdapter);
                    }
                    else
                    {
                        Utils.LogE(context, TAG, "Invalid associations list");
                    }
                }

                if (progressDialog != null)
                {
                    progressDialog.hide();
                }
                // Clearing the flag here is what lets the switch listeners start their next load.
                asyncOperation = AsyncOperation.AO_NONE;
            }
            else if (intent.getAction().compareTo(LoadRegionsTask.INTENT_REGIONS_LOADED) == 0)
            {
                // Regions loaded for the single checked association fill the region list, with the
                // same key and null handling as the association branch.
                if (intent.getExtras() == null)
                {
                    Utils.LogE(context, TAG, "Extras is null");
                    return;
                }
                if (intent.getExtras().containsKey("regions"))
                {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> arrayList = (ArrayList<String>) intent.getExtras().get("regions");
                    if (arrayList != null)
                    {
                        ArrayAdapter<String> arrayAdapter
                                = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, arrayList);
                        ListView listViewFilterByRegion = findViewById(R.id.listViewFilterByRegion);
                        listViewFilterByRegion.setAdapter(arrayAdapter);
                    }
                    else
                    {
                        Utils.LogE(context, TAG, "Invalid regions list");
                    }
                }

                if (progressDialog != null)
                {
                    progressDialog.hide();
                }
                asyncOperation = AsyncOperation.AO_NONE;
            }
            else if (intent.getAction().compareTo(LoadSummitsTask.INTENT_SUMMITS_LOADED) == 0)
            {
                // Summits loaded for the checked association and region fill the summit list in
                // the same way.
                if (intent.getExtras() == null)
                {
                    Utils.LogE(context, TAG, "Extras is null");
                    return;
                }
                if (intent.getExtras().containsKey("summits"))
                {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> arrayList = (ArrayList<String>) intent.getExtras().get("summits");
                    if (arrayList != null)
                    {
                        ArrayAdapter<String> arrayAdapter
                                = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, arrayList);
                        ListView listViewFilterBySummit = findViewById(R.id.listViewFilterBySummit);
                        listViewFilterBySummit.setAdapter(arrayAdapter);
                    }
                    else
                    {
                        Utils.LogE(context, TAG, "Invalid summits list");
                    }
                }

                if (progressDialog != null)
                {
                    progressDialog.hide();
                }
                asyncOperation = AsyncOperation.AO_NONE;
            }
            else if (intent.getAction().compareTo(LoadCustomTask.INTENT_CUSTOM_LOADED) == 0)
            {
                // The custom load restores an edited item's lists from a single broadcast. Its
                // extras may hold any of "associations", "regions" and "summits". Each list
                // present is shown and its switch is enabled and checked; when editing, the rows
                // whose text contains "[code]" for one of the stored codes are also checked.
                if (intent.getExtras() == null)
                {
                    Utils.LogE(context, TAG, "Extras is null");
                    return;
                }
                if (intent.getExtras().containsKey("associations"))
                {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> arrayList = (ArrayList<String>) intent.getExtras().get("associations");
                    if (arrayList != null)
                    {
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context,
                                android.R.layout.simple_list_item_multiple_choice, arrayList);
                        ListView listViewFilterByAssociation = findViewById(R.id.listViewFilterByAssociation);
                        listViewFilterByAssociation.setAdapter(arrayAdapter);
                        // asyncOperation is still AO_LOAD_CUSTOM here, so the association listener
                        // fired by setChecked(true) shows and hides the dialog without starting
                        // another load, and only expands the list.
                        Switch switchFilterByAssociation = findViewById(R.id.switchFilterByAssociation);
                        switchFilterByAssociation.setEnabled(true);
                        switchFilterByAssociation.setChecked(true);
                        enableAssociationFilterListView(true);
                        // Stored codes are matched as substrings in the form "[code]", so a stored
                        // code XY checks the row "[XY] Name". The inner loop stops at the first
                        // matching code, so each row is checked at most once.
                        if (editingItemAt > -1)
                        {
                            Object objItem = getItemByType();
                            if (objItem == null)
                            {
                                Utils.LogE(context, TAG, "Invalid object type");
                                return;
                            }
                            // Items of either kind are read through a Filter cast; a null code
                            // list is logged and ends the handler.
                            List<String> list = ((Filter) objItem).getAssociationFilterValue();
                            if (list == null)
                            {
                                Utils.LogE(context, TAG, "Invalid association filter value");
                                return;
                            }
                            // Runs at most rows times codes comparisons; for 50 rows and 2 stored
                            // codes that is 100 contains calls.
                            for (int i = 0; i < arrayList.size(); i++)
                            {
                                for (int j = 0; j < list.size(); j++)
                                {
                                    String string = arrayList.get(i);
                                    if (string.contains("[" + list.get(j) + "]"))
                                    {
                                        Utils.LogI(context, TAG, "Trying to check association: "
                                                + listViewFilterByAssociation.getItemAtPosition(i).toString());
                                        listViewFilterByAssociation.setItemChecked(i, true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        Utils.LogE(context, TAG, "Invalid associations list");
                    }

                    // When no region list follows, the region switch is only enabled so the user
                    // can open that level; when one does follow, the region block below enables
                    // and checks the switch itself.
                    if (!intent.getExtras().containsKey("regions"))
                    {
                        findViewById(R.id.switchFilterByRegion).setEnabled(true);
                    }
                }
                if (intent.getExtras().containsKey("regions"))
                {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> arrayList = (ArrayList<String>) intent.getExtras().get("regions");
                    if (arrayList != null)
                    {
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context,
                                android.R.layout.simple_list_item_multiple_choice, arrayList);
                        ListView listViewFilterByRegion = findViewById(R.id.listViewFilterByRegion);
                        listViewFilterByRegion.setAdapter(arrayAdapter);
                        // Checking the region switch fires its listener, which requires exactly
                        // one checked association, so this block must run after the association
                        // rows have been checked. With any other count the listener shows its
                        // error snack and unchecks the switch again. The AO_LOAD_CUSTOM flag keeps
                        // the listener from starting LoadRegionsTask.
                        Switch switchFilterByRegion = findViewById(R.id.switchFilterByRegion);
                        switchFilterByRegion.setEnabled(true);
                        switchFilterByRegion.setChecked(true);
                        enableRegionFilterListView(true);
                        if (editingItemAt > -1)
                        {
                            Object objItem = getItemByType();
                            if (objItem == null)
                            {
                                Utils.LogE(context, TAG, "Invalid object type");
                                return;
                            }
                            List<String> list = ((Filter) objItem).getRegionFilterValue();
                            if (list == null)
                            {
                                Utils.LogE(context, TAG, "Invalid region filter value");
                                return;
                            }
                            for (int i = 0; i < arrayList.size(); i++)
                            {
                                for (int j = 0; j < list.size(); j++)
                                {
                                    String string = arrayList.get(i);
                                    if (string.contains("[" + list.get(j) + "]"))
                                    {
                                        Utils.LogI(context, TAG, "Trying to check region: "
                                                + listViewFilterByRegion.getItemAtPosition(i).toString());
                                        listViewFilterByRegion.setItemChecked(i, true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        Utils.LogE(context, TAG, "Invalid regions list");
                    }

                    // The same pattern one level down: without a summit list the summit switch is
                    // only enabled.
                    if (!intent.getExtras().containsKey("summits"))
                    {
                        findViewById(R.id.switchFilterBySummit).setEnabled(true);
                    }
                }
                if (intent.getExtras().containsKey("summits"))
                {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> arrayList = (ArrayList<String>) intent.getExtras().get("summits");
                    if (arrayList != null)
                    {
                        ArrayAdapter<String> arrayAdapter
                                = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, arrayList);
                        ListView listViewFilterBySummit = findViewById(R.id.listViewFilterBySummit);
                        listViewFilterBySummit.setAdapter(arrayAdapter);
                        // Checking the summit switch fires its listener, which needs exactly one
                        // checked association and one checked region, so both blocks above must
                        // have run first; the AO_LOAD_CUSTOM flag keeps it from starting
                        // LoadSummitsTask.
                        Switch switchFilterBySummit = findViewById(R.id.switchFilterBySummit);
                        switchFilterBySummit.setEnabled(true);
                        switchFilterBySummit.setChecked(true);
                        enableSummitFilterListView(true);
                        if (editingItemAt > -1)
                        {
                            Object objItem = getItemByType();
                            if (objItem == null)
                            {
                                Utils.LogE(context, TAG, "Invalid object type");
                                return;
                            }
                            List<String> list = ((Filter) objItem).getSummitFilterValue();
                            if (list == null)
                            {
                                Utils.LogE(context, TAG, "Invalid summit filter value");
                                return;
                            }
                            for (int i = 0; i < arrayList.size(); i++)
                            {
                                for (int j = 0; j < list.size(); j++)
                                {
                                    String string = arrayList.get(i);
                                    if (string.contains("[" + list.get(j) + "]"))
                                    {
                                        Utils.LogI(context, TAG, "Trying to check summit: "
                                                + listViewFilterBySummit.getItemAtPosition(i).toString());
                                        listViewFilterBySummit.setItemChecked(i, true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        Utils.LogE(context, TAG, "Invalid summits list");
                    }
                }

                if (progressDialog != null)
                {
                    progressDialog.hide();
                }
                // The flag is reset only after all three lists are handled, which keeps the
                // listeners fired above from starting loads of their own.
                asyncOperation = AsyncOperation.AO_NONE;
            }
        }
    };

    /**
     * Builds the screen in a fixed order: theme and layout, then dialog and receiver, then intent
     * extras, then widget listeners, then every switch forced off, and only after that the edited
     * item's values. Because the switches are forced off before they are filled, each later
     * setChecked(true) is a real change, so the listeners run and enable the linked controls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(Utils.getCurrentThemeId(getApplicationContext()));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_properties);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The dialog must exist before the edit path below shows it and starts a load.
        createProgressDialog();

        intentFilter.addAction(LoadAssociationsTask.INTENT_ASSOCIATIONS_LOADED);
        intentFilter.addAction(LoadRegionsTask.INTENT_REGIONS_LOADED);
        intentFilter.addAction(LoadSummitsTask.INTENT_SUMMITS_LOADED);
        intentFilter.addAction(LoadCustomTask.INTENT_CUSTOM_LOADED);
        // Registered until onDestroy, so a load that ends while the screen is paused still
        // reaches intentReceiver.
        registerReceiver(intentReceiver, intentFilter);

        // Starts idle; every load path below and in the listeners checks for AO_NONE before
        // starting a task.
        asyncOperation = AsyncOperation.AO_NONE;

        if (getIntent().getExtras() != null)
        {
            if (getIntent().hasExtra("itemType"))
            {
                // The extra is read as a serialized ItemType; when it is missing, itemType stays
                // null and the screen keeps the filter title and layout.
                itemType = (ItemType) getIntent().getExtras().get("itemType");
                Utils.LogD(getApplicationContext(),
                        TAG,
                        "Properties of " + (itemType != null ? itemType.toString() : "[unknown]"));
            }
            else
            {
                Utils.LogE(getApplicationContext(),
                        TAG,
                        "item type not specified");
            }
            if (getIntent().hasExtra("position"))
            {
                // Any position value, including 0, puts the screen in edit mode; without the
                // extra, editingItemAt stays -1 and a new item is created on save.
                editingItemAt = getIntent().getExtras().getInt("position");
                Utils.LogD(getApplicationContext(),
                        TAG,
                        "Editing filter at position " + editingItemAt);
            }
            else
            {
                Utils.LogD(getApplicationContext(),
                        TAG,
                        "Creating new filter");
            }
        }
        else
        {
            Utils.LogE(getApplicationContext(),
                    TAG,
                    "item type not specified");
            Utils.LogD(getApplicationContext(),
                    TAG,
                    "Creating new filter");
        }

        if (itemType == ItemType.IT_NOTIFICATION)
        {
            setTitle(R.string.title_activity_notification_properties);
        }

        // All band, mode and call inputs start disabled; their switches enable them through the
        // listeners set below.
        enableBandFilterButtons(false);
        enableModeFilterButtons(false);
        enableCallFilterEditText(false);

        EditText editTextFilterByCall = findViewById(R.id.editTextFilterByCall);
        // The call text is upper-cased when the field loses focus; the save handler upper-cases it
        // again because the field may still have focus when Save is pressed.
        editTextFilterByCall.setOnFocusChangeListener((v, hasFocus) ->
        {
            if (!hasFocus)
            {
                editTextFilterByCall.setText(editTextFilterByCall.getText().toString().toUpperCase());
            }
        });

        // Only the association switch starts enabled; the region and summit switches are unlocked
        // later by the association and region listeners or by row clicks.
        findViewById(R.id.switchFilterByAssociation).setEnabled(true);
        enableAssociationFilterListView(false);

        findViewById(R.id.switchFilterByRegion).setEnabled(false);
        enableRegionFilterListView(false);

        findViewById(R.id.switchFilterBySummit).setEnabled(false);
        enableSummitFilterListView(false);

        // Here the action switch only updates the summary text; the save handler reads isChecked
        // directly, where checked means FA_ACCEPT and unchecked means FA_DROP.
        findViewById(R.id.switchFilterAction).setOnClickListener(v ->
        {
            Switch switchFilterAction = findViewById(R.id.switchFilterAction);
            if (switchFilterAction.isChecked())
            {
                ((TextView) findViewById(R.id.textViewActionSummary)).setText(R.string.filter_action_accept);
            }
            else
            {
                ((TextView) findViewById(R.id.textViewActionSummary)).setText(R.string.filter_action_drop);
            }
        });

        // Notifications hide the accept/drop choice and show the alert options instead; the save
        // handler still writes an action from the hidden switch's state.
        if (itemType == ItemType.IT_NOTIFICATION)
        {
            findViewById(R.id.switchFilterAction).setVisibility(View.GONE);
            findViewById(R.id.textViewActionSummary).setVisibility(View.GONE);
            findViewById(R.id.notificationPropertiesRow_1).setVisibility(View.VISIBLE);
        }

        // Fetched only while the static field is still null, using the application context rather
        // than this activity.
        if (sotaDbHelper == null)
        {
            sotaDbHelper = SotaDatabaseHelper.getHelper(getApplicationContext());
        }

        ((Switch) findViewById(R.id.switchFilterByBand)).setOnCheckedChangeListener((buttonView, isChecked)
                -> {
            enableBandFilterButtons(isChecked);
        });

        ((Switch) findViewById(R.id.switchFilterByMode)).setOnCheckedChangeListener((buttonView, isChecked)
                -> {
            enableModeFilterButtons(isChecked);
        });

        ((Switch) findViewById(R.id.switchFilterByCall)).setOnCheckedChangeListener((buttonView, isChecked)
                -> {
            enableCallFilterEditText(isChecked);
        });

        ((Switch) findViewById(R.id.switchFilterByAssociation)).setOnCheckedChangeListener(switchFilterByAssociationsCheckChanged);

        // Clicking an association row re-evaluates the region level. Exactly one checked row
        // enables the region switch, clears any old region checks and unlocks the region overlay.
        // Any other count unchecks the region switch, and when it was checked its listener then
        // collapses regions and summits.
        final ListView listViewFilterByAssociation = findViewById(R.id.listViewFilterByAssociation);
        listViewFilterByAssociation.setOnItemClickListener((parent, view, position, id) ->
        {
            if (listViewFilterByAssociation.getCheckedItemCount() == 1)
            {
                findViewById(R.id.switchFilterByRegion).setEnabled(true);
                ((ListView) findViewById(R.id.listViewFilterByRegion)).clearChoices();
                findViewById(R.id.viewTransparentRegion).setClickable(false);
            }
            else
            {
                ((Switch) findViewById(R.id.switchFilterByRegion)).setChecked(false);
            }
        });
        // Asking the parent not to intercept keeps an enclosing scrolling container from taking
        // the list's drag gestures; returning false leaves the event to the list's own handling.
        listViewFilterByAssociation.setOnTouchListener((View v, MotionEvent event)
                -> {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });

        ((Switch) findViewById(R.id.switchFilterByRegion)).setOnCheckedChangeListener(switchFilterByRegionsCheckChanged);

        // The same rule one level down: one checked region enables the summit switch and clears
        // old summit checks, and any other count unchecks the summit switch, which collapses the
        // summit list.
        final ListView listViewFilterByRegion = findViewById(R.id.listViewFilterByRegion);
        listViewFilterByRegion.setOnItemClickListener((parent, view, position, id) ->
        {
            if (listViewFilterByRegion.getCheckedItemCount() == 1)
            {
                findViewById(R.id.switchFilterBySummit).setEnabled(true);
                ((ListView) findViewById(R.id.listViewFilterBySummit)).clearChoices();
                findViewById(R.id.viewTransparentSummit).setClickable(false);
            }
            else
            {
                ((Switch) findViewById(R.id.switchFilterBySummit)).setChecked(false);
            }
        });
        listViewFilterByRegion.setOnTouchListener((View v, MotionEvent event)
                -> {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });

        // While the region controls are locked, this overlay catches taps and shows the reason;
        // the listeners call setClickable(false) on it once regions are allowed.
        findViewById(R.id.viewTransparentRegion).setOnClickListener(v ->
                Utils.showSnack(v, getString(R.string.filter_region_enable_error)));

        ((Switch) findViewById(R.id.switchFilterBySummit)).setOnCheckedChangeListener(switchFilterBySummitsCheckChanged);
        ((ListView) findViewById(R.id.listViewFilterBySummit)).setOnTouchListener((View v, MotionEvent event)
                -> {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });

        // Plays the same role for the summit section, with its own hint message.
        findViewById(R.id.viewTransparentSummit).setOnClickListener(v ->
                Utils.showSnack(v, getString(R.string.filter_summit_enable_error)));

        ((Switch) findViewById(R.id.switchFilterByBand)).setChecked(false);
        ((Switch) findViewById(R.id.switchFilterByMode)).setChecked(false);
        ((Switch) findViewById(R.id.switchFilterByCall)).setChecked(false);
        ((Switch) findViewById(R.id.switchFilterByAssociation)).setChecked(false);
        ((Switch) findViewById(R.id.switchFilterByRegion)).setChecked(false);
        ((Switch) findViewById(R.id.switchFilterBySummit)).setChecked(false);

        // Edit mode copies the stored item into the widgets. A section's switch is checked only
        // when its FilterType is in the item's type set, and a toggle is checked for each value
        // the stored set contains.
        if (editingItemAt > -1)
        {
            // A null item, such as the one returned for a position past the end of the list,
            // leaves the form blank; every block below tests for it.
            Object objItem = getItemByType();
            if (objItem != null)
            {
                if (((Filter) objItem).getFilterType().contains(Filter.FilterType.FT_BAND))
                {
                    ((Switch) findViewById(R.id.switchFilterByBand)).setChecked(true);
                    enableBandFilterButtons(true);

                    if (((Filter) objItem).getBandFilterValue().contains(Filter.Band.B_160M))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByBand160m)).setChecked(true);
                    }
                    if (((Filter) objItem).getBandFilterValue().contains(Filter.Band.B_80M))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByBand80m)).setChecked(true);
                    }
                    if (((Filter) objItem).getBandFilterValue().contains(Filter.Band.B_60M))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByBand60m)).setChecked(true);
                    }
                    if (((Filter) objItem).getBandFilterValue().contains(Filter.Band.B_40M))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByBand40m)).setChecked(true);
                    }
                    if (((Filter) objItem).getBandFilterValue().contains(Filter.Band.B_30M))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByBand30m)).setChecked(true);
                    }
                    if (((Filter) objItem).getBandFilterValue().contains(Filter.Band.B_20M))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByBand20m)).setChecked(true);
                    }
                    if (((Filter) objItem).getBandFilterValue().contains(Filter.Band.B_17M))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByBand17m)).setChecked(true);
                    }
                    if (((Filter) objItem).getBandFilterValue().contains(Filter.Band.B_15M))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByBand15m)).setChecked(true);
                    }
                    if (((Filter) objItem).getBandFilterValue().contains(Filter.Band.B_12M))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByBand12m)).setChecked(true);
                    }
                    if (((Filter) objItem).getBandFilterValue().contains(Filter.Band.B_10M))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByBand10m)).setChecked(true);
                    }
                    if (((Filter) objItem).getBandFilterValue().contains(Filter.Band.B_6M))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByBand6m)).setChecked(true);
                    }
                    if (((Filter) objItem).getBandFilterValue().contains(Filter.Band.B_4M))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByBand4m)).setChecked(true);
                    }
                    if (((Filter) objItem).getBandFilterValue().contains(Filter.Band.B_2M))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByBand2m)).setChecked(true);
                    }
                    if (((Filter) objItem).getBandFilterValue().contains(Filter.Band.B_70CM))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByBand70cm)).setChecked(true);
                    }
                    if (((Filter) objItem).getBandFilterValue().contains(Filter.Band.B_23CM))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByBand23cm)).setChecked(true);
                    }
                }
            }
            if (objItem != null)
            {
                if (((Filter) objItem).getFilterType().contains(Filter.FilterType.FT_MODE))
                {
                    ((Switch) findViewById(R.id.switchFilterByMode)).setChecked(true);
                    enableModeFilterButtons(true);

                    if (((Filter) objItem).getModeFilterValue().contains(Filter.Mode.M_AM))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByModeAm)).setChecked(true);
                    }
                    if (((Filter) objItem).getModeFilterValue().contains(Filter.Mode.M_CW))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByModeCw)).setChecked(true);
                    }
                    if (((Filter) objItem).getModeFilterValue().contains(Filter.Mode.M_DATA))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByModeData)).setChecked(true);
                    }
                    if (((Filter) objItem).getModeFilterValue().contains(Filter.Mode.M_DV))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByModeDv)).setChecked(true);
                    }
                    if (((Filter) objItem).getModeFilterValue().contains(Filter.Mode.M_FM))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByModeFm)).setChecked(true);
                    }
                    if (((Filter) objItem).getModeFilterValue().contains(Filter.Mode.M_SSB))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByModeSsb)).setChecked(true);
                    }
                    if (((Filter) objItem).getModeFilterValue().contains(Filter.Mode.M_OTHER))
                    {
                        ((ToggleButton) findViewById(R.id.toggleButtonFilterByModeOther)).setChecked(true);
                    }
                }
            }
            if (objItem != null)
            {
                if (((Filter) objItem).getFilterType().contains(Filter.FilterType.FT_CALL))
                {
                    ((Switch) findViewById(R.id.switchFilterByCall)).setChecked(true);
                    enableCallFilterEditText(true);

                    ((EditText) findViewById(R.id.editTextFilterByCall)).setText(((Filter) objItem).getCallFilterValue());
                }
            }
            // These three flags choose how much of the cascade one LoadCustomTask restores. For
            // associations, regions and summits the task gets the stored association and region
            // values as strings; for associations and regions it gets the association value and
            // null; for associations alone it gets two nulls. An item without FT_ASSOCIATION loads
            // no lists here.
            boolean mustLoadAssociations
                    = (objItem != null)
                    && ((Filter) objItem).getFilterType().contains(Filter.FilterType.FT_ASSOCIATION);
            boolean mustLoadRegions
                    = (objItem != null)
                    && ((Filter) objItem).getFilterType().contains(Filter.FilterType.FT_REGION);
            boolean mustLoadSummits
                    = (objItem != null)
                    && ((Filter) objItem).getFilterType().contains(Filter.FilterType.FT_SUMMIT);
            if (mustLoadAssociations && mustLoadRegions && mustLoadSummits)
            {
                if (progressDialog != null)
                {
                    progressDialog.show();
                }
                // asyncOperation was set to AO_NONE earlier in onCreate, so on a fresh create this
                // guard lets the task start.
                if (asyncOperation == AsyncOperation.AO_NONE)
                {
                    asyncOperation = AsyncOperation.AO_LOAD_CUSTOM;
                    // The value lists are passed as their toString results; the task decides which
                    // keys come back in the loaded broadcast, and intentReceiver handles each key
                    // it finds.
                    new LoadCustomTask(getApplicationContext()).execute(
                            sotaDbHelper,
                            ((Filter) objItem).getAssociationFilterValue().toString(),
                            ((Filter) objItem).getRegionFilterValue().toString()
                    );
                }
            }
            else if (mustLoadAssociations && mustLoadRegions)
            {
                if (progressDialog != null)
                {
                    progressDialog.show();
                }
                if (asyncOperation == AsyncOperation.AO_NONE)
                {
                    asyncOperation = AsyncOperation.AO_LOAD_CUSTOM;
                    new LoadCustomTask(getApplicationContext()).execute(
                            sotaDbHelper,
                            ((Filter) objItem).getAssociationFilterValue().toString(),
                            null
                    );
                }
            }
            else if (mustLoadAssociations)
            {
                if (progressDialog != null)
                {
                    progressDialog.show();
                }
                if (asyncOperation == AsyncOperation.AO_NONE)
                {
                    asyncOperation = AsyncOperation.AO_LOAD_CUSTOM;
                    new LoadCustomTask(getApplicationContext()).execute(
                            sotaDbHelper,
                            null,
                            null
                    );
                }
            }
            // An action set equal to exactly FA_ACCEPT checks the switch, and one equal to exactly
            // FA_DROP clears it; any other set leaves the switch and summary as the layout set
            // them.
            if (objItem != null)
            {
                if (((Filter) objItem).getFilterAction().equals(EnumSet.of(Filter.FilterAction.FA_ACCEPT)))
                {
                    ((Switch) findViewById(R.id.switchFilterAction)).setChecked(true);
                    ((TextView) findViewById(R.id.textViewActionSummary)).setText(R.string.filter_action_accept);
                }
                else if (((Filter) objItem).getFilterAction().equals(EnumSet.of(Filter.FilterAction.FA_DROP)))
                {
                    ((Switch) findViewById(R.id.switchFilterAction)).setChecked(false);
                    ((TextView) findViewById(R.id.textViewActionSummary)).setText(R.string.filter_action_drop);
                }
            }
            // For notifications only, each alert type in the stored set checks its switch; types
            // not in the set leave their switch as the layout set it.
            if ((objItem != null) && (itemType == ItemType.IT_NOTIFICATION))
            {
                if (((Notification) objItem).getNotificationType().contains(Notification.NotificationType.NT_VIBRATION))
                {
                    ((Switch) findViewById(R.id.switchNotificationVibrate)).setChecked(true);
                }
                if (((Notification) objItem).getNotificationType().contains(Notification.NotificationType.NT_SOUND))
                {
                    ((Switch) findViewById(R.id.switchNotificationRingtone)).setChecked(true);
                }
                if (((Notification) objItem).getNotificationType().contains(Notification.NotificationType.NT_LED))
                {
                    ((Switch) findViewById(R.id.switchNotificationLED)).setChecked(true);
                }
                if (((Notification) objItem).getNotificationType().contains(Notification.NotificationType.NT_READ_ALOUD))
                {
                    ((Switch) findViewById(R.id.switchNotificationReadAloud)).setChecked(true);
                }
            }
        }

        Button buttonFilterPropertiesSave = findViewById(R.id.filterPropertiesSave);
        // Reads the form back into the edited item or a new one. Sections are processed in a fixed
        // order (band, mode, call, association, region, summit), and the first enabled section
        // with no value shows its snack and returns without storing or finishing. Only after every
        // section passes are the type set, the action and the alert types written and the item
        // stored.
        buttonFilterPropertiesSave.setOnClickListener(v ->
        {
            Object objItem;
            // When editing, the object taken from the static list is changed in place before the
            // storage update.
            if (editingItemAt > -1)
            {
                objItem = getItemByType();
            }
            else
            {
                objItem = newItemByType();
            }
            // With a null item, such as one from an out-of-range position, Save does nothing.
            if (objItem == null)
            {
                return;
            }
            // Collects the FilterType of each checked section; an empty set at the end means no
            // section was enabled, and the save is refused.
            EnumSet<Filter.FilterType> filterTypes = EnumSet.noneOf(Filter.FilterType.class);
            if (((Switch) findViewById(R.id.switchFilterByBand)).isChecked())
            {
                filterTypes.add(Filter.FilterType.FT_BAND);
                EnumSet<Filter.Band> bands = EnumSet.noneOf(Filter.Band.class);
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByBand160m)).isChecked())
                {
                    bands.add(Filter.Band.B_160M);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByBand80m)).isChecked())
                {
                    bands.add(Filter.Band.B_80M);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByBand60m)).isChecked())
                {
                    bands.add(Filter.Band.B_60M);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByBand40m)).isChecked())
                {
                    bands.add(Filter.Band.B_40M);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByBand30m)).isChecked())
                {
                    bands.add(Filter.Band.B_30M);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByBand20m)).isChecked())
                {
                    bands.add(Filter.Band.B_20M);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByBand17m)).isChecked())
                {
                    bands.add(Filter.Band.B_17M);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByBand15m)).isChecked())
                {
                    bands.add(Filter.Band.B_15M);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByBand12m)).isChecked())
                {
                    bands.add(Filter.Band.B_12M);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByBand10m)).isChecked())
                {
                    bands.add(Filter.Band.B_10M);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByBand6m)).isChecked())
                {
                    bands.add(Filter.Band.B_6M);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByBand4m)).isChecked())
                {
                    bands.add(Filter.Band.B_4M);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByBand2m)).isChecked())
                {
                    bands.add(Filter.Band.B_2M);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByBand70cm)).isChecked())
                {
                    bands.add(Filter.Band.B_70CM);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByBand23cm)).isChecked())
                {
                    bands.add(Filter.Band.B_23CM);
                }
                // A checked band switch with no band toggled is refused rather than saved as an
                // empty band set.
                if (bands.isEmpty())
                {
                    Utils.showSnack(v,
                            getString(R.string.filter_save_error_no_band));
                    return;
                }
                ((Filter) objItem).setBandFilterValue(bands);
            }
            if (((Switch) findViewById(R.id.switchFilterByMode)).isChecked())
            {
                filterTypes.add(Filter.FilterType.FT_MODE);
                EnumSet<Filter.Mode> modes = EnumSet.noneOf(Filter.Mode.class);
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByModeAm)).isChecked())
                {
                    modes.add(Filter.Mode.M_AM);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByModeCw)).isChecked())
                {
                    modes.add(Filter.Mode.M_CW);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByModeData)).isChecked())
                {
                    modes.add(Filter.Mode.M_DATA);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByModeDv)).isChecked())
                {
                    modes.add(Filter.Mode.M_DV);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByModeFm)).isChecked())
                {
                    modes.add(Filter.Mode.M_FM);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByModeSsb)).isChecked())
                {
                    modes.add(Filter.Mode.M_SSB);
                }
                if (((ToggleButton) findViewById(R.id.toggleButtonFilterByModeOther)).isChecked())
                {
                    modes.add(Filter.Mode.M_OTHER);
                }
                // The same rule for modes: the switch must come with at least one toggled mode.
                if (modes.isEmpty())
                {
                    Utils.showSnack(v,
                            getString(R.string.filter_save_error_no_mode));
                    return;
                }
                ((Filter) objItem).setModeFilterValue(modes);
            }
            if (((Switch) findViewById(R.id.switchFilterByCall)).isChecked())
            {
                filterTypes.add(Filter.FilterType.FT_CALL);

                // Upper-cased here as well because the focus listener runs only when the field
                // loses focus; for example, "xy1z" is saved as "XY1Z".
                editTextFilterByCall.setText(editTextFilterByCall.getText().toString().toUpperCase());

                String call = editTextFilterByCall.getText().toString();
                // Only an empty string is refused; a string of spaces passes this check.
                if (call.isEmpty())
                {
                    Utils.showSnack(v,
                            getString(R.string.filter_save_error_no_call));
                    return;
                }
                ((Filter) objItem).setCallFilterValue(call);
            }
            if (((Switch) findViewById(R.id.switchFilterByAssociation)).isChecked())
            {
                List<String> codes = new ArrayList<>();
                // Each checked row is reduced to the code inside its first brackets. For "[XY]
                // Name", splitting at "[" gives "" and "XY] Name", and splitting the second part
                // at "]" gives "XY". A row with no "[" is stored whole.
                SparseBooleanArray checkedPositions = listViewFilterByAssociation.getCheckedItemPositions();
                for (int i = 0; i < checkedPositions.size(); i++)
                {
                    if (checkedPositions.valueAt(i))
                    {
                        Object listViewItem = listViewFilterByAssociation.getItemAtPosition(checkedPositions.keyAt(i));
                        if (listViewItem != null)
                        {
                            String listViewItemString = listViewItem.toString();
                            String[] parts = listViewItemString.split("\\[");
                            if (parts.length >= 2)
                            {
                                parts = parts[1].split("]");
                                if (parts.length >= 1)
                                {
                                    listViewItemString = parts[0];
                                }
                            }
                            codes.add(listViewItemString);
                        }
                    }
                }
                if (codes.size() <= 0)
                {
                    Utils.showSnack(v,
                            getString(R.string.filter_save_error_no_association));
                    return;
                }
                // FT_ASSOCIATION is added only after at least one code was found, while band, mode
                // and call add their type before validating; in both cases a failed check returns
                // before the type set is written.
                filterTypes.add(Filter.FilterType.FT_ASSOCIATION);
                ((Filter) objItem).setAssociationFilterValue(codes);
            }
            if (((Switch) findViewById(R.id.switchFilterByRegion)).isChecked())
            {
                List<String> codes = new ArrayList<>();
                // Regions use the same code extraction and the same rule of at least one code.
                SparseBooleanArray checkedPositions = listViewFilterByRegion.getCheckedItemPositions();
                for (int i = 0; i < checkedPositions.size(); i++)
                {
                    if (checkedPositions.valueAt(i))
                    {
                        Object listViewItem = listViewFilterByRegion.getItemAtPosition(checkedPositions.keyAt(i));
                        if (listViewItem != null)
                        {
                            String listViewItemString = listViewItem.toString();
                            String[] parts = listViewItemString.split("\\[");
                            if (parts.length >= 2)
                            {
                                parts = parts[1].split("]");
                                if (parts.length >= 1)
                                {
                                    listViewItemString = parts[0];
                                }
                            }
                            codes.add(listViewItemString);
                        }
                    }
                }
                if (codes.size() <= 0)
                {
                    Utils.showSnack(v,
                            getString(R.string.filter_save_error_no_region));
                    return;
                }
                filterTypes.add(Filter.FilterType.FT_REGION);
                ((Filter) objItem).setRegionFilterValue(codes);
            }
            if (((Switch) findViewById(R.id.switchFilterBySummit)).isChecked())
            {
                List<String> codes = new ArrayList<>();
                ListView listViewFilterBySummit = findViewById(R.id.listViewFilterBySummit);
                // Summits use the same code extraction as the two levels above.
                SparseBooleanArray checkedPositions = listViewFilterBySummit.getCheckedItemPositions();
                for (int i = 0; i < checkedPositions.size(); i++)
                {
                    if (checkedPositions.valueAt(i))
                    {
                        Object listViewItem = listViewFilterBySummit.getItemAtPosition(checkedPositions.keyAt(i));
                        if (listViewItem != null)
                        {
                            String listViewItemString = listViewItem.toString();
                            String[] parts = listViewItemString.split("\\[");
                            if (parts.length >= 2)
                            {
                                parts = parts[1].split("]");
                                if (parts.length >= 1)
                                {
                                    listViewItemString = parts[0];
                                }
                            }
                            codes.add(listViewItemString);
                        }
                    }
                }
                if (codes.size() <= 0)
                {
                    Utils.showSnack(buttonFilterPropertiesSave,
                            getString(R.string.filter_save_error_no_summit));
                    return;
                }
                filterTypes.add(Filter.FilterType.FT_SUMMIT);
                ((Filter) objItem).setSummitFilterValue(codes);
            }
            // With no section enabled there is nothing to match on, so the type set is not written
            // and the item is not stored.
            if (filterTypes.isEmpty())
            {
                Utils.showSnack(buttonFilterPropertiesSave,
                        getString(R.string.filter_save_error_no_filter_type));
                return;
            }
            ((Filter) objItem).setFilterType(filterTypes);

            // The action is always written as a one-element set, which is the form the edit path
            // above recognises when the screen is reopened.
            if (((Switch) findViewById(R.id.switchFilterAction)).isChecked())
            {
                ((Filter) objItem).setFilterAction(EnumSet.of(Filter.FilterAction.FA_ACCEPT));
            }
            else
            {
                ((Filter) objItem).setFilterAction(EnumSet.of(Filter.FilterAction.FA_DROP));
            }
            // Alert types are written only for notifications, and an empty set is accepted.
            if (itemType == ItemType.IT_NOTIFICATION)
            {
                EnumSet<Notification.NotificationType> notificationTypes = EnumSet.noneOf(Notification.NotificationType.class);
                if (((Switch) findViewById(R.id.switchNotificationVibrate)).isChecked())
                {
                    notificationTypes.add(Notification.NotificationType.NT_VIBRATION);
                }
                if (((Switch) findViewById(R.id.switchNotificationRingtone)).isChecked())
                {
                    notificationTypes.add(Notification.NotificationType.NT_SOUND);
                }
                if (((Switch) findViewById(R.id.switchNotificationLED)).isChecked())
                {
                    notificationTypes.add(Notification.NotificationType.NT_LED);
                }
                if (((Switch) findViewById(R.id.switchNotificationReadAloud)).isChecked())
                {
                    notificationTypes.add(Notification.NotificationType.NT_READ_ALOUD);
                }
                ((Notification) objItem).setNotificationType(notificationTypes);
            }
            // Uses the same test that chose getItemByType or newItemByType above, so the object
            // taken from the list is updated and a freshly built one is added.
            if (editingItemAt > -1)
            {
                updateItemInDbByType(objItem);
            }
            else
            {
                addItemToDbByType(objItem);
            }

            // Analytics events are logged after the storage call, with one event name per item
            // type.
            switch (itemType)
            {
                case IT_FILTER:
                    if (mFirebaseAnalytics != null)
                    {
                        mFirebaseAnalytics.logEvent(FirebaseEvents.FILTER_SAVE, null);
                    }
                    break;
                case IT_NOTIFICATION:
                    if (mFirebaseAnalytics != null)
                    {
                        mFirebaseAnalytics.logEvent(FirebaseEvents.NOTIFICATION_SAVE, null);
                    }
                    break;
                default:
                    break;
            }

            // Finishing leaves the screen, and onDestroy then unregisters the receiver.
            finish();
        });
    }

    /**
     * Dismisses the wait dialog while the screen is paused; the field still holds the dialog, so a
     * later createProgressDialog keeps it instead of building a new one.
     */
    @Override
    protected void onPause()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * createProgressDialog builds a dialog only when the field is null, so after onCreate has
     * built one this call leaves it unchanged.
     */
    @Override
    protected void onResume()
    {
        createProgressDialog();
        super.onResume();
    }

    /**
     * Matches the registerReceiver call in onCreate; broadcasts are received through pause and
     * stop until this point.
     */
    @Override
    protected void onDestroy()
    {
        unregisterReceiver(intentReceiver);
        super.onDestroy();
    }

    /**
     * Looks up the edited item by editingItemAt in the static list for the current type. A
     * position past either end of the list is logged and gives null, which callers treat as no
     * item.
     */
    private Object getItemByType()
    {
        try
        {
            switch (itemType)
            {
                case IT_FILTER:
                    return FilterUtils.mFilters.get(editingItemAt);
                case IT_NOTIFICATION:
                    return NotificationUtils.mNotifications.get(editingItemAt);
                default:
                    return null;
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            Utils.LogE(getApplicationContext(),
                    TAG,
                    "Index Out Of Bounds Exception exception: " + e.toString());
        }
        return null;
    }

    /**
     * Creates a blank item of the current type for the add path; the save handler fills in the
     * fields it writes before storing the item.
     */
    private Object newItemByType()
    {
        switch (itemType)
        {
            case IT_FILTER:
                return new Filter();
            case IT_NOTIFICATION:
                return new Notification();
            default:
                return null;
        }
    }

    /**
     * Stores changes to an existing item through the utility class for its type; an unexpected
     * type is only logged.
     */
    private void updateItemInDbByType(Object objItem)
    {
        switch (itemType)
        {
            case IT_FILTER:
                FilterUtils.dbUpdate(getApplicationContext(), (Filter) objItem);
                break;
            case IT_NOTIFICATION:
                NotificationUtils.dbUpdate(getApplicationContext(), (Notification) objItem);
                break;
            default:
                Utils.LogE(getApplicationContext(),
                        TAG,
                        "Update failed (invalid item type)");
                break;
        }
    }

    /**
     * Adds a new item through the utility class for its type; an unexpected type is only logged
     * and nothing is stored.
     */
    private void addItemToDbByType(Object objItem)
    {
        switch (itemType)
        {
            case IT_FILTER:
                FilterUtils.dbAdd(getApplicationContext(), (Filter) objItem);
                break;
            case IT_NOTIFICATION:
                NotificationUtils.dbAdd(getApplicationContext(), (Notification) objItem);
                break;
            default:
                Utils.LogE(getApplicationContext(),
                        TAG,
                        "Add failed (invalid item type)");
                break;
        }
    }

    /**
     * Builds the wait dialog once, with the summits database message; later calls keep the
     * existing dialog.
     */
    private void createProgressDialog()
    {
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.please_wait_summits_db));
        }
    }

    /**
     * Enables or disables all fifteen band toggles together without changing their checked state,
     * so toggles picked before the switch was turned off are read again if the switch is turned
     * back on.
     */
    private void enableBandFilterButtons(boolean enabled)
    {
        findViewById(R.id.toggleButtonFilterByBand160m).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByBand80m).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByBand60m).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByBand40m).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByBand30m).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByBand20m).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByBand17m).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByBand15m).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByBand12m).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByBand10m).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByBand6m).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByBand4m).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByBand2m).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByBand70cm).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByBand23cm).setEnabled(enabled);
    }

    /**
     * Does the same for the seven mode toggles.
     */
    private void enableModeFilterButtons(boolean enabled)
    {
        findViewById(R.id.toggleButtonFilterByModeAm).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByModeCw).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByModeData).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByModeDv).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByModeFm).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByModeSsb).setEnabled(enabled);
        findViewById(R.id.toggleButtonFilterByModeOther).setEnabled(enabled);
    }

    /**
     * Only enables or disables the call field; its text is kept while it is disabled.
     */
    private void enableCallFilterEditText(boolean enabled)
    {
        findViewById(R.id.editTextFilterByCall).setEnabled(enabled);
    }

    /**
     * Changes only the enabled state; the switch listeners handle height and visibility.
     */
    private void enableAssociationFilterListView(boolean enabled)
    {
        findViewById(R.id.listViewFilterByAssociation).setEnabled(enabled);
    }

    /**
     * Changes only the region list's enabled state, as for associations.
     */
    private void enableRegionFilterListView(boolean enabled)
    {
        findViewById(R.id.listViewFilterByRegion).setEnabled(enabled);
    }

    /**
     * Changes only the summit list's enabled state, as for the other two levels.
     */
    private void enableSummitFilterListView(boolean enabled)
    {
        findViewById(R.id.listViewFilterBySummit).setEnabled(enabled);
    }
}
