/*
 * Shows SOTA activation alerts from the app's content provider in a list, grouped under UTC day
 * headers, and lets the user open a summit's details or edit and delete an alert. A CursorLoader
 * queries the alerts sorted by dateactivated ascending and hands each new cursor to the nested
 * adapter. The view binder fills every row and caches, per cursor position, whether the row
 * carries a day header. Summit lookups and remote deletes run as tasks whose results come back as
 * broadcasts to intentReceiver, which is registered in onResume and unregistered in onPause; the
 * progress dialogs are shown before each task and hidden when its broadcast arrives.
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

import androidx.annotation.NonNull;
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
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.accounts.GenericAccountService;
import ro.valnedor.sotaspotter.common.db.SotaDatabaseHelper;
import ro.valnedor.sotaspotter.dbtasks.LoadSummitTask;
import ro.valnedor.sotaspotter.provider.AlertsFeedContract;
import ro.valnedor.sotaspotter.sendtasks.DeleteAlertViaInternetTask;
import ro.valnedor.sotaspotter.summits.SummitDetailsActivity;
import ro.valnedor.sotaspotter.summits.SummitUtils;

/**
 * Acts as the callbacks for loader 0, so every cursor the loader produces, or its reset, goes
 * straight into mAdapter.changeCursor.
 */
