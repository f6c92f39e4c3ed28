/*
 * Lets the user check for and install a newer summits database. On each resume a background thread
 * downloads an XML list and parses it. A non-empty list is reported as a new version with an
 * Update button, and an empty one as current with a Redownload button. A tap on that button
 * fetches the list again and starts a CSV download through the shared downloader, polling its
 * progress every 500 ms. It then rebuilds the local database from the file and stores the new
 * version and date in default shared preferences. One WorkerThreads object carries onPause's stop
 * request to the workers and a running flag that gates taps and the back key.
 */
package ro.valnedor.sotaspotter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParserException;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.db.SotaDatabaseHelper;
import ro.valnedor.sotaspotter.net.SummitsDatabaseDownloader;
import ro.valnedor.sotaspotter.net.SummitsDatabaseXmlParser;
import ro.valnedor.sotaspotter.permissions.Permissions;

/**
 * Views are only changed on the UI thread; every background thread posts its screen updates
 * through runOnUiThread.
 */
public class SummitsDatabaseActivity extends AppCompatActivity {

    private static final String TAG = "SummitsDatabaseActivity";
    /**
     * Floor for the stored summits_db_date. onResume raises any stored value that sorts below it,
     * and the value is shown when nothing has been stored yet.
     */
    private static final String DEFAULT_SUMMITS_DB_DATE = "20170815";

    /**
     * Created once by createProgressDialogChecking and reused on every resume; the check thread
     * dismisses it on the UI thread on every outcome.
     */
    private ProgressDialog progressDialogChecking = null;
    /**
     * Used by intentReceiver; onResume, onPause and onClick look the same views up again as final
     * locals for their lambdas.
     */
    private TextView checkStatusDetails;
    private ProgressBar progressBar;
    private TextView updateStatus;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Holds only the progress-step action added in onCreate, so the receiver ignores any other
     * broadcast.
     */
    private final IntentFilter intentFilter = new IntentFilter();

