/*
 * Shows spots from the app's content provider as a list of cards: a CursorLoader reads every spot
 * row, newest first, and a view binder formats each row with a colour-coded age, relative or
 * absolute UTC time, summit reference, frequency with mode, and a points badge. Row taps, the
 * context menu and row buttons start a summit lookup (LoadSummitTask) or a remote delete
 * (DeleteSpotViaInternetTask), or open SendSpotActivity to edit a spot. The tasks report back
 * through broadcasts that the receiver handles: it opens SummitDetailsActivity, or deletes the
 * local row through a content provider batch. The receiver, the sync status listener and the
 * context menu are registered in onResume and removed in onPause, and the progress dialogs are
 * created in onResume before any click can show them.
 */
package ro.valnedor.sotaspotter;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.accounts.GenericAccountService;
import ro.valnedor.sotaspotter.common.db.SotaDatabaseHelper;
import ro.valnedor.sotaspotter.dbtasks.LoadSummitTask;
import ro.valnedor.sotaspotter.provider.SpotsFeedContract;
import ro.valnedor.sotaspotter.sendtasks.DeleteSpotViaInternetTask;
import ro.valnedor.sotaspotter.summits.SummitDetailsActivity;
import ro.valnedor.sotaspotter.summits.SummitUtils;


/**
 * List fragment that owns the spot cursor adapter and acts as the loader callback for the spot
 * query started in onViewCreated.
 */
