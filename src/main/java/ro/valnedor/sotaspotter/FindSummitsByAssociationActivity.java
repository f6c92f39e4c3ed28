/*
 * Shows a three-step summit browser: associations, then the regions of the chosen association,
 * then the summits of that region. Each step starts a database task (LoadAssociationsTask,
 * LoadRegionsTask, LoadSummitsTask) and shows the progress dialog. The result comes back as a
 * broadcast that intentReceiver turns into spinner or list adapters. Selecting an association
 * fires the listener that loads regions, and selecting a region fires the listener that loads
 * summits, so the chain runs from selection events. The last chosen association and region strings
 * are kept in shared preferences and reselected when a matching entry reappears.
 */
package ro.valnedor.sotaspotter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.db.SotaDatabaseHelper;
import ro.valnedor.sotaspotter.dbtasks.LoadAssociationsTask;
import ro.valnedor.sotaspotter.dbtasks.LoadRegionsTask;
import ro.valnedor.sotaspotter.dbtasks.LoadSummitsTask;
import ro.valnedor.sotaspotter.summits.FindSummitByAssociationSummitsArrayAdapter;
import ro.valnedor.sotaspotter.summits.SummitDetailsActivity;
import ro.valnedor.sotaspotter.summits.SummitUtils;

/**
 * Screen for picking an association and region and listing the summits in that region. The summits
 * can also be opened on the map or one by one in the details screen.
 */
public class FindSummitsByAssociationActivity extends AppCompatActivity {

    private static final String TAG = "FindSummitsByAssociationActivity";

    /**
     * Both preference values hold the full spinner item text, not the part after "] ". Restoring a
     * selection therefore needs an exact string match in the reloaded list.
     */
    private static final String KEY_FIND_SUMMITS_BY_ASSOCIATION_LAST_ASSOCIATION = "find_summits_by_association_last_association";
    private static final String KEY_FIND_SUMMITS_BY_ASSOCIATION_LAST_REGION = "find_summits_by_association_last_region";

    private ProgressDialog progressDialog = null;
    private ListView lvSummits;
    private SharedPreferences preferences = null;
    private final IntentFilter intentFilter = new IntentFilter();
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set to true the first time a summit list arrives, so the map tooltip appears only once per
     * install's preferences.
     */
    private static final String KEY_TIPS_FIND_SUMMITS_BY_ASSOCIATION_MAPS_DONE = "tips_find_summits_by_association_maps_done";
    /**
     * Static, so every instance of this screen shares the helper. onCreate fetches it only while
     * it is still null, and it is passed to each load task.
     */
    private static SotaDatabaseHelper sotaDbHelper;