public class AlertListFragment extends ListFragment implements
    LoaderManager.LoaderCallbacks<Cursor> {
  private static final String TAG = "AlertListFragment";
  /**
   * Display pattern: two-digit day, abbreviated English month, four-digit year, 24-hour time, then
   * the literal text UTC. It is always formatted in the UTC zone.
   */
  private static final String ALERT_ACTIVATION_DATE_DISPLAY_FORMAT = "dd MMM yyyy HH:mm 'UTC'";
  /**
   * Stored dates are tried against this pattern, which has milliseconds, first; if it fails,
   * FORMAT_2, which has none, is tried. Both are read as UTC.
   */
  static final String ALERT_ACTIVATION_DATE_RECEIVE_FORMAT_1 = "yyyy-MM-dd'T'HH:mm:ss.SSS";
  static final String ALERT_ACTIVATION_DATE_RECEIVE_FORMAT_2 = "yyyy-MM-dd'T'HH:mm:ss";
  /**
   * The order of these names fixes the cursor column indexes, so it must stay in step with the
   * COLUMN_ constants below.
   */
  private static final String[] PROJECTION = new String[]{
      "_id", // 0
      "id", // 1
      "timestamp", // 2
      "dateactivated", // 3
      "associationcode", // 4
      "summitcode", // 5
      "summitdetails", // 6
      "postercallsign", // 7
      "activatingcallsign", // 8
      "activatorname", // 9
      "frequency", // 10
      "comments", // 11
      "summitpoints" // 12
  };
  /**
   * Column positions in PROJECTION. The view binder receives the cursor's own column index, and it
   * equals these values because the cursor is built from PROJECTION.
   */
  private static final int COLUMN_INTERNAL_ID = 0;
  private static final int COLUMN_ID = 1;
  private static final int COLUMN_TIME_STAMP = 2;
  private static final int COLUMN_DATE_ACTIVATED = 3;
  private static final int COLUMN_ASSOCIATION_CODE = 4;
  private static final int COLUMN_SUMMIT_CODE = 5;
  private static final int COLUMN_SUMMIT_DETAILS = 6;
  private static final int COLUMN_POSTER_CALLSIGN = 7;
  private static final int COLUMN_ACTIVATING_CALLSIGN = 8;
  private static final int COLUMN_ACTIVATOR_NAME = 9;
  private static final int COLUMN_FREQUENCY = 10;
  private static final int COLUMN_COMMENTS = 11;
  private static final int COLUMN_SUMMIT_POINTS = 12;
  /**
   * Paired element by element with TO_FIELDS; _id is queried but bound to no view.
   */
  private static final String[] FROM_COLUMNS = new String[]{
      "id",
      "timestamp",
      "dateactivated",
      "associationcode",
      "summitcode",
      "summitdetails",
      "postercallsign",
      "activatingcallsign",
      "activatorname",
      "frequency",
      "comments",
      "summitpoints"};
  /**
   * A 0 entry gives the column no row view of its own; the association code is shown instead by
   * being joined into the summit reference in the summit-code case.
   */
  private static final int[] TO_FIELDS = new int[]{
      0,
      0,
      R.id.alerts_row_date_activated,
      0,
      R.id.alerts_row_summit_reference,
      R.id.alerts_row_details_summit_details_value,
      R.id.alerts_row_details_posted_by_value,
      R.id.alerts_row_activating_callsign,
      R.id.alerts_row_details_activator_name_value,
      R.id.alerts_row_frequency,
      R.id.alerts_row_comments,
      R.id.alerts_row_summit_points};
  /**
   * Child positions inside the inner row layout, the ConstraintLayout inside the row's CardView.
   * The casts throughout this class depend on them, so they must follow the child order of
   * activity_alerts_list_row.
   */
  public static final int ALERT_ROW_DATE_ACTIVATED_INDEX = 0;
  public static final int ALERT_ROW_FREQUENCY_AND_MODE_INDEX = 1;
  public static final int ALERT_ROW_SUMMIT_REFERENCE_INDEX = 2;
  public static final int ALERT_ROW_COMMENTS_INDEX = 5;
  public static final int ALERT_ROW_BUTTON_INDEX = 6;
  public static final int ALERT_ROW_DETAILS_INDEX = 7;
  /**
   * This child holds the row's cursor position as text; the date binder writes it and the edit and
   * delete button handlers parse it back.
   */
  public static final int ALERT_ROW_POSITION_INDEX = 8;
  /**
   * Static, so one helper is shared by every instance of the fragment; it is fetched only the
   * first time onCreate runs.
   */
  private static SotaDatabaseHelper sotaDbHelper;
  private final IntentFilter intentFilter = new IntentFilter();
  /**
   * Handle returned by ContentResolver.addStatusChangeListener in onResume; it is cleared in
   * onPause so the listener is removed only once.
   */
  private Object mSyncObserverHandle;
  private ProgressDialog summitsDbProgressDialog = null;
  private ProgressDialog deletingAlertProgressDialog = null;
  private SharedPreferences preferences = null;
  /**
   * Written by the scroll listener and read by the recycler listener, so rows are collapsed only
   * when they leave the screen during a scroll.
   */
  private final AtomicBoolean isScrolling = new AtomicBoolean(false);
  private AlertsListCursorAdapter mAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sotaDbHelper == null) {
      sotaDbHelper = SotaDatabaseHelper.getHelper(getActivity());
    }
    // Both actions are the completion broadcasts of the summit lookup and the remote delete;
    // intentReceiver switches on exactly these two strings.
    intentFilter.addAction("ro.valnedor.sotaspotter.summit.loaded.for.alerts.list");
    intentFilter.addAction("ro.valnedor.sotaspotter.deletealertviainternet.request.completed");
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // Runs on every attach, before the list is built, so the sync account exists before the loader
    // and the sync observer use it.
    SyncUtils.CreateSyncAccount(context);
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (getActivity() == null) {
      Utils.LogE(getContext(), TAG, "onViewCreated(): invalid activity.");
      return;
    }
    getListView().setDivider(null);
    // A row sent to the scrap heap is reset to its collapsed look so a recycled view never shows
    // another alert's expanded details.
    getListView().setRecyclerListener(rowView -> {
      if (getActivity() == null) {
        Utils
            .LogE(getContext(), TAG, "onMovedToScrapHeap(): invalid activity.");
        return;
      }

      // Rows scrapped while the list is idle keep their current state untouched.
      if (!isScrolling.get()) {
        return;
      }
      // Root layout child 0 is the day-header card and child 1 is the CardView whose child 0 is
      // the inner row holding the ALERT_ROW_ children.
      ConstraintLayout row = (ConstraintLayout) ((CardView) ((ConstraintLayout) rowView).getChildAt(1)).getChildAt(0);
      ConstraintLayout btnRow = (ConstraintLayout) row.getChildAt(ALERT_ROW_BUTTON_INDEX);
      ConstraintLayout details = (ConstraintLayout) row.getChildAt(ALERT_ROW_DETAILS_INDEX);
      TextView frequencyAndMode = (TextView) row.getChildAt(ALERT_ROW_FREQUENCY_AND_MODE_INDEX);
      TextView summitReference = (TextView) row.getChildAt(ALERT_ROW_SUMMIT_REFERENCE_INDEX);
      TextView comments = (TextView) row.getChildAt(ALERT_ROW_COMMENTS_INDEX);
      details.setVisibility(View.GONE);
      frequencyAndMode.setEllipsize(TextUtils.TruncateAt.END);
      summitReference.setEllipsize(TextUtils.TruncateAt.END);
      comments.setEllipsize(TextUtils.TruncateAt.END);
      ImageView btnDetails = (ImageView) btnRow.getChildAt(0);
      // Puts back the expand-more icon on the first child of the button row, which matches the
      // collapsed details.
      btnDetails.setImageDrawable(AppCompatResources.getDrawable(rowView.getContext(), R.drawable.ic_baseline_expand_more_24px));
    });
    getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Any state other than idle, whether touch scrolling or a fling, counts as scrolling.
        isScrolling.set(!(scrollState == SCROLL_STATE_IDLE));
      }

      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      }
    });
    // Starts with no cursor, so the row-state arrays stay null until onLoadFinished delivers data
    // through changeCursor.
    mAdapter = new AlertsListCursorAdapter(
        getActivity(),
        R.layout.activity_alerts_list_row,
        null,
        FROM_COLUMNS,
        TO_FIELDS,
        0);
    // Every branch returns true, so SimpleCursorAdapter never applies its default text binding;
    // columns without a case, such as id and timestamp, also fall through to the final return
    // true.
    mAdapter.setViewBinder((view1, cursor, columnIndex) -> {
      int position = cursor.getPosition();
      switch (columnIndex) {
        // Left blank on purpose; the summit-code case reads this column and shows it as the prefix
        // of the reference.
        case COLUMN_ASSOCIATION_CODE: {
          return true;
        }
        case COLUMN_ACTIVATOR_NAME: {
          String activatorName = cursor.getString(columnIndex);
          ((TextView) view1).setText(activatorName);
          return true;
        }
        case COLUMN_ACTIVATING_CALLSIGN: {
          String activatingCallsign = cursor.getString(columnIndex);
          TextView activatingCallsignTextView = ((TextView) view1);
          activatingCallsignTextView.setText(activatingCallsign);
          // The extra argument to getCurrentThemeTextSizeStyleId, 1 here and -2 for smaller
          // fields, selects the size step relative to the theme's text size.
          TextViewCompat.setTextAppearance(activatingCallsignTextView, Utils.getCurrentThemeTextSizeStyleId(view1.getContext(), 1));
          activatingCallsignTextView.setTypeface(null, Typeface.BOLD);
          return true;
        }
        case COLUMN_POSTER_CALLSIGN: {
          String postedBy = cursor.getString(columnIndex);
          TextView postedByTextView = ((TextView) view1);
          postedByTextView.setText(postedBy);
          return true;
        }
        case COLUMN_FREQUENCY: {
          String frequency = cursor.getString(columnIndex);
          TextView frequencyTextView = ((TextView) view1);
          frequencyTextView.setText(frequency);
          TextViewCompat.setTextAppearance(frequencyTextView, Utils.getCurrentThemeTextSizeStyleId(view1.getContext(), 1));
          return true;
        }
        case COLUMN_COMMENTS: {
          String comments = cursor.getString(columnIndex);
          TextView commentsTextView = ((TextView) view1);
          commentsTextView.setText(comments);
          TextViewCompat.setTextAppearance(commentsTextView, Utils.getCurrentThemeTextSizeStyleId(view1.getContext(), -2));
          return true;
        }
        // Besides the date, this case stores the cursor position in the hidden position view and
        // decides whether the row shows its day header.
        case COLUMN_DATE_ACTIVATED: {
          String dateActivated = cursor.getString(columnIndex);

          ConstraintLayout allTheChildren = (ConstraintLayout) view1.getParent();
          TextView viewPosition = (TextView) allTheChildren.getChildAt(ALERT_ROW_POSITION_INDEX);
          viewPosition.setText(String.valueOf(cursor.getPosition()));

          SimpleDateFormat dateParse = new SimpleDateFormat(ALERT_ACTIVATION_DATE_RECEIVE_FORMAT_1, Locale.US);
          dateParse.setTimeZone(TimeZone.getTimeZone("UTC"));
          // Stays null when the millisecond format cannot parse the value, which triggers the
          // second attempt below.
          Date date = null;
          try {
            date = dateParse.parse(dateActivated);
          } catch (ParseException ignored) {
          }
          // If the second format also fails, the ParseException lands in the catch at the end,
          // which shows N/A and leaves the header card as it was.
          try {
            if (date == null) {
              dateParse = new SimpleDateFormat(ALERT_ACTIVATION_DATE_RECEIVE_FORMAT_2, Locale.US);
              dateParse.setTimeZone(TimeZone.getTimeZone("UTC"));
              date = dateParse.parse(dateActivated);
            }
            dateParse = new SimpleDateFormat(ALERT_ACTIVATION_DATE_DISPLAY_FORMAT, Locale.US);
            dateParse.setTimeZone(TimeZone.getTimeZone("UTC"));
            String activationDate = dateParse.format(date);
            TextView dateActivatedTextView = (TextView) view1;
            dateActivatedTextView.setText(activationDate);
            TextViewCompat.setTextAppearance(dateActivatedTextView, Utils.getCurrentThemeTextSizeStyleId(view1.getContext(), -2));
            // Three parents up from the date view is the root row layout, whose child 0 is the
            // header card.
            CardView headerCard = (CardView) ((ConstraintLayout) view1
                .getParent()
                .getParent()
                .getParent())
                .getChildAt(0);
            TextView headerCardTextView = (TextView) headerCard.getChildAt(0);
            boolean showHeader = false;
            // A row whose state is already known reuses it. UNKNOWN, which is 0 and the default of
            // a new int array, falls to the default branch, which works out the state once per
            // cursor.
            switch (mAdapter.mRowStates[position]) {
              case AlertsListCursorAdapter.ROW_STATE_HAS_HEADER: {
                headerCard.setVisibility(View.VISIBLE);
                showHeader = true;
                break;
              }
              case AlertsListCursorAdapter.ROW_STATE_REGULAR: {
                headerCard.setVisibility(View.GONE);
                break;
              }
              default: {
                // Rows are grouped by UTC calendar day. A header is shown where this day string
                // differs from prevDate, the day of the row before in the cursor. Because the
                // loader sorts by dateactivated ascending, each day's header lands on its first
                // row.
                dateParse = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                dateParse.setTimeZone(TimeZone.getTimeZone("UTC"));
                String dateStr = dateParse.format(date);
                // Both stored formats begin with the UTC day, yyyy-MM-dd.
                SimpleDateFormat dayParse = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                dayParse.setTimeZone(TimeZone.getTimeZone("UTC"));
                // moveToPrevious moves the shared cursor, and dayParse reads only the leading
                // yyyy-MM-dd of the earlier row's value. A value there that does not start that
                // way throws ParseException, and the catch below then overwrites this row's date
                // with N/A.
                mAdapter.prevDate = cursor.moveToPrevious() ? dateParse.format(dayParse.parse(cursor.getString(columnIndex))) : null;
                // Restores the cursor to this row, because SimpleCursorAdapter goes on reading
                // later columns such as summit code and frequency from the same cursor; without
                // this they would show the previous alert's data. At position 0, moveToPrevious
                // returns false and leaves the cursor before the first row, so this step is needed
                // there too.
                cursor.moveToPosition(position);
                // The first row always opens a group.
                if (position == 0) {
                  mAdapter.mRowHeaders[position] = dateStr;
                  showHeader = true;
                  mAdapter.mRowStates[position] = AlertsListCursorAdapter.ROW_STATE_HAS_HEADER;
                } else if ((mAdapter.prevDate == null) || (!mAdapter.prevDate.equals(dateStr))) {
                  mAdapter.mRowHeaders[position] = dateStr;
                  showHeader = true;
                  mAdapter.mRowStates[position] = AlertsListCursorAdapter.ROW_STATE_HAS_HEADER;
                } else {
                  showHeader = false;
                  mAdapter.mRowStates[position] = AlertsListCursorAdapter.ROW_STATE_REGULAR;
                }
                break;
              }
            }
            // Also runs for cached HAS_HEADER rows, which take their text from mRowHeaders as
            // stored when the state was first worked out.
            if (showHeader) {
              headerCard.setVisibility(View.VISIBLE);
              headerCardTextView.setText(mAdapter.mRowHeaders[position]);
            } else {
              headerCard.setVisibility(View.GONE);
            }
          } catch (ParseException ex) {
            Utils.LogE(view1.getContext(), TAG, "Parse exception: " + ex.getMessage());
            TextView dateActivatedTextView = (TextView) view1;
            dateActivatedTextView.setText("N/A");
            TextViewCompat.setTextAppearance(dateActivatedTextView, Utils.getCurrentThemeTextSizeStyleId(view1.getContext(), -2));
          }
          return true;
        }
        case COLUMN_SUMMIT_CODE: {
          String summitCode = cursor.getString(columnIndex);
          // Joins association and summit code with a slash, so association AB and code CD-012 show
          // as AB/CD-012; onSummitDetailsClicked later reads this text back as the lookup key.
          String summitReference = cursor.getString(COLUMN_ASSOCIATION_CODE) + "/" + summitCode;
          TextView summitReferenceTextView = ((TextView) view1);
          summitReferenceTextView.setText(summitReference);
          TextViewCompat.setTextAppearance(summitReferenceTextView, Utils.getCurrentThemeTextSizeStyleId(view1.getContext(), 1));
          summitReferenceTextView.setTypeface(null, Typeface.BOLD);
          return true;
        }
        case COLUMN_SUMMIT_DETAILS: {
          String summitDetails = cursor.getString(columnIndex);
          TextView summitDetailsTextView = ((TextView) view1);
          summitDetailsTextView.setText(summitDetails);
          return true;
        }
        case COLUMN_SUMMIT_POINTS: {
          String points = cursor.getString(columnIndex);
          TextView pointsTextView = ((TextView) view1);
          pointsTextView.setText(points);
          TextViewCompat.setTextAppearance(pointsTextView, Utils.getCurrentThemeTextSizeStyleId(view1.getContext(), -2));
          // The raw points text is set first and then replaced by GetSummitPointsText; the view's
          // background must be a GradientDrawable, whose fill color comes from the points value.
          pointsTextView.setTextColor(Color.BLACK);
          GradientDrawable drawable = (GradientDrawable) pointsTextView.getBackground();
          pointsTextView.setText(SummitUtils.GetSummitPointsText(view1.getContext(), points, getResources()));
          drawable.setColor(SummitUtils.GetSummitPointsColor(view1.getContext(), points));
          return true;
        }
      }
      return true;
    });
    setListAdapter(mAdapter);
    // Shown by ListFragment whenever the cursor has no rows.
    setEmptyText(getText(R.string.no_alerts));
    // Creates loader 0 or reconnects to an existing one, which calls onCreateLoader and later
    // onLoadFinished.
    LoaderManager.getInstance(this).initLoader(0, null, this);
  }

  @Override
  public void onResume() {
    // Registered as not exported, so it takes only broadcasts from this app; onPause unregisters
    // it under the same activity check.
    if (getActivity() != null) {
      ContextCompat.registerReceiver(getActivity(), intentReceiver, intentFilter,
          ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    // Created once per fragment instance and reused, since the receiver only hides them and never
    // drops them.
    createProgressDialogs();
    super.onResume();
    // Runs the observer once right away so the current sync state is checked before any change
    // arrives.
    mSyncStatusObserver.onStatusChanged(0);
    final int mask = ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE |
        ContentResolver.SYNC_OBSERVER_TYPE_PENDING;
    mSyncObserverHandle = ContentResolver.addStatusChangeListener(mask, mSyncStatusObserver);
    // Registered on each resume and unregistered first thing in onPause, so the list has a context
    // menu only while the fragment is resumed.
    registerForContextMenu(getListView());
  }

  @Override
  public void onPause() {
    unregisterForContextMenu(getListView());
    if (getActivity() != null) {
      getActivity().unregisterReceiver(intentReceiver);
    }
    // Dismissed so no modal dialog stays on screen while the fragment is paused; the objects are
    // kept and shown again later.
    if (summitsDbProgressDialog != null) {
      summitsDbProgressDialog.dismiss();
    }
    if (deletingAlertProgressDialog != null) {
      deletingAlertProgressDialog.dismiss();
    }
    super.onPause();
    if (mSyncObserverHandle != null) {
      ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
      mSyncObserverHandle = null;
    }
  }

  /**
   * Both dialogs are indeterminate and cannot be cancelled, so each stays up until the matching
   * broadcast hides it or onPause dismisses it.
   */
  private void createProgressDialogs() {
    if (summitsDbProgressDialog == null) {
      summitsDbProgressDialog = new ProgressDialog(getActivity());
      summitsDbProgressDialog.setCancelable(false);
      summitsDbProgressDialog.setIndeterminate(true);
      summitsDbProgressDialog.setMessage(getString(R.string.please_wait_summits_db));
    }
    if (deletingAlertProgressDialog == null) {
      deletingAlertProgressDialog = new ProgressDialog(getActivity());
      deletingAlertProgressDialog.setCancelable(false);
      deletingAlertProgressDialog.setIndeterminate(true);
      deletingAlertProgressDialog.setMessage(getString(R.string.deleting_alert));
    }
  }

  @NonNull
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // No selection, so every stored alert is loaded; the ascending sort on dateactivated is what
    // makes the day headers appear on the first row of each day.
    return new CursorLoader(requireActivity(), AlertsFeedContract.Item.CONTENT_URI,
        PROJECTION, null, null,
        "dateactivated asc");
  }

  @Override
  public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
    // changeCursor, overridden below, also throws away the cached header states for the old
    // cursor.
    mAdapter.changeCursor(data);
  }

  @Override
  public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    mAdapter.changeCursor(null);
  }

  @Override
  public void onListItemClick(ListView listView, View itemView, int position, long id) {
    // Walks the same view path as the recycler listener to reach the details block.
    ConstraintLayout row = (ConstraintLayout) ((CardView) ((ConstraintLayout) itemView).getChildAt(1)).getChildAt(0);
    ConstraintLayout details = (ConstraintLayout) row.getChildAt(ALERT_ROW_DETAILS_INDEX);
    // A click on a row whose details are showing does nothing, so the summit lookup runs only from
    // a collapsed row.
    if (details.getVisibility() == View.VISIBLE) {
      return;
    }
    super.onListItemClick(listView, itemView, position, id);
    // getItem returns the adapter's cursor moved to this position, so the column reads below
    // belong to the clicked alert.
    Cursor cursor = (Cursor) mAdapter.getItem(position);
    String associationCode = cursor.getString(COLUMN_ASSOCIATION_CODE);
    String summitCode = cursor.getString(COLUMN_SUMMIT_CODE);
    if ((associationCode != null) && (summitCode != null)) {
      if (summitsDbProgressDialog != null) {
        summitsDbProgressDialog.show();
      }
      // The lookup key is association/summit; the action string is the broadcast the task sends
      // when done, handled by intentReceiver, which then hides the dialog shown above.
      new LoadSummitTask(getActivity()).execute(sotaDbHelper,
          String.format("%s/%s", associationCode, summitCode),
          "ro.valnedor.sotaspotter.summit.loaded.for.alerts.list");
    }
  }

  /**
   * The menu is built fresh on each long press, so the username check below reflects the current
   * preference value.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = new MenuInflater(getContext());
    inflater.inflate(R.menu.alerts_list_context_menu, menu);
    // Returning true consumes the click, so when no username is set, edit and delete never reach
    // onContextItemSelected and only show the snackbar.
    MenuItem.OnMenuItemClickListener listener = item -> {
      if (getActivity() != null) {
        Utils.showSnack(getActivity().findViewById(R.id.fab_post_spot_or_alert),
            getString(R.string.send_alert_error_username_not_set));
      }
      return true;
    };
    MenuItem editAlertMenuItem = menu.findItem(R.id.alerts_list_context_menu_action_edit);
    MenuItem deleteAlertMenuItem = menu.findItem(R.id.alerts_list_context_menu_action_delete);
    // The empty-string default means an unset preference takes the same path as an empty one.
    String username = preferences.getString("edittext_sotawatch_username", "");
    if ((username == null) || (username.isEmpty())) {
      Utils.LogW(getContext(), TAG, "The SOTAwatch3 username has not been set; disabling Edit and " +
          "Delete options");
      editAlertMenuItem.setOnMenuItemClickListener(listener);
      deleteAlertMenuItem.setOnMenuItemClickListener(listener);
    }
  }

  @Override
  public boolean onContextItemSelected(@NonNull MenuItem item) {
    AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // info.position is the list position of the long-pressed row, which getItem maps to the
    // matching cursor row.
    Cursor cursor = (Cursor) mAdapter.getItem(info.position);
    int itemId = item.getItemId();
    if (itemId == R.id.alerts_list_context_menu_action_summit_details) {
      String associationCode = cursor.getString(COLUMN_ASSOCIATION_CODE);
      String summitCode = cursor.getString(COLUMN_SUMMIT_CODE);
      if ((associationCode != null) && (summitCode != null)) {
        if (summitsDbProgressDialog != null) {
          summitsDbProgressDialog.show();
        }
        new LoadSummitTask(getActivity()).execute(sotaDbHelper,
            (associationCode + "/" + summitCode),
            "ro.valnedor.sotaspotter.summit.loaded.for.alerts.list");
      }
      return true;
    }
    // The extras carry every field of the alert so SendAlertActivity opens in edit mode with them
    // filled in.
    if (itemId == R.id.alerts_list_context_menu_action_edit) {
      Utils.LogI(getContext(), TAG, "Updating alert");
      String alertId = cursor.getString(COLUMN_ID);
      String callsign = cursor.getString(COLUMN_ACTIVATING_CALLSIGN);
      String activatorName = cursor.getString(COLUMN_ACTIVATOR_NAME);
      String associationCode = cursor.getString(COLUMN_ASSOCIATION_CODE);
      String summitCode = cursor.getString(COLUMN_SUMMIT_CODE);
      String frequency = cursor.getString(COLUMN_FREQUENCY);
      String dateActivated = cursor.getString(COLUMN_DATE_ACTIVATED);
      String comments = cursor.getString(COLUMN_COMMENTS);
      Intent intent = new Intent(getActivity(), SendAlertActivity.class);
      intent.putExtra("editalert", true);
      intent.putExtra("id", alertId);
      intent.putExtra("callsign", callsign);
      intent.putExtra("name", activatorName);
      intent.putExtra("associationcode", associationCode);
      intent.putExtra("summitcode", summitCode);
      intent.putExtra("frequency_and_mode", frequency);
      intent.putExtra("date_activated", dateActivated);
      intent.putExtra("comments", comments);
      startActivity(intent);
      return true;
    }
    if (itemId == R.id.alerts_list_context_menu_action_delete) {
      if (getContext() == null) {
        Utils.LogE(getContext(), TAG, "R.id.alerts_list_context_menu_action_delete: invalid" +
            " context.");
        return true;
      }
      // Two ids are kept: the local _id, which names the provider row, and the remote id, which
      // names the alert for the delete request.
      String rowId = cursor.getString(COLUMN_INTERNAL_ID);
      String alertId = cursor.getString(COLUMN_ID);
      new AlertDialog.Builder(getContext())
          .setTitle(R.string.alerts_list_context_menu_delete)
          .setMessage(getContext().getString(R.string.alerts_list_delete_confirmation))
          .setIcon(R.drawable.ic_baseline_error_24px)
          .setPositiveButton(R.string.yes, (dialog, which) -> {
            if (deletingAlertProgressDialog != null) {
              deletingAlertProgressDialog.show();
            }
            // Runs only after the user confirms; the credentials are read from preferences at that
            // moment, not when the menu was opened.
            new DeleteAlertViaInternetTask(getContext()).execute(
                alertId,
                preferences.getString("edittext_sotawatch_username", ""),
                preferences.getString("edittext_sotawatch_password", ""),
                rowId);
          }).setNegativeButton(R.string.no, null).show();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Handles the two completion broadcasts listed in intentFilter; requireNonNull throws on an
   * intent without an action.
   */
  private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Utils.LogD(context, TAG, "Intent received: " + intent.getAction());
      switch (Objects.requireNonNull(intent.getAction())) {
        case "ro.valnedor.sotaspotter.summit.loaded.for.alerts.list":
          if (intent.getExtras() == null) {
            Utils.LogE(getContext(), TAG, "Extras is null");
            return;
          }
          if (intent.getExtras().containsKey("summit")) {
            ArrayList summits = (ArrayList) intent.getExtras().get("summit");
            // Anything but exactly one summit counts as not found and only produces a snackbar.
            if ((summits == null) || (summits.size() != 1)) {
              Utils.LogE(context, TAG,
                  "Invalid summits list or list does not contain just one summit");
              if (getActivity() != null) {
                Utils.showSnack(
                    getActivity().findViewById(R.id.fab_post_spot_or_alert),
                    getString(R.string.summit_not_in_database));
              }
            } else {
              Intent summitDetailsIntent =
                  new Intent(getActivity(), SummitDetailsActivity.class);
              // Only position 0 is passed; the summit itself is not put into this intent.
              summitDetailsIntent.putExtra("position", 0);
              startActivity(summitDetailsIntent);
            }
          }
          // hide progress dialog
          if (summitsDbProgressDialog != null) {
            // Hidden rather than dismissed, so the same dialog object is shown again on the next
            // lookup; it is hidden even when no summit extra is present.
            summitsDbProgressDialog.hide();
          }
          break;
        case "ro.valnedor.sotaspotter.deletealertviainternet.request.completed":
          Utils.LogD(context, TAG,
              "  ro.valnedor.sotaspotter.deletealertviainternet.request.completed");
          if (deletingAlertProgressDialog != null) {
            // Hidden before the extras are checked, so the dialog closes even when the broadcast
            // carries no extras.
            deletingAlertProgressDialog.hide();
          }
          if (intent.getExtras() == null) {
            Utils.LogE(getContext(), TAG, "Extras is null");
            return;
          }
          if (intent.getExtras().containsKey("error")) {
            String errorMessage = intent.getExtras().getString("error");
            Utils.LogE(context, TAG, "Error deleting alert: " + errorMessage);
            if (getActivity() != null) {
              Utils.showSnack(getActivity().findViewById(R.id.fab_post_spot_or_alert),
                  errorMessage);
            }
          } else {
            // Success path: the local row named by internal_id is deleted through a one-element
            // batch on the item URI with that id appended.
            String rowId = intent.getExtras().getString("internal_id");
            ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            Uri deleteUri = AlertsFeedContract.Item.CONTENT_URI.buildUpon()
                .appendPath(rowId).build();
            Utils.LogI(getContext(), TAG, "Scheduling delete: " + deleteUri);
            batch.add(ContentProviderOperation.newDelete(deleteUri).build());
            try {
              // Throws NullPointerException when the fragment has no context; that is caught below
              // and only logged.
              ContentResolver resolver = Objects.requireNonNull(getContext()).getContentResolver();
              // The batch runs against the "ro.valnedor.sotaspotter" authority, the same one the
              // sync queries use.
              resolver.applyBatch("ro.valnedor.sotaspotter", batch);
              // Notifies observers of the list URI so the loader can deliver a fresh cursor
              // without the deleted alert.
              resolver.notifyChange(AlertsFeedContract.Item.CONTENT_URI, null, false);
            } catch (NullPointerException ex) {
              Utils.LogE(getContext(), TAG, "Null pointer exception: " + ex.getMessage());
            } catch (RemoteException ex) {
              Utils.LogE(getContext(), TAG, "Remote exception: " + ex.getMessage());
            } catch (OperationApplicationException ex) {
              Utils.LogE(getContext(), TAG, "Operation application exception: " +
                  ex.getMessage());
            }
            batch.clear();
          }
          break;
      }
    }
  };
  /**
   * Observer for sync status changes; registered in onResume() and removed in onPause().
   */
  private final SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {
    /**
     * Callback invoked when the sync adapter status changes.
     */
    @Override
    public void onStatusChanged(int which) {
      if (getActivity() != null) {
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Get a handle to the account that was created by
            // SyncUtils.CreateSyncAccount(). This will be used to query the system to
            // see how the sync status has changed.
            Account account = GenericAccountService.GetAccount("ro.valnedor.sotaspotter.account");
            // Test the ContentResolver to see if the sync adapter is active or pending.
            ContentResolver.isSyncActive(account, "ro.valnedor.sotaspotter");
            ContentResolver.isSyncPending(account, "ro.valnedor.sotaspotter");
          }
        });
      }
    }
  };

  /**
   * Uses the summit reference text already bound in the row, such as AB/CD-012, as the lookup key;
   * the clicked view's grandparent must be the inner row layout.
   */
  void onSummitDetailsClicked(View v) {
    ConstraintLayout grandParent = (ConstraintLayout) v.getParent().getParent();
    TextView summitReferenceTextView = (TextView) grandParent.getChildAt(ALERT_ROW_SUMMIT_REFERENCE_INDEX);
    CharSequence summitReference = summitReferenceTextView.getText();
    if (summitReference != null) {
      // display progress dialog
      if (summitsDbProgressDialog != null) {
        summitsDbProgressDialog.show();
      }
      // get the summit data
      new LoadSummitTask(getActivity()).execute(sotaDbHelper,
          summitReference, "ro.valnedor.sotaspotter.summit.loaded.for.alerts.list");
    }
  }

  /**
   * Button path for editing: the row is found through the position text written by the date
   * binder, and a missing username shows a snackbar instead of opening the editor.
   */
  void onEditAlertClicked(View v) {
    if (getActivity() == null) {
      Utils.LogE(getContext(), TAG, "onEditAlertClicked(): invalid activity.");
      return;
    }
    ConstraintLayout parent = (ConstraintLayout) v.getParent();
    ConstraintLayout grandParent = (ConstraintLayout) parent.getParent();
    TextView positionTextView = (TextView) grandParent.getChildAt(ALERT_ROW_POSITION_INDEX);
    // The stored position is the cursor position at bind time, so it matches the adapter only
    // while the same cursor is in place.
    int position = Integer.parseInt((String) positionTextView.getText());
    Cursor cursor = (Cursor) mAdapter.getItem(position);
    Utils.LogI(getContext(), TAG, "Updating alert");
    String alertId = cursor.getString(COLUMN_ID);
    String callsign = cursor.getString(COLUMN_ACTIVATING_CALLSIGN);
    String activatorName = cursor.getString(COLUMN_ACTIVATOR_NAME);
    String associationCode = cursor.getString(COLUMN_ASSOCIATION_CODE);
    String summitCode = cursor.getString(COLUMN_SUMMIT_CODE);
    String frequency = cursor.getString(COLUMN_FREQUENCY);
    String dateActivated = cursor.getString(COLUMN_DATE_ACTIVATED);
    String comments = cursor.getString(COLUMN_COMMENTS);
    String sotaWatchUsername = preferences.getString("edittext_sotawatch_username", "");
    if ((sotaWatchUsername == null) || (sotaWatchUsername.isEmpty())) {
      Utils.LogE(getContext(), TAG, "The SOTAwatch3 username has not been set; cannot edit alert");
      Utils.showSnack(requireActivity()
              .findViewById(R.id.fab_post_spot_or_alert),
          getString(R.string.send_alert_error_username_not_set));
    } else {
      Intent intent = new Intent(getActivity(), SendAlertActivity.class);
      intent.putExtra("editalert", true);
      intent.putExtra("id", alertId);
      intent.putExtra("callsign", callsign);
      intent.putExtra("name", activatorName);
      intent.putExtra("associationcode", associationCode);
      intent.putExtra("summitcode", summitCode);
      intent.putExtra("frequency_and_mode", frequency);
      intent.putExtra("date_activated", dateActivated);
      intent.putExtra("comments", comments);
      startActivity(intent);
    }
  }

  /**
   * Button path for deleting; it finds the row the same way as onEditAlertClicked and asks for
   * confirmation before starting the remote delete.
   */
  void onDeleteAlertClicked(View v) {
    if (getActivity() == null) {
      Utils.LogE(getContext(), TAG, "onDeleteAlertClicked(): invalid activity.");
      return;
    }
    ConstraintLayout parent = (ConstraintLayout) v.getParent();
    ConstraintLayout grandParent = (ConstraintLayout) parent.getParent();
    TextView positionTextView = (TextView) grandParent.getChildAt(ALERT_ROW_POSITION_INDEX);
    int position = Integer.parseInt((String) positionTextView.getText());
    Cursor cursor = (Cursor) mAdapter.getItem(position);
    String sotaWatchUsername = preferences.getString("edittext_sotawatch_username", "");
    if ((sotaWatchUsername == null) || (sotaWatchUsername.isEmpty())) {
      Utils.LogE(getContext(), TAG,
          "The SOTAwatch3 username has not been set; cannot delete alert");
      Utils.showSnack(requireActivity()
              .findViewById(R.id.fab_post_spot_or_alert),
          getString(R.string.send_alert_error_username_not_set));
    } else {
      String rowId = cursor.getString(COLUMN_INTERNAL_ID);
      String alertId = cursor.getString(COLUMN_ID);
      new AlertDialog.Builder(v.getContext())
          .setTitle(R.string.alerts_list_context_menu_delete)
          .setMessage(v.getContext().getString(R.string.alerts_list_delete_confirmation))
          .setIcon(R.drawable.ic_baseline_error_24px)
          .setPositiveButton(R.string.yes, (dialog, which) -> {
            if (deletingAlertProgressDialog != null) {
              deletingAlertProgressDialog.show();
            }
            Utils.LogI(getContext(), TAG, "Deleting alert");
            new DeleteAlertViaInternetTask(getContext()).execute(
                alertId,
                preferences.getString("edittext_sotawatch_username", ""),
                preferences.getString("edittext_sotawatch_password", ""),
                rowId);
          }).setNegativeButton(R.string.no, null).show();
    }
  }

  /**
   * Keeps two arrays indexed by cursor position: the row's header state and the day string to show
   * in its header. Both are rebuilt whenever the cursor changes, so cached states never outlive
   * their cursor.
   */
  private static class AlertsListCursorAdapter extends SimpleCursorAdapter {
    /**
     * ROW_STATE_UNKNOWN must stay 0, because freshly allocated int arrays start filled with it.
     */
    private static final int ROW_STATE_UNKNOWN = 0;
    private static final int ROW_STATE_HAS_HEADER = 1;
    private static final int ROW_STATE_REGULAR = 2;
    private int[] mRowStates;
    private String[] mRowHeaders;
    /**
     * This is the day string of the row before the one whose header state is computed. It is
     * compared against that row's day.
     */
    String prevDate;

    AlertsListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
        int flags) {
      super(context, layout, c, from, to, flags);
      // With a null cursor both arrays stay null; this fragment passes null, so they are allocated
      // only by changeCursor.
      mRowStates = (c == null) ? null : new int[c.getCount()];
      mRowHeaders = (c == null) ? null : new String[c.getCount()];
    }

    @Override
    public void changeCursor(Cursor cursor) {
      super.changeCursor(cursor);
      // Replaced right after the swap in the same call, so the next bind sees arrays sized to the
      // new cursor, all set to UNKNOWN; a null cursor leaves them null.
      mRowStates = (cursor == null) ? null : new int[cursor.getCount()];
      mRowHeaders = (cursor == null) ? null : new String[cursor.getCount()];
    }
  }
}