public class SpotListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "SpotListFragment";

    /**
     * Gets its two actions in onCreate and is used when the receiver is registered in onResume, so
     * only those two broadcasts reach onReceive.
     */
    private final IntentFilter intentFilter = new IntentFilter();

    /**
     * Static, so one helper is shared by every instance of this fragment; it is fetched only while
     * still null and is passed to each LoadSummitTask.
     */
    private static SotaDatabaseHelper sotaDbHelper;
    /**
     * Created lazily in createProgressDialogs, shown just before a summit lookup is started,
     * hidden by the receiver when the lookup broadcast arrives, and dismissed in onPause.
     */
    private ProgressDialog summitsDbProgressDialog = null;
    /**
     * Shown when the user confirms a delete and hidden by the receiver as soon as the
     * delete-completed broadcast arrives, whether the delete failed or succeeded.
     */
    private ProgressDialog deletingSpotProgressDialog = null;

    /**
     * Default shared preferences, set in onCreate; they supply the spot age thresholds, the
     * SOTAwatch username and the password read by this fragment.
     */
    private SharedPreferences preferences = null;

    /**
     * Written by the scroll listener and read by the recycler listener, so that rows reset their
     * expanded state only when they are recycled during a scroll or fling.
     */
    private final AtomicBoolean isScrolling = new AtomicBoolean(false);

    /**
     * Handle to the registered SyncStatusObserver, kept so that the observer can be removed once
     * the fragment is no longer in the foreground.
     */
    private Object mSyncObserverHandle;

    /**
     * Bound to the cursor delivered by the loader; edit, delete and click handlers read spot data
     * by position through getItem.
     */
    private SimpleCursorAdapter mAdapter;

    // These are the spot columns that will be retrieved.
    private static final String[] PROJECTION = {
            "_id",
            "id",
            "timestamp",
            "comments",
            "callsign",
            "associationcode",
            "summitcode",
            "activatorcallsign",
            "activatorname",
            "frequency",
            "mode",
            "summitdetails",
            "highlightcolor",
            "summitpoints"
    };

    /**
     * Cursor column indexes, in the order of PROJECTION: for example "timestamp" is the third
     * entry, so its index is 2. The view binder switches on the cursor column index it receives,
     * so these values must change whenever PROJECTION is reordered.
     */
    private static final int COLUMN_INTERNAL_ID = 0;
    private static final int COLUMN_ID = 1;
    private static final int COLUMN_ACTIVATOR_CALLSIGN = 7;
    private static final int COLUMN_ACTIVATOR_NAME = 8;
    private static final int COLUMN_FREQUENCY = 9;
    private static final int COLUMN_MODE = 10;
    private static final int COLUMN_HIGHLIGHT_COLOR = 12;
    private static final int COLUMN_SUMMIT_POINTS = 13;
    private static final int COLUMN_TIMESTAMP = 2;
    private static final int COLUMN_COMMENTS = 3;
    private static final int COLUMN_CALLSIGN = 4;
    private static final int COLUMN_ASSOCIATION_CODE = 5;
    private static final int COLUMN_SUMMIT_CODE = 6;
    private static final int COLUMN_SUMMIT_DETAILS = 11;

    // Child indexes within the spot row layout
    public static final int SPOT_ROW_AGE_INDEX = 0;
    /**
     * Positions of the children of the row's root ConstraintLayout, used with getChildAt and a
     * cast. If the order of the children in the row layout changes, these values must change too,
     * or the casts fail or pick the wrong view.
     */
    public static final int SPOT_ROW_FREQUENCY_AND_MODE_INDEX = 2;
    public static final int SPOT_ROW_SUMMIT_REFERENCE_INDEX = 3;
    public static final int SPOT_ROW_COMMENTS_INDEX = 6;
    public static final int SPOT_ROW_BUTTON_INDEX = 7;
    public static final int SPOT_ROW_DETAILS_INDEX = 8;
    public static final int SPOT_ROW_POSITION_INDEX = 9;

    // For the cursor adapter, specify which columns go into which views
    private static final String[] FROM_COLUMNS = {
            "id",
            "timestamp",
            "comments",
            "callsign",
            "associationcode",
            "summitcode",
            "activatorcallsign",
            "activatorname",
            "frequency",
            "mode",
            "summitdetails",
            "highlightcolor",
            "summitpoints"
    };

    /**
     * Paired by position with FROM_COLUMNS. An id of 0 finds no view, so that column is not bound
     * by itself; association code and mode are instead read inside the summit-code and frequency
     * cases of the view binder.
     */
    private static final int[] TO_FIELDS = {
            0, // not used
            R.id.spots_row_timestamp,
            R.id.spots_row_comments,
            R.id.spots_row_details_posted_by_value,
            0, // not used
            R.id.spots_row_summit_reference, // it is made of association + summit codes
            R.id.spots_row_activator_callsign,
            R.id.spots_row_details_activator_name_value,
            R.id.spots_row_frequency_and_mode, // it is made of frequency + mode
            0, // not used
            R.id.spots_row_details_summit_details_value,
            0, // not used
            R.id.spots_row_summit_points
    };

    /**
     * Timestamps are parsed first with this pattern, which has milliseconds; if that fails, the
     * pattern without milliseconds below is tried.
     */
    private static final String SPOT_ACTIVATION_DATE_RECEIVE_FORMAT_1 = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static final String SPOT_ACTIVATION_DATE_RECEIVE_FORMAT_2 = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Used only for spots received before the start of the current UTC day; newer spots get an
     * hour:minute and elapsed-time text instead.
     */
    private static final String SPOT_ACTIVATION_DATE_DISPLAY_FORMAT = "dd MMM yyyy HH:mm 'UTC'";

    /**
     * Handles the results of the summit loading and of the spot deletion.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {

        // Runs on the main thread for the two actions registered in onResume; the summit case
        // opens the details screen, and the delete case removes the spot locally once the remote
        // delete has succeeded.
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.LogD(context, TAG, "Intent received: " + intent.getAction());

            // A broadcast with no action throws here instead of falling silently past both cases.
            switch (Objects.requireNonNull(intent.getAction())) {

                // Result of a LoadSummitTask started by this fragment; the task is given this
                // action string so that its result comes back to this receiver.
                case "ro.valnedor.sotaspotter.summit.loaded.for.spots.list":
                    // With no extras the method returns here, before the progress dialog is hidden
                    // below, so the dialog stays on screen.
                    if (intent.getExtras() == null) {
                        Utils.LogE(context, TAG, "Extras is null");
                        return;
                    }
                    if (intent.getExtras().containsKey("summit")) {
                        // The extra is read as an untyped list; only its size is checked here.
                        ArrayList<?> summits = (ArrayList<?>) intent.getExtras().get("summit");

                        // Only a list with exactly one summit opens the details screen, which gets
                        // only position 0 and no summit data in this intent; an empty or longer
                        // list shows the not-in-database message instead.
                        if ((summits != null) && (summits.size() == 1)) {
                            // Creates a new intent (to display the summit details).
                            Intent summitsIntent = new Intent(getActivity(), SummitDetailsActivity.class);
                            summitsIntent.putExtra("position", 0);

                            startActivity(summitsIntent);
                        } else {
                            Utils.LogE(context, TAG, "Invalid summits list or list does not contain just one summit");
                            if (getActivity() != null) {
                                Utils.showSnack(
                                        getActivity().findViewById(R.id.fab_post_spot_or_alert),
                                        getString(R.string.summit_not_in_database));
                            }
                        }
                    }
                    // Reached whether or not the "summit" key was present, so the dialog is hidden
                    // after every lookup that carried extras.
                    if (summitsDbProgressDialog != null) {
                        summitsDbProgressDialog.hide();
                    }
                    break;

                // Sent when a remote delete started by a confirmation dialog has finished; an
                // "error" extra means it failed, otherwise "internal_id" names the local row to
                // remove.
                case "ro.valnedor.sotaspotter.deletespotviainternet.request.completed":
                    Utils.LogD(context, TAG, "  " + "ro.valnedor.sotaspotter.deletespotviainternet.request.completed");

                    // Hidden before the extras are inspected, so the dialog goes away on the error
                    // path and on the success path alike.
                    if (deletingSpotProgressDialog != null) {
                        deletingSpotProgressDialog.hide();
                    }

                    if (intent.getExtras() == null) {
                        Utils.LogE(getContext(), TAG, "Extras is null");
                    } else {
                        if (intent.getExtras().containsKey("error")) {

                            // The server's error text is logged and also shown to the user as is.
                            String errorMessage = intent.getExtras().getString("error");
                            Utils.LogE(context, TAG, "Error deleting spot: " + errorMessage);

                            if (getActivity() != null) {
                                Utils.showSnack(
                                        getActivity().findViewById(R.id.fab_post_spot_or_alert),
                                        errorMessage);
                            }
                        } else {
                            // The local "_id" value that the delete dialog passed to
                            // DeleteSpotViaInternetTask; it is appended to the item URI to address
                            // a single row, for example item URI + "/42".
                            String internalId = intent.getExtras().getString("internal_id");

                            // Creates a list of content provider operations for batch
                            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                            // Building a delete operation using the Uri and the internal id
                            Uri spotUri = SpotsFeedContract.Item.CONTENT_URI.buildUpon()
                                    .appendPath(internalId)
                                    .build();

                            // The local row is removed only after the remote delete reported no
                            // error, so a failed remote delete leaves the spot in the list.
                            Utils.LogI(getContext(),TAG, "Scheduling delete: " + spotUri);

                            ContentProviderOperation deleteOperation = ContentProviderOperation.newDelete(spotUri).build();

                            // Adding the operation to the operations list
                            operations.add(deleteOperation);

                            // Applying the delete operation to the Content Provider
                            try {
                                // If the fragment is detached, getContext() returns null and the
                                // NullPointerException is caught below, so the local row is not
                                // deleted.
                                ContentResolver contentResolver = getContext().getContentResolver();
                                // The batch goes to the provider by the app's authority string;
                                // this single delete could also be a plain delete call, but the
                                // batch form is what the provider receives here.
                                contentResolver.applyBatch("ro.valnedor.sotaspotter", operations);
                                // Notifies observers of the list URI so that a cursor watching it
                                // can requery and drop the deleted row.
                                contentResolver.notifyChange(
                                        SpotsFeedContract.Item.CONTENT_URI, null, false);
                            } catch (NullPointerException e) {
                                Utils.LogE(getContext(),TAG, "Null pointer exception: " + e.getMessage());
                            } catch (RemoteException e) {
                                Utils.LogE(getContext(),TAG, "Remote exception: " + e.getMessage());
                            } catch (OperationApplicationException e) {
                                Utils.LogE(getContext(),TAG, "Operation application exception: " + e.getMessage());
                            }

                            // Clears the batch list; it is local and is discarded when the method
                            // returns.
                            operations.clear();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * When the system calls this, fill in the IntentFilter
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is called first, as the fragment lifecycle requires, before preferences
        // and the helper are set up.
        super.onCreate(savedInstanceState);

        // Gets the default shared preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Because the field is static, later instances reuse the helper obtained by the first one.
        if (sotaDbHelper == null) {
            sotaDbHelper = SotaDatabaseHelper.getHelper(getActivity());
        }

        // Both actions must be in the filter before onResume registers the receiver, or their
        // broadcasts are never delivered.
        intentFilter.addAction("ro.valnedor.sotaspotter.summit.loaded.for.spots.list");
        intentFilter.addAction("ro.valnedor.sotaspotter.deletespotviainternet.request.completed");
    }

    /**
     * When the system calls this, create the sync account
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Called on every attach; the account needs to exist before the sync status observer
        // queries sync state for it in onResume.
        SyncUtils.CreateSyncAccount(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no activity nothing below runs, so no adapter, empty text or loader is set up for
        // this view.
        if (getActivity() == null) {
            Utils.LogE(getContext(), TAG, "onViewCreated(): invalid activity.");
            return;
        }

        // Removes the dividers between adjacent CardView items
        getListView().setDivider(null);

        // ListView calls this when a row view moves to the recycle heap; the reset makes sure that
        // a reused card does not show another spot's expanded details.
        getListView().setRecyclerListener(recycledView -> {
            if (getActivity() == null) {
                Utils.LogE(getContext(), TAG, "setRecyclerListener(): invalid activity.");
                return;
            }

            // Items recycled while the list is scrolling get their expanded state reset;
            // nothing is done when the list is idle
            if (!isScrolling.get()) {
                // While the list is idle a recycled view keeps its expanded or collapsed state as
                // it is.
                return;
            }

            // Constraint Layout
            ConstraintLayout constraintLayout = ((ConstraintLayout) ((CardView) recycledView).getChildAt(0));

            // Find and get the Buttons
            ConstraintLayout buttonsLayout = (ConstraintLayout)constraintLayout.getChildAt(SPOT_ROW_BUTTON_INDEX);

            // Find and get the Details
            ConstraintLayout detailsLayout = (ConstraintLayout)constraintLayout.getChildAt(SPOT_ROW_DETAILS_INDEX);

            // Find and get the top TextViews
            TextView frequencyAndModeTextView = (TextView) constraintLayout.getChildAt(SPOT_ROW_FREQUENCY_AND_MODE_INDEX);
            TextView summitReferenceTextView = (TextView) constraintLayout.getChildAt(SPOT_ROW_SUMMIT_REFERENCE_INDEX);
            TextView commentsTextView = (TextView) constraintLayout.getChildAt(SPOT_ROW_COMMENTS_INDEX);

            // Revert back to default possible changes
            // Hide the details layout
            detailsLayout.setVisibility(View.GONE);

            // Use default ellipsis at the end
            frequencyAndModeTextView.setEllipsize(TextUtils.TruncateAt.END);
            // The summit reference and comment views get the default end ellipsis back as well, in
            // case expanding the row changed them.
            summitReferenceTextView.setEllipsize(TextUtils.TruncateAt.END);
            commentsTextView.setEllipsize(TextUtils.TruncateAt.END);

            // Get the Expand/Collapse button
            ImageView expandCollapseImageView = (ImageView) buttonsLayout.getChildAt(0);

            // Set the appropriate drawable - expand
            expandCollapseImageView.setImageDrawable(AppCompatResources.getDrawable(
                    recycledView.getContext(), R.drawable.ic_baseline_expand_more_24px));
        });

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Any non-idle state, whether the finger is on the list or it is flinging, counts
                // as scrolling.
                isScrolling.set(scrollState != SCROLL_STATE_IDLE);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Initialize the adapter
        mAdapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.activity_spots_list_row,
                null,
                FROM_COLUMNS, TO_FIELDS,
                0);

        // Called for each column that has a target view; returning true means the binder has set
        // the view itself, returning false lets the adapter bind the column as plain text.
        mAdapter.setViewBinder((boundView, cursor, columnIndex) -> {
            // Get the root
            ConstraintLayout rootLayout = (ConstraintLayout)boundView.getParent();

            // Set only on the timestamp path, from the chosen display format.
            String timestampFormatted;

            switch (columnIndex) {
                // The timestamp column does three jobs: it stores the row position, colours the
                // age view, and writes the formatted time.
                case COLUMN_TIMESTAMP:

                    // Save the item position
                    TextView myPositionTextView = (TextView) rootLayout.getChildAt(SPOT_ROW_POSITION_INDEX);
                    // The cursor position is stored as text in a child view so that
                    // onEditSpotClicked and onDeleteSpotClicked can later parse it and fetch the
                    // same cursor row from the adapter.
                    myPositionTextView.setText(String.valueOf(cursor.getPosition()));

                    // Find and get the top TextViews
                    TextView ageTextView = (TextView) rootLayout.getChildAt(SPOT_ROW_AGE_INDEX);

                    // The view at SPOT_ROW_AGE_INDEX gets its background colour from the spot's age
                    // below.
                    TextViewCompat.setTextAppearance(ageTextView, Utils.getCurrentThemeTextSizeStyleId(boundView.getContext(), 2));

                    // Both thresholds are in minutes and come from settings, with defaults from
                    // SettingsActivity.
                    int spotsLatestAge = preferences.getInt("list_preference_spots_latest_age", SettingsActivity.DEFAULT_LATEST_SPOTS_AGE);
                    int spotsOlderAge =
                            preferences.getInt(
                                    "list_preference_spots_older_age",
                                    SettingsActivity.DEFAULT_OLDER_SPOTS_AGE);

                    // Minutes to milliseconds; for example 5 minutes becomes 5 * 60 * 1000 =
                    // 300000 ms.
                    final long spotsMillisLatestAge = spotsLatestAge * 60 * 1000;
                    final long spotsMillisOlderAge = spotsOlderAge * 60 * 1000;

                    String timestamp = cursor.getString(columnIndex);
                    Date receivedDateTime = null;

                    // A new formatter is built on each bind; it is in US locale and UTC, so the
                    // stored value is read as UTC regardless of the device settings.
                    SimpleDateFormat spotActivationTimestampReceive =
                            new SimpleDateFormat(SPOT_ACTIVATION_DATE_RECEIVE_FORMAT_1, Locale.US);

                    spotActivationTimestampReceive.setTimeZone(TimeZone.getTimeZone("UTC"));

                    // Try to parse the timestamp, assuming it has milliseconds
                    try {
                        // A failure here is not logged; it only leaves receivedDateTime null so
                        // that the second pattern is tried.
                        receivedDateTime = spotActivationTimestampReceive.parse(timestamp);
                    } catch (ParseException e) {
                        // Falls back to the format without milliseconds below
                    }

                    // If the value also fails to parse without milliseconds, the catch below logs
                    // it and the age colour and time text of the row are left unchanged.
                    try {
                        if (receivedDateTime == null) {
                            spotActivationTimestampReceive = new SimpleDateFormat(SPOT_ACTIVATION_DATE_RECEIVE_FORMAT_2, Locale.US);

                            spotActivationTimestampReceive.setTimeZone(TimeZone.getTimeZone("UTC"));

                            receivedDateTime = spotActivationTimestampReceive.parse(timestamp);
                        }

                        // A timestamp in the future gives a negative value, which falls under the
                        // latest-age bucket and later shows as "just now".
                        long elapsedMillis = System.currentTimeMillis() - receivedDateTime.getTime();

                        // With the latest age at 5 and the older age at 15 minutes: a spot 3
                        // minutes old is red, a spot 10 minutes old is orange, and a spot 20
                        // minutes old is grey.
                        if (elapsedMillis <= spotsMillisLatestAge) {
                            ageTextView.setBackgroundColor(
                                    getResources().getColor(android.R.color.holo_red_light));
                        } else if (elapsedMillis <= spotsMillisOlderAge) {
                            ageTextView.setBackgroundColor(
                                    getResources().getColor(android.R.color.holo_orange_light));
                        } else {
                            ageTextView.setBackgroundColor(
                                    getResources().getColor(android.R.color.darker_gray));
                        }

                        // Whole minutes, rounded down by integer division; for example 179999 ms
                        // gives 2 minutes.
                        long elapsedMinutes = elapsedMillis / 1000 / 60;

                        SimpleDateFormat spotActivationTimestampFormatted;

                        // Start of the current day in UTC
                        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
                        // Taken together with the next three lines, this truncates the calendar to
                        // midnight of the current UTC day, the boundary between relative and
                        // absolute display.
                        today.set(Calendar.HOUR_OF_DAY, 0);
                        today.set(Calendar.MINUTE, 0);
                        today.set(Calendar.SECOND, 0);
                        today.set(Calendar.MILLISECOND, 0);

                        // Spots received today in UTC show hour:minute and an elapsed count; older
                        // ones show the full day, month, year and time.
                        if (receivedDateTime.after(today.getTime())) {
                            // Display the UTC hour and minutes and the elapsed time
                            if (elapsedMinutes < 60) {
                                // The count is written into a quoted literal of the pattern: 0
                                // minutes gives "HH:mm UTC (just now)", 1 gives "(1 minute ago)",
                                // 42 gives "(42 minutes ago)".
                                if (elapsedMinutes == 0) {
                                    spotActivationTimestampFormatted =
                                            new SimpleDateFormat("HH:mm' UTC (just now)'", Locale.US);
                                } else if (elapsedMinutes == 1) {
                                    spotActivationTimestampFormatted =
                                            new SimpleDateFormat("HH:mm' UTC ('" + elapsedMinutes + "' minute ago)'", Locale.US);
                                } else {
                                    spotActivationTimestampFormatted =
                                            new SimpleDateFormat("HH:mm' UTC ('" + elapsedMinutes + "' minutes ago)'", Locale.US);

                                }
                            } else {
                                // elapsedMinutes / 60 is long division, so it is already rounded
                                // down before Math.round: 119 minutes gives 1 and "1 hour ago",
                                // while 120 minutes gives "2 hours ago".
                                if (Math.round(elapsedMinutes / 60) == 1) {
                                    spotActivationTimestampFormatted =
                                            new SimpleDateFormat("HH:mm' UTC ('" + Math.round(elapsedMinutes / 60) + "' hour ago)'", Locale.US);
                                } else {
                                    spotActivationTimestampFormatted =
                                            new SimpleDateFormat("HH:mm' UTC ('" + Math.round(elapsedMinutes / 60) + "' hours ago)'", Locale.US);
                                }
                            }
                        } else {
                            spotActivationTimestampFormatted = new SimpleDateFormat(SPOT_ACTIVATION_DATE_DISPLAY_FORMAT, Locale.US);
                        }

                        // Output is in UTC as well, which matches the "UTC" literal in every
                        // pattern above.
                        spotActivationTimestampFormatted.setTimeZone(TimeZone.getTimeZone("UTC"));

                        timestampFormatted = spotActivationTimestampFormatted.format(receivedDateTime);

                        TextView timestampTextView = (TextView)boundView;

                        // Set smaller text appearance
                        TextViewCompat.setTextAppearance(timestampTextView, Utils.getCurrentThemeTextSizeStyleId(boundView.getContext(), -2));

                        // The text appearance is set before the text, and this view always gets
                        // the smaller style.
                        timestampTextView.setText(timestampFormatted);
                    } catch (ParseException ex) {
                        Utils.LogE(boundView.getContext(), TAG, "Parse exception: " + ex.getMessage());
                    }
                    // True is returned even after a parse failure, so the adapter never writes the
                    // raw timestamp into the view.
                    return true;

                case COLUMN_COMMENTS:
                    // Comments are shown as stored, in the smaller text style; row expansion can
                    // change their ellipsis, which the recycler listener resets.
                    String comments = cursor.getString(columnIndex);

                    TextView commentsTextView = (TextView)boundView;
                    commentsTextView.setText(comments);

                    // Set smaller text appearance
                    TextViewCompat.setTextAppearance(commentsTextView, Utils.getCurrentThemeTextSizeStyleId(boundView.getContext(), -2));

                    return true;

                // These three columns are shown as plain text with no style change.
                case COLUMN_CALLSIGN:
                case COLUMN_ACTIVATOR_NAME:
                case COLUMN_SUMMIT_DETAILS:
                    String text = cursor.getString(columnIndex);

                    TextView textView = (TextView)boundView;
                    textView.setText(text);

                    return true;

                case COLUMN_ACTIVATOR_CALLSIGN:
                    String activatorCallsign = cursor.getString(columnIndex);

                    TextView activatorCallsignTextView = (TextView)boundView;
                    activatorCallsignTextView.setText(activatorCallsign);

                    // Set the text appearance and make it bold
                    TextViewCompat.setTextAppearance(activatorCallsignTextView, Utils.getCurrentThemeTextSizeStyleId(boundView.getContext(), 1));
                    // Bold is applied after the text appearance, because setting an appearance can
                    // replace the typeface.
                    activatorCallsignTextView.setTypeface(null, Typeface.BOLD);

                    return true;

                case COLUMN_SUMMIT_CODE:

                    // The association code column has no view of its own, so it is read here and
                    // joined with the summit code; for example "ABC" and "XY-001" give
                    // "ABC/XY-001".
                    String associationCode = cursor.getString(COLUMN_ASSOCIATION_CODE);

                    String summitCode = cursor.getString(columnIndex);

                    TextView summitReferenceTextView = (TextView)boundView;
                    // This is the same "association/summit" text that onSummitDetailsClicked later
                    // reads back and passes to LoadSummitTask as the summit reference.
                    summitReferenceTextView.setText(String.format("%s/%s", associationCode, summitCode));

                    // Set the text appearance and make it bold
                    TextViewCompat.setTextAppearance(summitReferenceTextView, Utils.getCurrentThemeTextSizeStyleId(boundView.getContext(), 1));
                    summitReferenceTextView.setTypeface(null, Typeface.BOLD);

                    return true;

                case COLUMN_FREQUENCY:
                    // Mode has no view of its own and is read by its fixed index; for example
                    // "14.062" and "CW" give "14.062 CW".
                    String frequency = cursor.getString(columnIndex);
                    String mode = cursor.getString(COLUMN_MODE);

                    TextView frequencyAndModeTextView = (TextView)boundView;
                    frequencyAndModeTextView.setText(String.format("%s %s", frequency, mode));

                    // Set the text appearance
                    TextViewCompat.setTextAppearance(frequencyAndModeTextView, Utils.getCurrentThemeTextSizeStyleId(boundView.getContext(), 1));

                    return true;

                case COLUMN_SUMMIT_POINTS:
                    // Points are kept as a string and passed to SummitUtils, which returns both
                    // the badge text and its colour.
                    String summitPoints = cursor.getString(columnIndex);

                    TextView summitPointsTextView = (TextView)boundView;

                    // Set smaller text appearance
                    TextViewCompat.setTextAppearance(summitPointsTextView, Utils.getCurrentThemeTextSizeStyleId(boundView.getContext(), -2));

                    summitPointsTextView.setTextColor(Color.BLACK);
                    // The badge background must be a GradientDrawable, or this cast throws; it is
                    // recoloured per spot with setColor.
                    GradientDrawable gd = (GradientDrawable) summitPointsTextView.getBackground();

                    summitPointsTextView.setText(SummitUtils.GetSummitPointsText(boundView.getContext(), summitPoints, getResources()));
                    gd.setColor(SummitUtils.GetSummitPointsColor(boundView.getContext(), summitPoints));

                    return true;
            }

            // Any other column index falls back to the adapter's default text binding.
            return false;
        });

        // The adapter starts with no cursor; rows appear once the loader delivers data to
        // onLoadFinished.
        setListAdapter(mAdapter);

        // Set the text when the list is empty
        setEmptyText(getText(R.string.no_spots));

        // Create a new Loader
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * When the system calls this, register the broadcast receiver, the sync status observer
     * and the context menu
     */
    @Override
    public void onResume() {
        // Registered as not exported, so only broadcasts from this app reach the receiver; onPause
        // unregisters it.
        if (getActivity() != null) {
            ContextCompat.registerReceiver(
                    getActivity(), intentReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Dialogs are created here rather than in onCreate and reused while their fields stay
        // non-null, so later clicks always find a dialog to show.
        createProgressDialogs();

        // The observer is run once right away and only then registered, so the sync state is read
        // even if no change event arrives.
        super.onResume();

        // Watch for sync state changes
        mSyncStatusObserver.onStatusChanged(0);

        // Only changes to pending and active sync state notify the observer.
        final int mask =
                ContentResolver.SYNC_OBSERVER_TYPE_PENDING |
                ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE;
        // The returned handle is the only way to remove the listener, so it is kept until onPause.
        mSyncObserverHandle = ContentResolver.addStatusChangeListener(mask, mSyncStatusObserver);

        // Long presses on rows open the menu built in onCreateContextMenu; onPause unregisters it.
        registerForContextMenu(getListView());
    }

    /**
     * When the system calls this, unregister the broadcast receiver, the sync status observer
     * and the context menu
     */
    @Override
    public void onPause() {
        // onPause undoes the work of onResume: the menu, the receiver, the dialogs and the sync
        // listener.
        unregisterForContextMenu(getListView());

        if (getActivity() != null) {
            getActivity().unregisterReceiver(intentReceiver);
        }

        // Dismissed rather than only hidden, so no dialog window stays attached to a paused
        // activity; the fields are kept, so createProgressDialogs does not build new ones.
        if (summitsDbProgressDialog != null) {
            summitsDbProgressDialog.dismiss();
        }

        if (deletingSpotProgressDialog != null) {
            deletingSpotProgressDialog.dismiss();
        }

        super.onPause();

        // The handle is cleared after removal so that a second pause does not remove the same
        // listener again.
        if (mSyncObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
            mSyncObserverHandle = null;
        }
    }

    /**
     * Observer for the sync adapter status. {@link #onStatusChanged(int)} is not called on the
     * UI thread, so the sync state is queried on the UI thread.
     */
    private final SyncStatusObserver mSyncStatusObserver =
            new SyncStatusObserver() {
                /** Callback invoked with the sync adapter status changes. */
                @Override
                public void onStatusChanged(int which) {
                    // The observer can fire after the fragment has lost its activity; then the
                    // status check is skipped.
                    if (getActivity() == null) {
                        Utils.LogE(getContext(), TAG, "onStatusChanged(): invalid activity.");
                        return;
                    }
                    // The sync status is read on the UI thread, because this callback does not
                    // arrive there.
                    getActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Both checks are made for the app's sync account and the
                                    // app's provider authority.
                                    Account account = GenericAccountService.GetAccount("ro.valnedor.sotaspotter.account");

                                    // The boolean results of both queries are not stored or used
                                    // by this method.
                                    ContentResolver.isSyncActive(
                                            account, "ro.valnedor.sotaspotter");

                                    ContentResolver.isSyncPending(
                                            account, "ro.valnedor.sotaspotter");
                                }
                            });
                }
            };

    /**
     * Each dialog is built only when its field is null. Both are indeterminate and cannot be
     * cancelled by the user, so each closes only through the receiver or onPause.
     */
    private void createProgressDialogs() {
        if (summitsDbProgressDialog == null) {
            // Uses the current activity as the window context, so this needs the fragment to be
            // attached, as it is in onResume.
            summitsDbProgressDialog = new ProgressDialog(getActivity());
            summitsDbProgressDialog.setCancelable(false);
            summitsDbProgressDialog.setIndeterminate(true);
            summitsDbProgressDialog.setMessage(getString(R.string.please_wait_summits_db));
        }

        if (deletingSpotProgressDialog == null) {
            deletingSpotProgressDialog = new ProgressDialog(getActivity());
            deletingSpotProgressDialog.setCancelable(false);
            deletingSpotProgressDialog.setIndeterminate(true);
            deletingSpotProgressDialog.setMessage(getString(R.string.deleting_spot));
        }
    }

    /**
     * Called when a new Loader needs to be created
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sort order: descending by UTC timestamp
        String sortOrder = "timestamp desc";

        // No selection or arguments, so every spot row is loaded with the PROJECTION columns,
        // newest timestamp first; the column order here is what the COLUMN_ constants index.
        return new CursorLoader(
                requireActivity(),
                SpotsFeedContract.Item.CONTENT_URI,
                PROJECTION,
                null,
                null,
                sortOrder);
    }

    /**
     * Successful query.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Put the result Cursor in the adapter for the ListView
        mAdapter.changeCursor(data);
    }

    // Set the Cursor to null, removing the reference to it.
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor means the adapter no longer holds data that the loader is about to
        // close.
        mAdapter.changeCursor(null);
    }

    /**
     * A tap on a collapsed card looks up its summit; taps on a card whose details are expanded are
     * ignored.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // First let's see whether we click on an active item or not
        // Get the root Constraint Layout
        ConstraintLayout constraintLayout = ((ConstraintLayout) ((CardView) v).getChildAt(0));

        // Get the details layout
        ConstraintLayout detailsLayout = (ConstraintLayout) constraintLayout.getChildAt(SPOT_ROW_DETAILS_INDEX);

        // An expanded card absorbs the tap so that taps inside it do not also start a summit
        // lookup.
        if (detailsLayout.getVisibility() == View.VISIBLE) {
            // ignore this click
            return;
        }

        // proceed with the click
        super.onListItemClick(l, v, position, id);

        // Get the item at the position clicked
        Cursor cursor = (Cursor) mAdapter.getItem(position);

        // Retrieve the summit details
        String associationCode = cursor.getString(COLUMN_ASSOCIATION_CODE);
        String summitCode = cursor.getString(COLUMN_SUMMIT_CODE);

        // Both codes must be present; if either is null no task starts and no dialog is shown.
        if ((associationCode != null) && (summitCode != null)) {
            if (summitsDbProgressDialog != null) {
                summitsDbProgressDialog.show();
            }

            // The task gets the helper, the "association/summit" reference and the broadcast
            // action that onReceive handles; the dialog shown above stays up until that broadcast
            // arrives.
            new LoadSummitTask(getActivity())
                    .execute(
                            sotaDbHelper,
                            String.format("%s/%s", associationCode, summitCode),
                            "ro.valnedor.sotaspotter.summit.loaded.for.spots.list");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The menu is inflated fresh for every long press, so the username check below runs on
        // each opening.
        MenuInflater inflater = new MenuInflater(getContext());
        inflater.inflate(R.menu.spots_list_context_menu, menu);

        // Set a click listener to be displayed to the user for settings not completed
        MenuItem.OnMenuItemClickListener listener = item -> {
            if (getActivity() != null) {
                Utils.showSnack(
                        getActivity().findViewById(R.id.fab_post_spot_or_alert),
                        getString(R.string.send_spot_error_username_not_set));
            }
            return true;
        };

        MenuItem editSpotMenuItem = menu.findItem(R.id.spots_list_context_menu_action_edit);
        MenuItem deleteSpotMenuItem = menu.findItem(R.id.spots_list_context_menu_action_delete);

        // Edit and delete need a SOTAwatch username; the check is made when the menu is built
        // rather than when an item is chosen.
        String username = preferences.getString("edittext_sotawatch_username", "");
        // Disable Edit and Delete functionality if the username has not been set up
        if (username == null || username.isEmpty()) {
            // A click listener that returns true consumes the click, so for these two items
            // onContextItemSelected is not called and only the snack is shown.
            Utils.LogW(getContext(), TAG, "The SOTAwatch3 username has not been set; disabling Edit and Delete options");
            editSpotMenuItem.setOnMenuItemClickListener(listener);
            deleteSpotMenuItem.setOnMenuItemClickListener(listener);
        }
    }

    /**
     * Works on the cursor row under the long-pressed list position; each branch returns true once
     * it has handled its item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // info.position is the list position of the pressed row, which is also the adapter
        // position used to fetch the cursor.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        Cursor item = (Cursor)mAdapter.getItem(info.position);

        int itemId = menuItem.getItemId();
        // Same lookup as a row tap: both codes are needed, and the result arrives later by
        // broadcast.
        if (itemId == R.id.spots_list_context_menu_action_summit_details) {
            // Retrieve the summit details
            String associationCode = item.getString(COLUMN_ASSOCIATION_CODE);
            String summitCode = item.getString(COLUMN_SUMMIT_CODE);

            if ((associationCode != null) && (summitCode != null)) {
                if (summitsDbProgressDialog != null) {
                    summitsDbProgressDialog.show();
                }

                // The reference is joined with a slash, the same shape that the tap and button
                // paths build.
                new LoadSummitTask(getActivity())
                        .execute(
                                sotaDbHelper,
                                associationCode + "/" + summitCode,
                                "ro.valnedor.sotaspotter.summit.loaded.for.spots.list");
            }
            return true;
        }
        // Reached only when a username is set, because otherwise the listener set in
        // onCreateContextMenu consumes the click; the extras carry the remote spot id and the
        // fields that the edit screen prefills.
        if (itemId == R.id.spots_list_context_menu_action_edit) {
            Utils.LogI(getContext(), TAG, "Updating spot");

            String spotId = item.getString(COLUMN_ID);
            String activatorCallsign = item.getString(COLUMN_ACTIVATOR_CALLSIGN);
            String associationCode = item.getString(COLUMN_ASSOCIATION_CODE);
            String summitCode = item.getString(COLUMN_SUMMIT_CODE);
            String frequency = item.getString(COLUMN_FREQUENCY);
            String mode = item.getString(COLUMN_MODE);
            String comments = item.getString(COLUMN_COMMENTS);

            // Create an intent and pass the extra (spot details)
            Intent sendSpotIntent = new Intent(getActivity(), SendSpotActivity.class);

            // Mandatory
            sendSpotIntent.putExtra("editspot", true);
            sendSpotIntent.putExtra("id", spotId);
            sendSpotIntent.putExtra("callsign", activatorCallsign);
            sendSpotIntent.putExtra("associationcode", associationCode);
            sendSpotIntent.putExtra("summitcode", summitCode);
            sendSpotIntent.putExtra("frequency", frequency);
            sendSpotIntent.putExtra("mode", mode);
            // Optional
            sendSpotIntent.putExtra("comments", comments);

            startActivity(sendSpotIntent);
            return true;
        }
        // The remote delete is started only after the user confirms in the dialog; the local row
        // is removed later by the receiver.
        if (itemId == R.id.spots_list_context_menu_action_delete) {
            if (getContext() == null) {
                Utils.LogE(getContext(), TAG, "R.id.spots_list_context_menu_action_delete: invalid context.");
                return true;
            }

            // The local "_id" goes to the task as its last argument, and the remote "id" is what
            // the server deletes; the receiver later deletes the local row named by the
            // "internal_id" extra.
            String internalId = item.getString(COLUMN_INTERNAL_ID);
            String spotId = item.getString(COLUMN_ID);

            // Display a confirmation dialog to the user
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.spots_list_context_menu_delete)
                    .setMessage(getContext().getString(R.string.spots_list_delete_confirmation))
                    .setIcon(R.drawable.ic_baseline_error_24px)
                    .setPositiveButton(R.string.yes, (dialog, whichButton) -> {

                        // The dialog stays up until the delete-completed broadcast hides it or
                        // onPause dismisses it.
                        if (deletingSpotProgressDialog != null) {
                            deletingSpotProgressDialog.show();
                        }

                        // Delete the spot remotely first
                        new DeleteSpotViaInternetTask(getContext())
                                .execute(
                                        spotId,
                                        preferences.getString("edittext_sotawatch_username", ""),
                                        preferences.getString("edittext_sotawatch_password", ""),
                                        internalId);
                    })
                    .setNegativeButton(R.string.no, null).show();
            return true;
        }
        // Items this fragment does not recognise are passed to the base class as options items.
        return super.onOptionsItemSelected(menuItem);
    }

    // ***********************************************************************************************
    // Click callbacks
    //

    void onSummitDetailsClicked(View view) {

        // The button's grandparent is the row's root layout, and its summit reference child holds
        // the "association/summit" text written by the view binder.
        TextView textView = (TextView)((ConstraintLayout)view.getParent().getParent()).getChildAt(SPOT_ROW_SUMMIT_REFERENCE_INDEX);
        CharSequence text = textView.getText();

        // Non-null text, including an empty string, starts the lookup; the result comes back
        // through the summit-loaded broadcast.
        if (text != null) {
            if (summitsDbProgressDialog != null) {
                summitsDbProgressDialog.show();
            }

            new LoadSummitTask(getActivity())
                    .execute(
                            sotaDbHelper,
                            text,
                            "ro.valnedor.sotaspotter.summit.loaded.for.spots.list");
        }
    }

    /**
     * Called from a row button; it finds the spot by the position text the view binder stored in
     * the hidden child view, then opens the edit screen with the same extras as the context menu.
     */
    void onEditSpotClicked(View view) {
        if (getActivity() == null) {
            Utils.LogE(getContext(), TAG, "onEditSpotClicked(): invalid activity.");
            return;
        }

        // Get the index to retrieve the data at
        int cursorPosition = Integer.parseInt((String) ((TextView) ((ConstraintLayout) view.getParent().getParent()).getChildAt(SPOT_ROW_POSITION_INDEX)).getText());
        // Get the item at the position clicked
        Cursor spot = (Cursor) mAdapter.getItem(cursorPosition);

        // A position text that is not a number would already have thrown in the parse above; the
        // cursor row at that position is the one whose fields are read below.
        Utils.LogI(getContext(), TAG, "Updating spot");

        String spotId = spot.getString(COLUMN_ID);
        String activatorCallsign = spot.getString(COLUMN_ACTIVATOR_CALLSIGN);
        String associationCode = spot.getString(COLUMN_ASSOCIATION_CODE);
        String summitCode = spot.getString(COLUMN_SUMMIT_CODE);
        String frequency = spot.getString(COLUMN_FREQUENCY);
        String mode = spot.getString(COLUMN_MODE);
        String comments = spot.getString(COLUMN_COMMENTS);

        // Unlike the context menu, which swaps in a click listener, this path checks the username
        // itself after reading the row and shows the same message when none is set.
        String username = preferences.getString("edittext_sotawatch_username", "");
        // Validate that the username has been set
        if (username == null || username.isEmpty()) {
            Utils.LogE(getContext(), TAG, "The SOTAwatch3 username has not been set; cannot edit spot");
            Utils.showSnack(
                    requireActivity().findViewById(R.id.fab_post_spot_or_alert),
                    getString(R.string.send_spot_error_username_not_set));
        } else {
            // Create an intent and pass the extra (spot details)
            Intent sendSpotIntent = new Intent(getActivity(), SendSpotActivity.class);

            // Mandatory
            sendSpotIntent.putExtra("editspot", true);
            // The remote spot id is what the edit screen works on; the local "_id" is not passed.
            sendSpotIntent.putExtra("id", spotId);
            sendSpotIntent.putExtra("callsign", activatorCallsign);
            sendSpotIntent.putExtra("associationcode", associationCode);
            sendSpotIntent.putExtra("summitcode", summitCode);
            sendSpotIntent.putExtra("frequency", frequency);
            sendSpotIntent.putExtra("mode", mode);
            // Optional
            sendSpotIntent.putExtra("comments", comments);

            startActivity(sendSpotIntent);
        }
    }

    /**
     * Like onEditSpotClicked, this finds the row by its stored position and checks the username,
     * then asks for confirmation before starting the remote delete.
     */
    void onDeleteSpotClicked(View view) {
        if (getActivity() == null) {
            Utils.LogE(getContext(), TAG, "onDeleteSpotClicked(): invalid activity.");
            return;
        }

        // Get the index to retrieve the data at
        int cursorPosition = Integer.parseInt((String) ((TextView) ((ConstraintLayout) view.getParent().getParent()).getChildAt(SPOT_ROW_POSITION_INDEX)).getText());
        // Get the item at the position clicked
        Cursor spot = (Cursor) mAdapter.getItem(cursorPosition);

        // Without a username no dialog opens and the row is left untouched.
        String username = preferences.getString("edittext_sotawatch_username", "");
        // Validate that the username has been set
        if (username == null || username.isEmpty()) {
            Utils.LogE(getContext(), TAG, "The SOTAwatch3 username has not been set; cannot delete spot");
            Utils.showSnack(
                    requireActivity().findViewById(R.id.fab_post_spot_or_alert),
                    getString(R.string.send_spot_error_username_not_set));
        } else {
            // Both ids are captured before the dialog opens, so confirmation uses the values of
            // this row even if the adapter changes meanwhile.
            String internalId = spot.getString(COLUMN_INTERNAL_ID);
            String spotId = spot.getString(COLUMN_ID);

            // Display a confirmation dialog to the user
            new AlertDialog.Builder(view.getContext())
                    .setTitle(R.string.spots_list_context_menu_delete)
                    .setMessage(view.getContext().getString(R.string.spots_list_delete_confirmation))
                    .setIcon(R.drawable.ic_baseline_error_24px)
                    .setPositiveButton(R.string.yes, (dialog, whichButton) -> {

                        // Same flow as the context menu delete: the dialog is shown, the remote
                        // delete runs with the stored credentials, and the receiver later removes
                        // the local row named by internalId.
                        if (deletingSpotProgressDialog != null) {
                            deletingSpotProgressDialog.show();
                        }

                        // Delete the spot
                        Utils.LogI(getContext(), TAG, "Deleting spot");

                        // Need to delete remotely first
                        new DeleteSpotViaInternetTask(getContext())
                                .execute(
                                        spotId,
                                        preferences.getString("edittext_sotawatch_username", ""),
                                        preferences.getString("edittext_sotawatch_password", ""),
                                        internalId);
                    })
                    .setNegativeButton(R.string.no, null).show();
        }
    }
}