    /**
     * Registered from onCreate to onDestroy, so a load that finishes while the screen is paused
     * still delivers its list.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        // The three actions match the ones added to intentFilter in onCreate, and each carries an
        // extra of the same name holding an ArrayList of strings.
        @SuppressWarnings("ConstantConditions") // intent.getAction() is checked for null
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.LogD(context, TAG, "Intent received: " + intent.getAction());

            if (intent.getAction() == null) {
                Utils.LogE(context, TAG, "Action is null");
                return;
            }

            // compareTo returning 0 is plain string equality here. An action matching none of the
            // three branches is ignored.
            if (intent.getAction().compareTo("ro.valnedor.sotaspotter.associations.loaded") == 0) {
                if (intent.getExtras() != null) {
                    // Stays -1 unless the remembered association is found in the new list, and -1
                    // skips the restore below.
                    int savedIndex = -1;

                    if (intent.getExtras().containsKey("associations")) {
                        @SuppressWarnings("unchecked") ArrayList<String> associations = (ArrayList<String>) intent.getExtras().get("associations");

                        if (preferences != null) {
                            String association = preferences.getString(KEY_FIND_SUMMITS_BY_ASSOCIATION_LAST_ASSOCIATION, "");
                            if (association != null && !association.isEmpty() && associations != null) {
                                // indexOf gives -1 when the saved text is no longer in the list.
                                // For example, a saved "[A] B" with a list of ["[A] B", "[C] D"]
                                // gives 0.
                                savedIndex = associations.indexOf(association);
                            }
                        }

                        if (associations != null) {
                            ArrayAdapter<String> associationsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, associations);
                            associationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            ((Spinner) findViewById(R.id.spinner_find_summits_by_association)).setAdapter(associationsAdapter);
                            // The region spinner is enabled here too, although it stays empty
                            // until the association listener has loaded regions.
                            enableAssociationFilterSpinner(true);
                            enableRegionFilterSpinner(true);
                            
                            // Changing the selection makes the association listener run for the
                            // restored item, which starts the region load for it.
                            if (savedIndex >= 0) {
                                ((Spinner) findViewById(R.id.spinner_find_summits_by_association)).setSelection(savedIndex);
                            }
                        } else {
                            Utils.LogE(context, TAG, "Invalid associations list");
                        }
                    }

                    // Runs whenever extras exist, even without the "associations" key, so the
                    // dialog is not left up for a reply that has no list. When extras are null,
                    // the branch only logs.
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                } else {
                    Utils.LogE(context, TAG, "Extras is null");
                }
            } else if (intent.getAction().compareTo("ro.valnedor.sotaspotter.regions.loaded") == 0) {
                if (intent.getExtras() != null) {
                    int savedIndex = -1;

                    if (intent.getExtras().containsKey("regions")) {
                        @SuppressWarnings("unchecked") ArrayList<String> regions = (ArrayList<String>) intent.getExtras().get("regions");

                        if (preferences != null) {
                            // Same restore rule as for associations: an empty or missing saved
                            // region skips the lookup.
                            String region = preferences.getString(KEY_FIND_SUMMITS_BY_ASSOCIATION_LAST_REGION, "");
                            if (region != null && !region.isEmpty() && regions != null) {
                                savedIndex = regions.indexOf(region);
                            }
                        }

                        if (regions != null) {
                            ArrayAdapter<String> regionsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, regions);
                            regionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            ((Spinner) findViewById(R.id.spinner_find_summits_by_region)).setAdapter(regionsAdapter);
                            enableRegionFilterSpinner(true);

                            // Selecting the saved region runs the region listener, which loads
                            // that region's summits.
                            if (savedIndex >= 0) {
                                ((Spinner) findViewById(R.id.spinner_find_summits_by_region)).setSelection(savedIndex);
                            }
                        } else {
                            Utils.LogE(context, TAG, "Invalid regions list");
                        }
                    }

                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                } else {
                    Utils.LogE(context, TAG, "Extras is null");
                }
            } else if (intent.getAction().compareTo("ro.valnedor.sotaspotter.summits.loaded") == 0) {
                if (intent.getExtras() != null) {
                    if (intent.getExtras().containsKey("summits")) {
                        @SuppressWarnings("unchecked") ArrayList<String> summitRecords = (ArrayList<String>) intent.getExtras().get("summits");

                        if (summitRecords != null) {
                            // The list rows come from summitRecords, and SummitUtils.mSummits is
                            // handed in as a second source. The clicked position is later passed
                            // on to SummitDetailsActivity.
                            FindSummitByAssociationSummitsArrayAdapter adapter = new FindSummitByAssociationSummitsArrayAdapter(getApplicationContext(), R.layout.find_summit_by_association_summit_view, R.id.find_summit_by_association_summits_list_summit_reference, summitRecords, SummitUtils.mSummits);
                            lvSummits.setAdapter(adapter);
                            lvSummits.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                            // Shows the no_summits view whenever the adapter holds no rows.
                            lvSummits.setEmptyView(findViewById(R.id.no_summits));

                            if (preferences != null && !preferences.getBoolean(KEY_TIPS_FIND_SUMMITS_BY_ASSOCIATION_MAPS_DONE, false)) {
                                // The flag is written before the tooltip is built, so a later list
                                // load never shows it again, even if showing it fails.
                                preferences.edit().putBoolean(KEY_TIPS_FIND_SUMMITS_BY_ASSOCIATION_MAPS_DONE, true).apply();
                                int tooltipBackground = Utils.getTooltipBackgroundColor(context);
                                int tooltipTextColor = Utils.getTooltipTextColor(context);
                                // Anchored to the map action in the toolbar, which
                                // onCreateOptionsMenu inflates.
                                View mapsButtonView = findViewById(R.id.menu_action_find_summits_by_association_view_on_map);

                                SimpleTooltip tooltip = new SimpleTooltip.Builder(context)
                                        .anchorView(mapsButtonView)
                                        .text(R.string.tip_view_summits_on_map)
                                        .backgroundColor(tooltipBackground)
                                        .arrowColor(tooltipBackground)
                                        .textColor(tooltipTextColor)
                                        .gravity(Gravity.BOTTOM)
                                        .animated(true)
                                        .transparentOverlay(false)
                                        .overlayOffset(50.0F)
                                        .build();

                                tooltip.show();
                            }
                        } else {
                            Utils.LogE(context, TAG, "Invalid summits list");
                        }
                    }

                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                } else {
                    Utils.LogE(context, TAG, "Extras is null");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, because views inflated
        // afterwards take their styling from it.
        setTheme(Utils.getCurrentThemeId(getApplicationContext()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_summits_by_association);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        lvSummits = this.findViewById(R.id.find_summit_by_association_summits_list);
        // The row index i is the only data passed, so the details screen has to resolve it against
        // its own summit data.
        lvSummits.setOnItemClickListener((adapterView, view, i, l) -> {
            Intent intent = new Intent(this, SummitDetailsActivity.class);
            intent.putExtra("position", i);
            startActivity(intent);
        });

        // Created before the first show() below. Without it, the load started at the end of
        // onCreate would run with no dialog.
        createProgressDialog();

        intentFilter.addAction("ro.valnedor.sotaspotter.associations.loaded");
        intentFilter.addAction("ro.valnedor.sotaspotter.regions.loaded");
        intentFilter.addAction("ro.valnedor.sotaspotter.summits.loaded");
        // Registering before any task starts means no "loaded" broadcast can arrive unheard.
        registerReceiver(intentReceiver, intentFilter);

        // Both spinners stay disabled until the associations broadcast fills them, which blocks
        // selection on empty adapters.
        enableAssociationFilterSpinner(false);
        enableRegionFilterSpinner(false);

        if (sotaDbHelper == null) {
            sotaDbHelper = SotaDatabaseHelper.getHelper(getApplicationContext());
        }

        Spinner spAssociation = this.findViewById(R.id.spinner_find_summits_by_association);
        spAssociation.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // on selection empty regions dropdown & populate with regions
                        findViewById(R.id.spinner_find_summits_by_region).setEnabled(false);
                        // Clearing the overlay's clickability lets touches reach the region
                        // spinner, where the overlay would otherwise show the "select an
                        // association" toast.
                        findViewById(R.id.view_transparent_region).setClickable(false);

                        // The old region list is replaced with an empty one right away, so regions
                        // of the previous association cannot be picked while the new ones load.
                        ArrayAdapter<String> emptyRegionsAdapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_item, new ArrayList<>());
                        emptyRegionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        ((Spinner) findViewById(R.id.spinner_find_summits_by_region)).setAdapter(emptyRegionsAdapter);

                        if (progressDialog != null) {
                            progressDialog.show();
                        }

                        String association = spAssociation.getSelectedItem() != null ? spAssociation.getSelectedItem().toString() : "";
                        // Only the text after the first "] " goes to the task. For example, "[A]
                        // B" splits into "[A" and "B", and "B" is passed. Items without "] " give
                        // one piece, and then no regions are loaded or saved.
                        String[] associationValues = association.split("] ");

                        if (associationValues.length >= 2) {
                            // Saved only when a load actually starts, so an unparsable item never
                            // replaces the remembered association.
                            preferences.edit().putString(KEY_FIND_SUMMITS_BY_ASSOCIATION_LAST_ASSOCIATION, association).apply();
                            new LoadRegionsTask(getApplicationContext()).execute(sotaDbHelper, associationValues[1]);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        findViewById(R.id.spinner_find_summits_by_region).setEnabled(false);
                        // With nothing selected, the overlay takes clicks and shows the error
                        // toast instead of opening an empty region spinner.
                        findViewById(R.id.view_transparent_region).setClickable(true);
                    }
                }
        );

        Spinner spRegion = this.findViewById(R.id.spinner_find_summits_by_region);
        spRegion.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (progressDialog != null) {
                        progressDialog.show();
                    }

                    // Reads the current association from its spinner, because this listener gets
                    // only the region's position. Both items need the same "] " split to produce a
                    // summit query.
                    String association = ((Spinner) findViewById(R.id.spinner_find_summits_by_association)).getSelectedItem() != null ?
                            ((Spinner) findViewById(R.id.spinner_find_summits_by_association)).getSelectedItem().toString() : "";
                    String region = spRegion.getSelectedItem() != null ? spRegion.getSelectedItem().toString() : "";

                    String[] associationValues = association.split("] ");
                    String[] regionValues = region.split("] ");

                    if (associationValues.length >= 2 && regionValues.length >= 2) {
                        if (mFirebaseAnalytics != null) {
                            // The event carries no parameters, and it is logged only when a summit
                            // query is really issued.
                            mFirebaseAnalytics.logEvent("ss_find_summits_by_association", null);
                        }

                        // save selection to preferences
                        preferences.edit().putString(KEY_FIND_SUMMITS_BY_ASSOCIATION_LAST_REGION, region).apply();

                        // Uses the same split as the association listener: the association part
                        // and region part after "] " become the two query arguments after the
                        // helper.
                        new LoadSummitsTask(getApplicationContext()).execute(sotaDbHelper, associationValues[1], regionValues[1]);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            }
        );

        // The overlay over the region spinner explains why it cannot be opened yet whenever it
        // receives a click.
        View transparentView = this.findViewById(R.id.view_transparent_region);
        transparentView.setOnClickListener(
                view -> showToast(getString(R.string.find_summits_by_association_region_select_error))
        );

        // Covers the first load. Each broadcast branch hides the dialog again.
        if (progressDialog != null) {
            progressDialog.show();
        }

        // Starts the chain. Its broadcast fills the association spinner, whose selection then
        // triggers the region and summit loads.
        new LoadAssociationsTask(getApplicationContext()).execute(sotaDbHelper);
    }

    @Override
    protected void onDestroy() {
        // Paired with registerReceiver in onCreate.
        unregisterReceiver(intentReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Dismissing avoids a leaked window when the activity goes to the background while a load
        // is still showing the dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Builds a dialog only if the field is null; otherwise the existing instance is kept.
        createProgressDialog();
        super.onResume();
    }

    /**
     * Builds the dialog at most once per field value. It cannot be cancelled by the user, so it
     * closes only through hide or dismiss calls in this class.
     */
    private void createProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.please_wait_summits_db));
        }
    }

    private void showToast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        // The root is looked up only so the inflater can apply layout parameters. The inflated
        // view goes to the Toast, not into the screen.
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.toast_layout, findViewById(R.id.toast_layout_root));

        ImageView image = layout.findViewById(R.id.toast_image);
        image.setImageResource(R.drawable.ic_baseline_error_24px);

        TextView messageView = layout.findViewById(R.id.toast_text);
        // The message is parsed as HTML, so markup in the string resource is rendered rather than
        // shown literally.
        messageView.setText(Html.fromHtml(message));

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Enabling does not depend on adapter contents; callers enable only after an adapter has been
     * set.
     */
    private void enableAssociationFilterSpinner(boolean enable) {
        Spinner spAssociation = this.findViewById(R.id.spinner_find_summits_by_association);
        spAssociation.setEnabled(enable);
    }

    private void enableRegionFilterSpinner(boolean enable) {
        Spinner spRegion = this.findViewById(R.id.spinner_find_summits_by_region);
        spRegion.setEnabled(enable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the map action the first-run tooltip points at.
        getMenuInflater().inflate(R.menu.find_summits_by_association, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The map screen gets no extras, so any summit selection it shows is not passed from here.
        if (id == R.id.menu_action_find_summits_by_association_view_on_map) {
            Intent intent = new Intent(this, SummitsMapActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.menu_action_find_summits_by_association_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            // The help page is a bundled asset loaded by URL. HelpActivity reads it from the "url"
            // extra.
            intent.putExtra("url", "file:///android_asset/help/Findsummitsbyassociation.html");
            startActivity(intent);
            return true;
        }

        // Any other item, such as the home button, is handled by the base class.
        return super.onOptionsItemSelected(item);
    }
}
