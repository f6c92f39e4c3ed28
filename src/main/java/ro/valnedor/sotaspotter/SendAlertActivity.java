/*
 * Hosts the form for creating or editing a SOTAwatch alert, keeps its fields across pauses and
 * sends the result through a background task. onResume fills the form from saved preferences and
 * then, depending on the launching intent, overrides fields from a summit code or from an alert
 * being edited; onPause writes the field text back to preferences. Pressing send builds an
 * AlertData snapshot that validates the mandatory fields, and sendAlertViaInternet converts the
 * displayed date and time into the send formats before starting the task. A broadcast receiver,
 * registered only between onResume and onPause, waits for the completion action, hides the
 * progress dialog and either shows the error or closes the activity.
 */
package ro.valnedor.sotaspotter;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.sendtasks.SendAlertViaInternetTask;

public class SendAlertActivity extends AppCompatActivity {

    // Debugging
    private static final String TAG = "SendAlertActivity";

    // Date and time activation format: date activated
    private static final String ACTIVATION_DATE_DISPLAY_FORMAT = "EEE, d MMM yyyy";
    /**
     * Dates are shown to the user in the display format and turned into this day/month/year form
     * only at send time; the picker format is used to parse the picker's numeric year, month and
     * day.
     */
    private static final String ACTIVATION_DATE_SEND_FORMAT = "dd/MM/yyyy";
    private static final String ACTIVATION_DATE_PICKER_FORMAT = "yyyy-MM-dd";

    // Date and time activation format: time activated
    private static final String ACTIVATION_TIME_DISPLAY_FORMAT = "HH:mm 'UTC'";
    /**
     * Times are shown as 24-hour "HH:mm 'UTC'" and sent as four digits, so a displayed "09:05 UTC"
     * is sent as "0905"; the picker format "H:m" accepts unpadded values such as "9:5".
     */
    private static final String ACTIVATION_TIME_SEND_FORMAT = "HHmm";
    private static final String ACTIVATION_TIME_PICKER_FORMAT = "H:m";

    // Keys to remember input fields between pauses of the activity
    private static final String KEY_SEND_ALERT_REMEMBER_ACTIVATING_CALLSIGN = "send_alert_remember_activating_callsign";
    /**
     * Each key stores the visible text of one form field, including the date and time in their
     * display formats, so onResume can put the text back exactly as it was shown.
     */
    private static final String KEY_SEND_ALERT_REMEMBER_ACTIVATING_NAME = "send_alert_remember_activating_name";
    private static final String KEY_SEND_ALERT_REMEMBER_ASSOCIATION = "send_alert_remember_association";
    private static final String KEY_SEND_ALERT_REMEMBER_REGION = "send_alert_remember_region";
    private static final String KEY_SEND_ALERT_REMEMBER_SUMMIT = "send_alert_remember_summit";
    private static final String KEY_SEND_ALERT_REMEMBER_FREQUENCY_AND_MODE = "send_alert_remember_frequency_and_mode";
    private static final String KEY_SEND_ALERT_REMEMBER_ACTIVATION_DATE = "send_alert_remember_activation_date";
    private static final String KEY_SEND_ALERT_REMEMBER_ACTIVATION_TIME = "send_alert_remember_activation_time";
    private static final String KEY_SEND_ALERT_REMEMBER_COMMENTS = "send_alert_remember_comments";

    // Progress dialog shown while the alert is being sent
    private ProgressDialog sendingAlertProgressDialog = null;

    // Data received from the delivery service
    private final IntentFilter intentFilter = new IntentFilter();
    /**
     * Holds both the remembered form fields and the SOTAwatch3 username and password, which are
     * read again when the alert is sent.
     */
    private SharedPreferences preferences = null;

    private FirebaseAnalytics mFirebaseAnalytics;

    // The ID of the alert loaded to be edited
    private String alertId;