    /**
     * Built once and shown by onBackPressed while a worker runs. Yes finishes the activity, which
     * also runs onPause and so sets the stop flag for a running download; No leaves the worker
     * going.
     */
    private AlertDialog adConfirmPause = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView inflate the views, or
        // they keep the default theme.
        setTheme(Utils.getCurrentThemeId(getApplicationContext()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summits_database);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The request code must match the case in onRequestPermissionsResult, which finishes the
        // activity if any of these is denied.
        Permissions.checkAndRequestPermissions(getApplicationContext(), this,
                new String [] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, Permissions.PERMISSION_REQUEST_READ_WRITE_EXTERNAL_STORAGE);

        checkStatusDetails = findViewById(R.id.summits_database_check_status_details);
        progressBar = findViewById(R.id.summits_database_progressbar);
        updateStatus = findViewById(R.id.summits_database_update_status);

        // The same string is compared again in intentReceiver.
        intentFilter.addAction("ro.valnedor.sotaspotter.summitsdb.update.progress.step");

        adConfirmPause = new AlertDialog.Builder(this)
                .setTitle(R.string.summits_db_update_cancel_confirm_title)
                .setMessage(R.string.summits_db_update_cancel_confirm_text)
                .setIcon(R.drawable.ic_baseline_warning_24px)
                .setPositiveButton(R.string.yes, (dialog, which) -> finish())
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    // Do nothing
                })
                .create();

        // Must exist before onResume, which writes its flags straight away.
        workerThreads = new WorkerThreads();
    }

    /**
     * Turns import progress broadcasts into screen updates. It runs on the main thread, so it can
     * set views directly.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.LogD(context, TAG, "Intent received: " + intent.getAction());

            // The compareTo call below would throw on a null action.
            if (intent.getAction() == null) {
                Utils.LogE(getApplicationContext(), TAG, "Intent has null action");
                return;
            }

            if (intent.getAction().compareTo("ro.valnedor.sotaspotter.summitsdb.update.progress.step") == 0) {
                if (intent.getExtras() == null) {
                    Utils.LogE(getApplicationContext(), TAG, "Intent has null extras");
                    return;
                }

                String regionName = intent.getExtras().getString("region");
                // Without a region extra only the progress changes, and the details line keeps its
                // text.
                if (regionName != null) {
                    checkStatusDetails.setText(
                            String.format(
                                    getResources().getString(R.string.summits_db_status_details_importing_region),
                                    regionName
                            ));
                }

                // getInt yields 0 when the key is absent, so a broadcast carrying only a region
                // resets the bar to 0%.
                int progress = intent.getExtras().getInt("progress");

                if (progressBar != null) {
                    progressBar.setProgress(progress);
                    updateStatus.setText(progress + "%");
                }
            }
        }
    };


    @Override
    protected void onResume() {
        if (mFirebaseAnalytics != null) mFirebaseAnalytics.logEvent("ss_summits_db", null);

        // Clears flags left by an earlier pause. Otherwise a download started after returning
        // would be cancelled by its poll loop on the first tick.
        workerThreads.stop = false;
        workerThreads.running = false;

        // The dialog is non-cancelable and blocks input until the check thread dismisses it.
        createProgressDialogChecking();

        progressDialogChecking.show();

        // Paired with unregisterReceiver in onPause; unregistering a receiver that is not
        // registered throws, so the two calls must stay in matching callbacks.
        registerReceiver(intentReceiver, intentFilter);

        final ImageView checkStatusIcon = findViewById(R.id.summits_database_check_status_icon);
        final TextView checkStatus = findViewById(R.id.summits_database_check_status);
        final TextView checkStatusDetails = findViewById(R.id.summits_database_check_status_details);
        final ProgressBar progressBar = findViewById(R.id.summits_database_progressbar);
        final TextView updateStatus = findViewById(R.id.summits_database_update_status);
        final Button updateButton = findViewById(R.id.summits_database_update);

        // Set before the thread starts, so a tap or back press during the check sees a worker
        // running.
        workerThreads.running = true;
        new Thread(() -> {
            // Set once a result is on its way to the screen. A check that fails before that still
            // closes the dialog and clears running at the end.
            boolean shown = false;
            try {
                // The base URL comes from the sota.downloads.url system property when it is set.
                URL url = new URL(System.getProperty("sota.downloads.url", "https://downloads.example") + "/SOTA-Spotter/summitsdb.xml");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Times are in milliseconds: 15 s to connect and 10 s between reads. A timeout
                // ends in the outer IOException catch, and the dialog is then closed.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();

                SummitsDatabaseXmlParser parser = new SummitsDatabaseXmlParser();
                List<SummitsDatabaseXmlParser.Item> items;

                Utils.LogI(getApplicationContext(), TAG, "Parsing stream as Atom feed");

                try {
                    items = parser.parse(getApplicationContext(), inputStream);

                    // Only the size of the parsed list decides which screen is shown.
                    if (items.size() > 0) {
                        Utils.LogI(getApplicationContext(), TAG, "New summits database version available.");

                        // Only the first item is used, and only for its date.
                        SummitsDatabaseXmlParser.Item item = items.get(0);

                        // running is cleared inside this UI block, so it stays true until the
                        // result is visible.
                        runOnUiThread(() -> {
                            progressDialogChecking.dismiss();

                            checkStatusIcon.setVisibility(View.VISIBLE);
                            checkStatusIcon.setImageResource(R.drawable.ic_baseline_warning_24px);

                            checkStatus.setVisibility(View.VISIBLE);
                            checkStatus.setText(R.string.summits_db_status_new_version_available);

                            checkStatusDetails.setVisibility(View.VISIBLE);
                            checkStatusDetails.setText(
                                    String.format(
                                            getResources().getString(R.string.summits_db_status_details_available_database),
                                            item.date
                                    ));

                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(0);

                            updateStatus.setVisibility(View.VISIBLE);
                            updateStatus.setText("");

                            updateButton.setText(R.string.update);
                            updateButton.setVisibility(View.VISIBLE);

                            workerThreads.running = false;
                        });
                    }
                    else {
                        // Guarantees a stored value no lower than the default.
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        String summitsDbDate = pref.getString("summits_db_date", DEFAULT_SUMMITS_DB_DATE);
                        // Throws NullPointerException if a null was stored under the key, before
                        // compareTo is reached.
                        Objects.requireNonNull(summitsDbDate);

                        // This is a string comparison. For two eight-digit values it follows
                        // numeric order, so a stored 10000000 is replaced and 30000000 is kept.
                        if (summitsDbDate.compareTo(DEFAULT_SUMMITS_DB_DATE) < 0) {
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("summits_db_date", DEFAULT_SUMMITS_DB_DATE);
                            editor.apply();
                        }

                        runOnUiThread(() -> {
                            progressDialogChecking.dismiss();

                            checkStatus.setVisibility(View.VISIBLE);
                            checkStatus.setText(R.string.summits_db_status_current);

                            checkStatusDetails.setVisibility(View.VISIBLE);
                            // The preference is read again here, so the text shows the value after
                            // the raise above; apply updates the in-memory copy at once.
                            checkStatusDetails.setText(
                                    String.format(
                                            getResources().getString(R.string.summits_db_status_details_current_database),
                                            pref.getString("summits_db_date", DEFAULT_SUMMITS_DB_DATE)
                                    ));

                            progressBar.setVisibility(View.GONE);
                            progressBar.setProgress(0);

                            updateStatus.setVisibility(View.GONE);
                            updateStatus.setText("");

                            // The Redownload label is what onClick tests to reset the stored
                            // version before fetching.
                            updateButton.setText(R.string.redownload);
                            updateButton.setVisibility(View.VISIBLE);

                            workerThreads.running = false;
                        });
                    }
                    // Reached only when parse returns without throwing; both branches have already
                    // queued their UI update.
                    shown = true;
                }
                catch (XmlPullParserException e) {
                    Utils.LogE(getApplicationContext(), TAG, "XML parser exception: " + e.getMessage());
                }
                catch (IOException e) {
                    Utils.LogE(getApplicationContext(), TAG, "IO exception: " + e.getMessage());
                }

                Utils.LogI(getApplicationContext(), TAG, "Parsing complete.");
            }
            catch (MalformedURLException e) {
                Utils.LogE(getApplicationContext(), TAG, "Malformed URL exception: " + e.getMessage());
            }
            catch (ProtocolException e) {
                Utils.LogE(getApplicationContext(), TAG, "Protocol exception: " + e.getMessage());
            }
            catch (IOException e) {
                Utils.LogE(getApplicationContext(), TAG, "IO exception: " + e.getMessage());
            }

            if (!shown) runOnUiThread(() -> {
                progressDialogChecking.dismiss();
                workerThreads.running = false;
            });
        }).start();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // The poll loop in onClick sees this within one 500 ms tick and cancels the download.
        // rebuildFromCsv receives the same object.
        workerThreads.stop = true;

        unregisterReceiver(intentReceiver);

        final ImageView checkStatusIcon = findViewById(R.id.summits_database_check_status_icon);
        final TextView checkStatus = findViewById(R.id.summits_database_check_status);
        final TextView checkStatusDetails = findViewById(R.id.summits_database_check_status_details);
        final ProgressBar progressBar = findViewById(R.id.summits_database_progressbar);
        final TextView updateStatus = findViewById(R.id.summits_database_update_status);
        final Button updateButton = findViewById(R.id.summits_database_update);

        // Hides everything, so the next onResume starts from a blank screen under the checking
        // dialog.
        checkStatusIcon.setVisibility(View.GONE);
        checkStatus.setVisibility(View.GONE);
        checkStatusDetails.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);
        updateStatus.setVisibility(View.GONE);
        updateStatus.setText("");
        updateButton.setVisibility(View.GONE);

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // While a worker runs, leaving needs confirmation; otherwise back behaves normally.
        if (workerThreads.running) {
            adConfirmPause.show();
        }
        else {
            super.onBackPressed();
        }
    }

    public void onClick(View v) {
        Utils.LogV(getApplicationContext(), TAG, "onClick()");

        // A tap while a worker runs, before the first progress poll hides the button, starts
        // nothing.
        if (workerThreads.running) return;

        final ImageView checkStatusIcon = findViewById(R.id.summits_database_check_status_icon);
        final TextView checkStatus = findViewById(R.id.summits_database_check_status);
        final TextView checkStatusDetails = findViewById(R.id.summits_database_check_status_details);
        final ProgressBar progressBar = findViewById(R.id.summits_database_progressbar);
        final TextView updateStatus = findViewById(R.id.summits_database_update_status);
        final Button updateButton = findViewById(R.id.summits_database_update);

        // Cleared again on the UI thread when the update succeeds, fails or never starts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // contentEquals compares the button's CharSequence with the string resource. A redownload
        // first sets the stored summits_db_version to 0.
        if (getString(R.string.redownload).contentEquals(updateButton.getText())) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("summits_db_version", 0);
            editor.apply();
        }

        // Set on the UI thread before the worker exists, so a second tap is ignored at once.
        workerThreads.running = true;
        new Thread(() -> {
            // Set once the download has started. A list that cannot be fetched, parsed or is empty
            // shows the failure at the end.
            boolean started = false;
            try {
                URL url = new URL(System.getProperty("sota.downloads.url", "https://downloads.example") + "/SOTA-Spotter/summitsdb.xml");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();

                SummitsDatabaseXmlParser parser = new SummitsDatabaseXmlParser();
                List<SummitsDatabaseXmlParser.Item> items;

                Utils.LogI(getApplicationContext(), TAG, "Parsing stream as Atom feed");

                try {
                    items = parser.parse(getApplicationContext(), inputStream);

                    if (items.size() > 0) {
                        Utils.LogI(getApplicationContext(), TAG, "New summits database version available.");

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SummitsDatabaseXmlParser.Item item = items.get(0);

                        // The downloader is one shared instance. It is initialized before each
                        // start and saves the file as summits.csv, whose full path
                        // getDestinationPath returns later.
                        SummitsDatabaseDownloader downloader = SummitsDatabaseDownloader.INSTANCE;
                        downloader.initialize(getApplicationContext());
                        downloader.start(item.url, "summits.csv");

                        // Polling and rebuilding run on their own thread. This list thread only
                        // starts it and marks the update as started.
                        new Thread(() -> {
                            // Retrieve the latest progress and wait until the download is finished
                            while (downloader.isDownloading()) {
                                try {
                                    // The sleep comes before the stop check, so a pause is noticed
                                    // within about 500 ms.
                                    Thread.sleep(500);
                                    if (workerThreads.stop) {
                                        downloader.cancel();
                                        break;
                                    }
                                    // Copied into a final local so the UI lambda shows the value
                                    // read on this tick.
                                    final int progress = downloader.getProgress();
                                    runOnUiThread(() -> {
                                        checkStatusIcon.setVisibility(View.GONE);

                                        checkStatus.setVisibility(View.VISIBLE);
                                        checkStatus.setText(R.string.summits_db_status_downloading);

                                        checkStatusDetails.setVisibility(View.VISIBLE);
                                        checkStatusDetails.setText("");

                                        progressBar.setVisibility(View.VISIBLE);
                                        progressBar.setProgress(progress);

                                        updateStatus.setVisibility(View.VISIBLE);
                                        updateStatus.setText(progress + "%");

                                        updateButton.setVisibility(View.GONE);
                                    });
                                } catch (InterruptedException e) {
                                    // An interrupt is only logged; the loop continues while
                                    // isDownloading stays true.
                                    Utils.LogE(getApplicationContext(), TAG, "Interrupted exception: " + e.getMessage());
                                }
                            }

                            // After a cancel nothing is rebuilt or stored and no UI is changed.
                            if (workerThreads.stop) return;

                            Utils.LogI(getApplicationContext(), TAG, "Download complete!");
                            Utils.LogI(getApplicationContext(), TAG, "Updating summits database...");

                            // Resets the bar to 0 for the rebuild. This thread sets no further
                            // progress until it finishes, so movement in between comes from
                            // broadcasts handled by intentReceiver.
                            runOnUiThread(() -> {
                                checkStatusIcon.setVisibility(View.GONE);

                                checkStatus.setText(R.string.summits_db_status_updating);

                                checkStatusDetails.setVisibility(View.VISIBLE);
                                checkStatusDetails.setText("");

                                progressBar.setProgress(0);

                                updateStatus.setText("");

                                updateButton.setVisibility(View.GONE);
                            });
                            SotaDatabaseHelper helper = SotaDatabaseHelper.getHelper(getApplicationContext());
                            // The rebuild runs on this background thread. It receives item.iCount
                            // and the shared WorkerThreads, whose public stop field it can read.
                            SotaDatabaseHelper.SotaDbUpdateError error = helper.rebuildFromCsv(getApplicationContext(), downloader.getDestinationPath(), item.iCount, workerThreads);
                            // Only success writes the preferences, so a failed rebuild leaves the
                            // stored version and date as they were.
                            if (error == SotaDatabaseHelper.SotaDbUpdateError.ERROR_SUCCESS) {
                                SharedPreferences.Editor editor = pref.edit();
                                // summits_db_date is what onResume later shows as current, and
                                // summits_db_version is what a redownload resets to 0.
                                editor.putInt("summits_db_version", item.iVersion);
                                editor.putString("summits_db_date", item.date);
                                editor.apply();

                                runOnUiThread(() -> {
                                    checkStatusIcon.setVisibility(View.GONE);

                                    checkStatus.setText(R.string.summits_db_status_update_complete);

                                    checkStatusDetails.setText("");

                                    progressBar.setProgress(100);

                                    updateStatus.setText("100%");

                                    updateButton.setVisibility(View.GONE);

                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                                    workerThreads.running = false;
                                });

                                Utils.LogI(getApplicationContext(), TAG, "Summits database update complete!");

                                if (mFirebaseAnalytics != null)
                                    mFirebaseAnalytics.logEvent("ss_summits_db_update_success", null);
                            }
                            else {
                                runOnUiThread(() -> {
                                    checkStatusIcon.setVisibility(View.GONE);

                                    checkStatus.setText(getString(R.string.summits_db_status_update_failed));

                                    // error.getString supplies the details text. The button
                                    // reappears with its existing label, so a retry takes the same
                                    // path.
                                    checkStatusDetails.setText(error.getString());

                                    updateButton.setVisibility(View.VISIBLE);

                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                                    workerThreads.running = false;
                                });
                                Utils.LogE(getApplicationContext(), TAG, "Summits database update failed: " + error.getString());

                                if (mFirebaseAnalytics != null)
                                    mFirebaseAnalytics.logEvent("ss_summits_db_update_failure", null);
                            }
                        }).start();
                        started = true;
                    }
                }
                catch (XmlPullParserException e) {
                    Utils.LogE(getApplicationContext(), TAG, "XML parser exception: " + e.getMessage());
                }
                catch (IOException e) {
                    Utils.LogE(getApplicationContext(), TAG, "IO exception: " + e.getMessage());
                }

                Utils.LogI(getApplicationContext(), TAG, "Parsing complete.");
            }
            catch (MalformedURLException e) {
                Utils.LogE(getApplicationContext(), TAG, "Malformed URL exception: " + e.getMessage());
            }
            catch (ProtocolException e) {
                Utils.LogE(getApplicationContext(), TAG, "Protocol exception: " + e.getMessage());
            }
            catch (IOException e) {
                Utils.LogE(getApplicationContext(), TAG, "IO exception: " + e.getMessage());
            }

            if (!started) runOnUiThread(() -> {
                checkStatus.setText(R.string.summits_db_status_update_failed);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                workerThreads.running = false;
            });
        }).start();
    }

    /**
     * The null check builds the dialog only once; later resumes reuse it.
     */
    private void createProgressDialogChecking() {
        if (progressDialogChecking == null) {
            progressDialogChecking = new ProgressDialog(this);
            progressDialogChecking.setCancelable(false);
            progressDialogChecking.setIndeterminate(true);
            progressDialogChecking.setMessage(getString(R.string.checking));
        }
    }

    /**
     * Handles the request made in onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Permissions.PERMISSION_REQUEST_READ_WRITE_EXTERNAL_STORAGE: {

                // The length test guards grantResults[0]. An empty array, as when the request is
                // interrupted, counts as denied.
                boolean everythingAllowed = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (everythingAllowed) {
                    // Permission is granted
                    String permsMessage = "";
                    // Each entry is checked in turn. For example, results GRANTED and DENIED log
                    // one grant and one denial and clear everythingAllowed.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            permsMessage = "Permission " + permissions[i] + " granted";
                            Utils.LogI(getApplicationContext(), TAG, permsMessage);
                        }
                        else {
                            permsMessage = "Permission " + permissions[i] + " denied";
                            Utils.LogI(getApplicationContext(), TAG, permsMessage);
                            everythingAllowed = false;
                        }
                    }
                } else {
                    for (String perms : permissions) {
                        String permsMessage = "Permission " + perms + " denied";
                        Utils.LogI(getApplicationContext(), TAG, permsMessage);
                    }
                }

                // Any denial, or an empty result, closes the activity.
                if (!everythingAllowed) finish();
                break;
            }
            default: {
                break;
            }
        }
    }


    /**
     * Flags shared between the UI thread and the workers. volatile makes a write on one thread
     * visible to reads on the others without locking.
     */
    public static class WorkerThreads {
        /**
         * Public, so code in other packages given this object can read it. onPause sets it and
         * onResume clears it.
         */
        public volatile boolean stop;
        /**
         * True from a worker's start until its final UI update; onClick and onBackPressed read it
         * on the UI thread.
         */
        volatile boolean running;
    }
    /**
     * Created in onCreate and not replaced afterwards, so every thread reads the same flags.
     */
    private SummitsDatabaseActivity.WorkerThreads workerThreads = null;
    
}