    /**
     * setTheme runs before super.onCreate and setContentView so the layout is inflated with the
     * theme chosen in the user preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Load shared preferences
        this.preferences
                = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // Set the theme based on the user preferences
        setTheme(Utils.getCurrentThemeId(this.getApplicationContext()));

        // Do create
        super.onCreate(savedInstanceState);

        // Set the UI layout
        setContentView(R.layout.activity_send_alert);

        // Get references to components used in the activity
        Button btnSend = findViewById(R.id.send_alert_button_send);

        // Initialize analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Create the sending progress dialog box
        this.createSendingAlertProgressDialog();

        // Register with broadcast messages
        this.intentFilter.addAction("ro.valnedor.sotaspotter.sendalertviainternet.request.completed");

        // Check if the SOTAwatch3 username and password have been filled in
        String username = this.preferences.getString(
                "edittext_sotawatch_username",
                "");
        // An empty string is the default, so a credential that was never saved counts as not
        // configured.
        String pwd = this.preferences.getString(
                "edittext_sotawatch_password",
                "");
        // Because && binds tighter than ||, the warning appears when either the username or the
        // password is an empty string.
        if (username != null && username.isEmpty() || pwd != null && pwd.isEmpty()) {

            // Display a warning that the username or password have not been configured
            Utils.LogW(this.getApplicationContext(), TAG, "The SOTAwatch3 username and/or password has not been set");
            // The warning does not stop the form from being used; the stored values are still sent
            // later even if empty.
            Utils.showSnack(btnSend, this.getString(R.string.send_alert_warning_username_password_not_set));
        }


        // Add the send button listener
        btnSend.setOnClickListener(v -> {

            // The AlertData constructor shows a snackbar and throws when a mandatory field is
            // empty, so the catch here ends the click without sending and only logs the message.
            try {
                sendAlertViaInternet(new AlertData(alertId));
            } catch (Exception ex) {
                Utils.LogE(this.getApplicationContext(), TAG, "Exception: " + ex.getMessage());
            }
        });
    }

    /**
     * Saves every field's text, tears down the receiver and dismisses the dialog so nothing tied
     * to the window outlives the pause.
     */
    @Override
    protected void onPause() {
        EditText inpActivatingCall = findViewById(R.id.send_alert_activating_callsign);
        EditText inpActivatingName = findViewById(R.id.send_alert_activating_name);
        EditText inpAssociation = findViewById(R.id.send_alert_association);
        EditText inpRegion = findViewById(R.id.send_alert_region);
        EditText inpSummit = findViewById(R.id.send_alert_summit);
        EditText inpFrequencyAndMode = findViewById(R.id.send_alert_frequency_and_mode);
        TextView inpActivationDate = findViewById(R.id.send_alert_activation_date);
        TextView inpActivationTime = findViewById(R.id.send_alert_activation_time);
        EditText inpComments = findViewById(R.id.send_alert_comments);

        // apply writes asynchronously; the saved values are read back by the next onResume.
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(KEY_SEND_ALERT_REMEMBER_ACTIVATING_CALLSIGN, inpActivatingCall.getText().toString());
        editor.putString(KEY_SEND_ALERT_REMEMBER_ACTIVATING_NAME, inpActivatingName.getText().toString());
        editor.putString(KEY_SEND_ALERT_REMEMBER_ASSOCIATION, inpAssociation.getText().toString());
        editor.putString(KEY_SEND_ALERT_REMEMBER_REGION, inpRegion.getText().toString());
        editor.putString(KEY_SEND_ALERT_REMEMBER_SUMMIT, inpSummit.getText().toString());
        editor.putString(KEY_SEND_ALERT_REMEMBER_FREQUENCY_AND_MODE, inpFrequencyAndMode.getText().toString());
        // The date and time are saved in their display form, or the placeholder text if no value
        // was picked, which AlertData later recognises as empty.
        editor.putString(KEY_SEND_ALERT_REMEMBER_ACTIVATION_DATE, inpActivationDate.getText().toString());
        editor.putString(KEY_SEND_ALERT_REMEMBER_ACTIVATION_TIME, inpActivationTime.getText().toString());
        editor.putString(KEY_SEND_ALERT_REMEMBER_COMMENTS, inpComments.getText().toString());
        editor.apply();

        this.unregisterReceiver(this.intentReceiver);

        // The dialog is dismissed but the reference is kept, so the next onResume reuses it
        // instead of creating a new one.
        if (this.sendingAlertProgressDialog != null) {
            this.sendingAlertProgressDialog.dismiss();
        }

        // Unregistering a receiver that is not currently registered throws
        // IllegalArgumentException, which is caught here and only logged as a warning.
        try {
            unregisterReceiver(this.intentReceiver);
        } catch (IllegalArgumentException ex) {
            Utils.LogW(this.getApplicationContext(), TAG, "Intent receiver not registered");
        }
        super.onPause();
    }

    /**
     * Registers the receiver, restores the saved form and then lets the launching intent override
     * fields, so intent data wins over remembered data.
     */
    @Override
    protected void onResume() {
        // Register the intent receiver
        this.registerReceiver(this.intentReceiver, this.intentFilter);

        // Does nothing when the dialog already exists, for example after a pause that only
        // dismissed it.
        this.createSendingAlertProgressDialog();

        // Get references to needed components
        EditText inpActivatingCall = findViewById(R.id.send_alert_activating_callsign);
        EditText inpActivatingName = findViewById(R.id.send_alert_activating_name);
        EditText inpAssociation = findViewById(R.id.send_alert_association);
        EditText inpRegion = findViewById(R.id.send_alert_region);
        EditText inpSummit = findViewById(R.id.send_alert_summit);
        EditText inpFrequencyAndMode = findViewById(R.id.send_alert_frequency_and_mode);
        TextView selActivationDate = findViewById(R.id.send_alert_activation_date);
        TextView selActivationTime = findViewById(R.id.send_alert_activation_time);
        EditText inpComments = findViewById(R.id.send_alert_comments);

        // Force upper case automatically for the appropriate editable fields
        inpActivatingCall.setOnFocusChangeListener((v, hasFocus) -> {
            // Upper-casing happens when focus leaves the field, so text is converted as a whole
            // rather than while typing.
            if (!hasFocus) {
                inpActivatingCall.setText(inpActivatingCall.getText().toString().toUpperCase());
            }
        });
        inpAssociation.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                inpAssociation.setText(inpAssociation.getText().toString().toUpperCase());
            }
        });
        inpRegion.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                inpRegion.setText(inpRegion.getText().toString().toUpperCase());
            }
        });


        inpActivatingCall.setText(this.preferences.getString(KEY_SEND_ALERT_REMEMBER_ACTIVATING_CALLSIGN, ""));
        inpActivatingName.setText(this.preferences.getString(KEY_SEND_ALERT_REMEMBER_ACTIVATING_NAME, ""));
        inpAssociation.setText(this.preferences.getString(KEY_SEND_ALERT_REMEMBER_ASSOCIATION, ""));
        inpRegion.setText(this.preferences.getString(KEY_SEND_ALERT_REMEMBER_REGION, ""));
        // The saved summit number is only restored when a region was restored too; with an empty
        // region the summit field keeps its current text.
        if (!inpRegion.getText().toString().isEmpty()) {
            inpSummit.setText(this.preferences.getString(KEY_SEND_ALERT_REMEMBER_SUMMIT, ""));
        }
        inpFrequencyAndMode.setText(this.preferences.getString(KEY_SEND_ALERT_REMEMBER_FREQUENCY_AND_MODE, ""));
        // When nothing was saved, the date and time show placeholder strings instead of being
        // blank.
        selActivationDate.setText(this.preferences.getString(KEY_SEND_ALERT_REMEMBER_ACTIVATION_DATE, this.getString(R.string.send_alert_activation_date)));
        selActivationTime.setText(this.preferences.getString(KEY_SEND_ALERT_REMEMBER_ACTIVATION_TIME, this.getString(R.string.send_alert_activation_time)));
        inpComments.setText(this.preferences.getString(KEY_SEND_ALERT_REMEMBER_COMMENTS, ""));


        // Initialize variables before filling the form if an alert is loaded for editing
        this.alertId = null;


        // Check if we are alerting this summit
        Intent intent = getIntent();
        // A summit code such as "XX/YY-012" is split on "/" into association "XX" and "YY-012",
        // which is split on "-" into region "YY" and summit "012"; any other number of parts
        // leaves the restored values untouched.
        if (intent.hasExtra("alertthissummit")) {

            String summitCode = intent.getStringExtra("summitcode");
            if (summitCode != null) {
                String[] summitCodeParts = summitCode.split("/");
                if (summitCodeParts.length == 2) {
                    inpAssociation.setText(summitCodeParts[0]);

                    String[] summitCodeSummitParts = summitCodeParts[1].split("-");
                    if (summitCodeSummitParts.length == 2) {
                        inpRegion.setText(summitCodeSummitParts[0]);
                        inpSummit.setText(summitCodeSummitParts[1]);
                    }
                }
            }
        } else if (intent.hasExtra("editalert")) {

            // In edit mode the extras carry the association separately, so the summit code here is
            // only "region-summit".
            setTitle(R.string.title_activity_edit_alert);

            // Remember the alert ID to know we're editing an alert instead of adding a new alert
            this.alertId = intent.getStringExtra("id");

            // Set the callsign
            String callsign = intent.getStringExtra("callsign");
            if (callsign != null) {
                // Null extras are skipped so the remembered value stays in place, except for the
                // association, which is set directly from its extra.
                inpActivatingCall.setText(callsign);
            }

            // Set the name
            String name = intent.getStringExtra("name");
            if (name != null) {
                inpActivatingName.setText(name);
            }

            // Set the association code
            inpAssociation.setText(intent.getStringExtra("associationcode"));

            // Set the summit code
            String summitCode = intent.getStringExtra("summitcode");
            if (summitCode != null) {
                // A code with more or fewer than one hyphen gives a part count other than two and
                // keeps the restored region and summit.
                String[] summitCodeParts = summitCode.split("-");
                if (summitCodeParts.length == 2) {
                    inpRegion.setText(summitCodeParts[0]);
                    inpSummit.setText(summitCodeParts[1]);
                }
            }

            // Set the frequency and mode
            String frequencyAndMode = intent.getStringExtra("frequency_and_mode");
            if (frequencyAndMode != null) {
                inpFrequencyAndMode.setText(frequencyAndMode);
            }

            // Set the date and time when the summit is activated
            String dateActivated = intent.getStringExtra("date_activated");
            if (dateActivated != null) {
                // The activation timestamp is read and shown in UTC, matching the "UTC" suffix of
                // the time display format.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
                inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat dateOutputFormat = new SimpleDateFormat(ACTIVATION_DATE_DISPLAY_FORMAT, Locale.US);
                dateOutputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat timeOutputFormat = new SimpleDateFormat(ACTIVATION_TIME_DISPLAY_FORMAT, Locale.US);
                timeOutputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The first parse expects milliseconds; when it fails the warning is logged and
                // activationDateTime stays null, which triggers the second attempt.
                try {
                    Date activationDateTime = null;

                    try {

                        // Try to parse the date and time using the milliseconds in the format
                        activationDateTime = inputFormat.parse(dateActivated);
                    } catch (ParseException ex) {

                        // No problem if the milliseconds are missing. Try to parse without milliseconds
                        Utils.LogW(this.getApplicationContext(), TAG, "Parse exception: " + ex.getMessage());
                    }

                    // The second attempt drops milliseconds; if it also fails, its ParseException
                    // goes to the outer catch and the date and time keep their restored text.
                    if (activationDateTime == null) {
                        inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        activationDateTime = inputFormat.parse(dateActivated);
                    }

                    // One parsed instant fills both the date and the time fields, each in its
                    // display format.
                    if (activationDateTime != null) {
                        String date = dateOutputFormat.format(activationDateTime);
                        String time = timeOutputFormat.format(activationDateTime);

                        selActivationDate.setText(date);
                        selActivationTime.setText(time);
                    } else {
                        Utils.LogE(this.getApplicationContext(), TAG, "Activation date and time null");
                    }

                } catch (ParseException ex) {
                    Utils.LogE(this.getApplicationContext(), TAG, "Parse exception: " + ex.getMessage());
                }
            } else {
                // Without a date_activated extra the date and time fields keep whatever onResume
                // restored from preferences.
                Utils.LogE(this.getApplicationContext(), TAG, "date_activated is missing");
            }

            // Set the comments
            String comments = intent.getStringExtra("comments");
            if (comments != null) {
                // The send step appends " [SOTA Spotter]" to the comments, so it is removed here
                // to stop the marker from being added twice when an edited alert is sent again.
                inpComments.setText(comments.replace(" [SOTA Spotter]", ""));
            } else {
                Utils.LogE(this.getApplicationContext(), TAG, "comments is missing");
            }
        }


        // super.onResume is called only after the form has been filled.
        super.onResume();
    }


    /**
     * The intentReceiver variable represents the {@link BroadcastReceiver}
     * that will be responsible for processing response intents sent by the delivery service
     * and displaying information about them.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {

        // Runs on each broadcast matching the completion action registered in onCreate; only that
        // action triggers any UI change.
        @Override
        public void onReceive(Context context, Intent intent) {

            Utils.LogD(context, TAG, "Intent received: " + intent.getAction());

            Button btnSend = findViewById(R.id.send_alert_button_send);

            // A broadcast without an action makes this throw a NullPointerException before the
            // comparison.
            Objects.requireNonNull(intent.getAction());
            if (intent.getAction().compareTo("ro.valnedor.sotaspotter.sendalertviainternet.request.completed") == 0) {

                Utils.LogD(context, TAG, "  ro.valnedor.sotaspotter.sendalertviainternet.request.completed");

                // We received the result of sending the alert via the internet
                if (sendingAlertProgressDialog != null) {
                    // hide keeps the dialog object so the next send can show it again without
                    // recreating it.
                    sendingAlertProgressDialog.hide();
                }

                // Check if there was an error sending the alert
                if (intent.getExtras() != null && intent.getExtras().containsKey("error")) {
                    String errorMessage = (String) intent.getExtras().get("error");
                    Utils.LogE(context, TAG, "Error posting alert: " + errorMessage);
                    Utils.showSnack(btnSend, errorMessage);
                } else {
                    // The alert was sent successfully
                    finish();
                }
            }
        }
    };


    /**
     * Creates the indeterminate, non-cancelable dialog only once; later calls see the stored
     * reference and return without changes.
     */
    private void createSendingAlertProgressDialog() {
        if (this.sendingAlertProgressDialog == null) {
            this.sendingAlertProgressDialog = new ProgressDialog(this);
            this.sendingAlertProgressDialog.setCancelable(false);
            this.sendingAlertProgressDialog.setIndeterminate(true);
            this.sendingAlertProgressDialog.setMessage(this.getString(R.string.send_alert_sending));
        }
    }

    /**
     * Opens the date picker; the chosen date is written straight into the activation date field by
     * the fragment.
     */
    public void onActivationDateClicked(View v) {
        DialogFragment datePickerFragment = new ActivationDatePickerFragment();
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public void onActivationTimeClicked(View v) {
        DialogFragment timePickerFragment = new ActivationTimePickerFragment();
        timePickerFragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * A static nested fragment so the dialog can be recreated by the fragment manager; it reaches
     * the form through getActivity.
     */
    public static class ActivationDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * Calendar.getInstance uses the device's default time zone, so the picker starts on the
         * local date even though the result is shown as a UTC date.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The fragment may no longer be attached when the callback fires, in which case there
            // is no form to update.
            if (getActivity() == null) {
                Utils.LogE(view.getContext(), TAG, "Activity is null");
                return;
            }

            TextView selActivationDate = getActivity().findViewById(R.id.send_alert_activation_date);

            SimpleDateFormat inputFormat = new SimpleDateFormat(ACTIVATION_DATE_PICKER_FORMAT, Locale.US);
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                // The picker's month is zero-based, so one is added; year, month and day are
                // joined with hyphens and parsed in UTC, and the pattern also accepts unpadded
                // month and day numbers.
                Date date = inputFormat.parse(year + "-" + (month + 1) + "-" + day);

                SimpleDateFormat outputFormat = new SimpleDateFormat(ACTIVATION_DATE_DISPLAY_FORMAT, Locale.US);
                outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                if (date != null) {
                    // The field receives the display format, which is the same text that
                    // sendAlertViaInternet parses back before sending.
                    selActivationDate.setText(outputFormat.format(date));
                }
            } catch (ParseException ex) {
                Utils.LogE(view.getContext(), TAG, "Parse exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Mirrors the date picker fragment but for the activation time, writing into the time field.
     */
    public static class ActivationTimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The picker starts at the local hour and minute and opens in 24-hour mode, while the
            // chosen values are labelled as UTC without any conversion.
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            if (getActivity() == null) {
                Utils.LogE(view.getContext(), TAG, "Activity is null");
                return;
            }

            TextView selActivationTime = getActivity().findViewById(R.id.send_alert_activation_time);

            SimpleDateFormat inputFormat = new SimpleDateFormat(ACTIVATION_TIME_PICKER_FORMAT, Locale.US);
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                // Hour 9 and minute 5 give "9:5", which parses with "H:m" and is formatted back as
                // "09:05 UTC".
                Date time = inputFormat.parse(hour + ":" + minute);

                SimpleDateFormat outputFormat = new SimpleDateFormat(ACTIVATION_TIME_DISPLAY_FORMAT, Locale.US);
                outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                if (time != null) {
                    selActivationTime.setText(outputFormat.format(time));
                }

            } catch (ParseException ex) {
                Utils.LogE(view.getContext(), TAG, "Parse exception: " + ex.getMessage());
            }
        }
    }

    /**
     * An inner class, so its constructor reads the activity's views directly and takes a snapshot
     * of the form text at the moment send is pressed.
     */
    private class AlertData {

        final String id;
        final String activatingCallsign;
        final String activatingName;
        final String association;
        final String region;
        final String summit;
        final String frequencyAndMode;
        final String activationDate;
        final String activationTime;
        final String comments;

        /**
         * Captures every field and then checks the mandatory ones in form order; the first empty
         * one shows its snackbar and throws, so at most one message appears per press. The name
         * and comments are never checked.
         */
        AlertData(String alertId) {

            // Null means a new alert; a non-null value comes from the edit intent and is passed
            // first to the send task.
            this.id = alertId;

            // Retrieve references to UI components
            EditText txtActivatingCall = findViewById(R.id.send_alert_activating_callsign);
            EditText txtActivatingName = findViewById(R.id.send_alert_activating_name);
            EditText txtAssociation = findViewById(R.id.send_alert_association);
            EditText txtRegion = findViewById(R.id.send_alert_region);
            EditText txtSummit = findViewById(R.id.send_alert_summit);
            EditText txtFrequencyAndMode = findViewById(R.id.send_alert_frequency_and_mode);
            TextView txtActivationDate = findViewById(R.id.send_alert_activation_date);
            TextView txtActivationTime = findViewById(R.id.send_alert_activation_time);
            EditText txtComments = findViewById(R.id.send_alert_comments);

            Button btnSend = findViewById(R.id.send_alert_button_send);

            this.activatingCallsign = txtActivatingCall.getText().toString();
            this.activatingName = txtActivatingName.getText().toString();
            this.association = txtAssociation.getText().toString();
            this.region = txtRegion.getText().toString();
            this.summit = txtSummit.getText().toString();
            this.frequencyAndMode = txtFrequencyAndMode.getText().toString();
            this.activationDate = txtActivationDate.getText().toString();
            this.activationTime = txtActivationTime.getText().toString();
            this.comments = txtComments.getText().toString();

            // Make sure all mandatory fields are filled
            if (this.activatingCallsign.isEmpty()) {
                // Each failed check shows its own message and throws RuntimeException, which the
                // send button listener catches so no send starts.
                Utils.showSnack(btnSend, getString(R.string.send_alert_error_mandatory_activating_call_sign));
                throw new RuntimeException("The activating call sign field is empty");
            }

            if (this.association.isEmpty()) {
                Utils.showSnack(btnSend, getString(R.string.send_alert_error_mandatory_association));
                throw new RuntimeException("The association field is empty");
            }

            if (this.region.isEmpty()) {
                Utils.showSnack(btnSend, getString(R.string.send_alert_error_mandatory_region));
                throw new RuntimeException("The region field is empty");
            }

            if (this.summit.isEmpty()) {
                Utils.showSnack(btnSend, getString(R.string.send_alert_error_mandatory_summit));
                throw new RuntimeException("The summit field is empty");
            }

            if (this.frequencyAndMode.isEmpty()) {
                Utils.showSnack(btnSend, getString(R.string.send_alert_error_mandatory_frequency_and_mode));
                throw new RuntimeException("The frequency/mode field is empty");
            }

            // The date counts as missing both when it is blank and when it still shows the
            // placeholder loaded in onResume.
            if (this.activationDate.isEmpty() || this.activationDate.equals(getString(R.string.send_alert_activation_date))) {
                Utils.showSnack(btnSend, getString(R.string.send_alert_error_mandatory_activation_date));
                throw new RuntimeException("The activation date field is empty");
            }

            // The same placeholder comparison applies to the time, using the time placeholder
            // string.
            if (this.activationTime.isEmpty() || this.activationTime.equals(getString(R.string.send_alert_activation_time))) {
                Utils.showSnack(btnSend, getString(R.string.send_alert_error_mandatory_activation_time));
                throw new RuntimeException("The activation time field is empty");
            }
        }
    }

    /**
     * Shows the dialog, reshapes the form values into the send formats and starts the background
     * task; the dialog is hidden again by the receiver when the completion broadcast arrives.
     */
    private void sendAlertViaInternet(AlertData alertData) {


        if (sendingAlertProgressDialog != null) {
            sendingAlertProgressDialog.show();
        }

        // Region "YY" and summit "012" become "YY-012"; the association is passed as its own
        // argument.
        String summitCode = alertData.region + "-" + alertData.summit;

        /** Activation date **********************************/

        // Retrieve references to UI components
        TextView activationDateInput = findViewById(R.id.send_alert_activation_date);

        // The date is parsed from the field's display text rather than taken from AlertData, then
        // formatted as day/month/year in UTC.
        SimpleDateFormat inputFormat = new SimpleDateFormat(ACTIVATION_DATE_DISPLAY_FORMAT, Locale.US);
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat outputFormat = new SimpleDateFormat(ACTIVATION_DATE_SEND_FORMAT, Locale.US);
        outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // If parsing fails this stays null and is passed to the task as null.
        String activationDate = null;
        try {
            Date activationDateTemp = inputFormat.parse(activationDateInput.getText().toString());
            if (activationDateTemp != null) {
                activationDate = outputFormat.format(activationDateTemp);
            }
        } catch (ParseException ex) {
            Utils.LogE(this.getApplicationContext(), TAG, "Parse exception: " + ex.getMessage());
        }

        /** Activation time **********************************/

        // Retrieve references to UI components
        TextView activationTimeInput = findViewById(R.id.send_alert_activation_time);

        // The display format includes the literal " UTC", so the text must match it exactly;
        // "09:05 UTC" becomes "0905".
        inputFormat = new SimpleDateFormat(ACTIVATION_TIME_DISPLAY_FORMAT, Locale.US);
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        outputFormat = new SimpleDateFormat(ACTIVATION_TIME_SEND_FORMAT, Locale.US);
        outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String activationTime = null;
        try {
            Date activationTimeTemp = inputFormat.parse(activationTimeInput.getText().toString());
            if (activationTimeTemp != null) {
                activationTime = outputFormat.format(activationTimeTemp);
            }
        } catch (ParseException ex) {
            Utils.LogE(this.getApplicationContext(), TAG, "Parse exception: " + ex.getMessage());
        }

        // Send the alert in the background
        Utils.LogI(this.getApplicationContext(), TAG, "Sending alert via internet");
        // The analytics event is logged only when analytics was initialised in onCreate.
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent("ss_send_spot_via_internet", null);
        }
        // The application context is passed, so the task does not hold on to this activity.
        SendAlertViaInternetTask sendAlertViaInternetTask = new SendAlertViaInternetTask(this.getApplicationContext());
        // Arguments are passed by position, so their order has to match what the task expects: ID,
        // callsign, name, association, summit code, date, time, frequency and mode, comments,
        // username, password.
        sendAlertViaInternetTask
                .execute(
                        alertData.id,
                        alertData.activatingCallsign,
                        alertData.activatingName,
                        alertData.association,
                        summitCode,
                        activationDate,
                        activationTime,
                        alertData.frequencyAndMode,
                        alertData.comments + " [SOTA Spotter]",
                        this.preferences.getString("edittext_sotawatch_username", ""),
                        this.preferences.getString("edittext_sotawatch_password", "")
                );
    }
}
