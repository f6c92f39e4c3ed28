/*
 * Runs the app's settings screen: the activity applies the saved theme, places a preference
 * fragment in its layout and keeps the summaries of several preferences in step with the stored
 * values. While the activity is resumed, a change listener on the default shared preferences
 * routes each changed key to a matching action. It may refresh a summary, relaunch the app's
 * launch activity after a theme or font change, switch spots push, or ask for storage permissions
 * when summit database auto-update is turned on. If that permission request is refused, the
 * permission callback unchecks the auto-update box through the fragment. The nested fragment
 * builds the preference tree, masks the password input and handles the notification ringtone
 * itself through the system picker.
 */
package ro.valnedor.sotaspotter;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.permissions.Permissions;

public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "SettingsActivity";
    /**
     * Holds this activity so the anonymous listener can pass it to the permission request; it is
     * set at the end of onCreate, before onResume registers the listener.
     */
    private AppCompatActivity activity;
    /**
     * Created in onCreate. Every summary setter dereferences it, so those setters may only run
     * after onCreate.
     */
    private SettingsFragment settingsFragment = null;
    private SharedPreferences preferences = null;

    /**
     * Keys of values kept in the default shared preferences; the listener below reacts to only
     * some of them.
     */
    public final static String KEY_PREF_FIRST_RUN = "application_first_run";
    public final static String KEY_PREF_BACKGROUND_SYNC = "checkbox_background_sync";
    public final static String KEY_PREF_LOCATION_DISCLAIMER_ACCEPTED = "location_disclaimer_accepted";
    public final static String KEY_PREF_TERMS_AND_CONDITIONS_ACCEPTED = "terms_and_conditions_accepted";
    public final static String KEY_PREF_DEFAULT_FILTER = "switch_default_filter";
    public final static String KEY_PREF_THEME = "list_preference_theme";
    public final static String KEY_PREF_FONT_SIZE = "list_preference_font_size";
    public final static String KEY_PREF_UNITS = "list_preference_units";
    public final static String KEY_PREF_SPOTS_LATEST_AGE = "list_preference_spots_latest_age";
    public final static String KEY_PREF_SPOTS_OLDER_AGE = "list_preference_spots_older_age";
    public final static String KEY_PREF_SOTAWATCH_USERNAME = "edittext_sotawatch_username";
    public final static String KEY_PREF_SOTAWATCH_PASSWORD = "edittext_sotawatch_password";
    public final static String KEY_PREF_SUMMITS_DB_AUTO_UPDATE = "checkbox_summits_database_automatic_update";
    public final static String KEY_PREF_SUMMITS_DB_VERSION = "summits_db_version";
    public final static String KEY_PREF_SUMMITS_DB_DATE = "summits_db_date";
    public final static String KEY_PREF_SUMMITS_DB_LAST_CHECKED = "summits_db_last_checked";
    public final static String KEY_PREF_SMS_GATEWAYS_LIST_VERSION = "sms_gateways_list_version";
    public final static String KEY_PREF_SMS_GATEWAYS_LIST_LAST_CHECKED = "sms_gateways_list_last_checked";
    public final static String KEY_PREF_ACTIVE_SMS_GATEWAY_INFO = "active_sms_gateway_info";
    public final static String KEY_PREF_ACTIVE_SMS_GATEWAY_COUNTRY = "active_sms_gateway_country";
    public final static String KEY_PREF_ACTIVE_SMS_GATEWAY_CARRIER = "active_sms_gateway_carrier";
    public final static String KEY_PREF_ACTIVE_SMS_GATEWAY_NAME = "active_sms_gateway_name";
    public final static String KEY_PREF_ACTIVE_SMS_GATEWAY_NUMBER = "active_sms_gateway_number";
    public final static String KEY_PREF_ACTIVE_SMS_GATEWAY_FORMAT = "active_sms_gateway_format";
    public final static String KEY_PREF_ACTIVE_SMS_GATEWAY_URL = "active_sms_gateway_url";

    public final static String KEY_PREF_CRASH_REPORTS_PROMINENT_DISCLOSURE_ANSWERED = "crash_reports_prominent_disclosure_answered";

    public final static String KEY_PREF_CRASH_REPORTS_PROMINENT_DISCLOSURE_ACCEPTED = "crash_reports_prominent_disclosure_accepted";

    /**
     * Private because only this class reads it, in both the activity's listener and the fragment's
     * picker handling.
     */
    private final static String KEY_PREF_NOTIFICATION_RINGTONE = "notification_ringtone";

    public final static int DEFAULT_LATEST_SPOTS_AGE = 15;
    public final static int DEFAULT_OLDER_SPOTS_AGE = 60;

    public final static boolean DEFAULT_SPOTS_PUSH = true;
    public final static boolean DEFAULT_SUMMITS_DB_AUTO_UPDATE = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so that the views created for
        // this screen already use it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setTheme(Utils.getCurrentThemeId(getApplicationContext()));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        settingsFragment = new SettingsFragment();
        // A new fragment is added on every onCreate, including recreation; replace swaps out
        // whatever fragment the container already holds.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, settingsFragment)
                .commit();

        activity = this;
    }

    @Override
    protected void onResume() {
        // Summaries are refreshed here because the listener is unregistered while paused, so any
        // change made meanwhile would not have reached them.
        super.onResume();

        setThemeSummary();
        setFontSizeSummary();
        setUnitsSummary();
        setSOTAwatchUsernameSummary();
        setSOTAwatchPasswordSummary();
        setNotificationRingtoneSummary();

        // Set up a listener whenever a key changes
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop listening for key changes
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; an
     * anonymous instance passed directly could be collected and stop receiving changes.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    switch (key) {
                        case KEY_PREF_BACKGROUND_SYNC:
                            Utils.LogD(getApplicationContext(), TAG, "Setting changed: Spots push");
                            // Reads the newly stored value, falling back to true when the key is
                            // absent.
                            SyncUtils.EnableSpotsPush(getApplicationContext(),
                                    sharedPreferences.getBoolean(KEY_PREF_BACKGROUND_SYNC, true));
                            break;

                        case KEY_PREF_THEME:
                            Utils.LogD(getApplicationContext(), TAG, "Setting changed: Theme");
                            // Starts the app's launch activity with CLEAR_TOP. If that activity is
                            // already in the task, the activities above it are closed, so the
                            // screens are rebuilt with the new theme.
                            Intent i = getBaseContext().getPackageManager()
                                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
                            if (i != null)
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);

                            // The summary is still refreshed in case this screen stays visible.
                            setThemeSummary();
                            break;

                        case KEY_PREF_FONT_SIZE:
                            Utils.LogD(getApplicationContext(), TAG, "Setting changed: Font size");
                            // Same relaunch as for the theme, so the new font size takes effect in
                            // the rebuilt screens.
                            Intent j = getBaseContext().getPackageManager()
                                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
                            if (j != null)
                                j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(j);

                            setFontSizeSummary();
                            break;

                        case KEY_PREF_UNITS:
                            Utils.LogD(getApplicationContext(), TAG, "Setting changed: Units");
                            setUnitsSummary();
                            break;

                        case KEY_PREF_SUMMITS_DB_AUTO_UPDATE:
                            Utils.LogD(getApplicationContext(), TAG, "Setting changed: Summits database automatic update");
                            // Permissions are only requested when the option is turned on; turning
                            // it off needs nothing here. The outcome arrives in
                            // onRequestPermissionsResult.
                            if (sharedPreferences.getBoolean(KEY_PREF_SUMMITS_DB_AUTO_UPDATE, true))
                                // Request code 3: summits database automatic update
                                Permissions.checkAndRequestPermissions(getApplicationContext(), activity,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Permissions.PERMISSION_REQUEST_READ_WRITE_EXTERNAL_STORAGE
                                );
                            break;

                        // The username, password and ringtone keys only refresh their own
                        // summaries.
                        case KEY_PREF_SOTAWATCH_USERNAME: {
                            setSOTAwatchUsernameSummary();
                            break;
                        }

                        case KEY_PREF_SOTAWATCH_PASSWORD: {
                            setSOTAwatchPasswordSummary();
                            break;
                        }

                        case KEY_PREF_NOTIFICATION_RINGTONE: {
                            setNotificationRingtoneSummary();
                            break;
                        }

                        // Every other key, such as the summit database and SMS gateway state, is
                        // ignored here.
                        default:
                            break;
                    }
                }
            };

    /**
     * Shows the stored string as is, or "Unknown" when nothing is stored; a missing preference is
     * skipped.
     */
    private void setThemeSummary() {
        Preference pref = settingsFragment.findPreference(KEY_PREF_THEME);
        String stringValue = preferences.getString(KEY_PREF_THEME, "Unknown");
        if (pref != null) {
            pref.setSummary(stringValue);
        }
    }

    private void setFontSizeSummary() {
        final Preference pref = settingsFragment.findPreference(KEY_PREF_FONT_SIZE);
        String stringValue = preferences.getString(KEY_PREF_FONT_SIZE, "Unknown");
        Utils.LogD(getApplicationContext(), TAG, "Summary: " + stringValue);
        if (pref != null) {
            pref.setSummary(stringValue);
        }
    }

    private void setUnitsSummary() {
        Preference pref = settingsFragment.findPreference(KEY_PREF_UNITS);
        String stringValue = preferences.getString(KEY_PREF_UNITS, "Unknown");
        if (pref != null) {
            pref.setSummary(stringValue);
        }
    }

    private void setSOTAwatchUsernameSummary() {
        Preference pref = settingsFragment.findPreference(KEY_PREF_SOTAWATCH_USERNAME);
        // The stored username is shown verbatim, so an empty stored value gives an empty summary.
        String stringValue = preferences.getString(KEY_PREF_SOTAWATCH_USERNAME, "Not set");
        if (pref != null) {
            pref.setSummary(stringValue);
        }
    }

    /**
     * The password itself is never shown. For example, stored "abc" gives "********", nothing
     * stored gives "Not set", and an empty stored string also leaves "Not set".
     */
    private void setSOTAwatchPasswordSummary() {
        Preference pref = settingsFragment.findPreference(KEY_PREF_SOTAWATCH_PASSWORD);
        String summary = "Not set";
        String stringValue = preferences.getString(KEY_PREF_SOTAWATCH_PASSWORD, "Not set");
        if (stringValue != null && !stringValue.isEmpty()) {
            if (!stringValue.equals("Not set"))
                summary = "********";
            else
                summary = stringValue;
        }
        if (pref != null) {
            pref.setSummary(summary);
        }
    }

    private void setNotificationRingtoneSummary() {
        Preference pref = settingsFragment.findPreference(KEY_PREF_NOTIFICATION_RINGTONE);
        String stringValue = preferences.getString(KEY_PREF_NOTIFICATION_RINGTONE, "Not set");
        // Any value other than the "Not set" default is taken as a ringtone URI, and its title is
        // shown in place of the raw URI when the ringtone can be found.
        if (stringValue != null && !stringValue.equals("Not set")) {
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(stringValue));
            // If no ringtone can be resolved, the summary keeps the raw stored string.
            if (ringtone != null)
                stringValue = ringtone.getTitle(getApplicationContext());
        }
        if (pref != null) {
            pref.setSummary(stringValue);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Auto-update stays allowed only if every requested permission is granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Permissions.PERMISSION_REQUEST_READ_WRITE_EXTERNAL_STORAGE) { // Summits database automatic update
            boolean accepted = true;

            // An empty result array or a denied first permission means refusal. Otherwise each
            // entry is checked; for example [granted, denied] still ends with accepted false.
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // First permission granted, check each one
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Utils.LogI(getApplicationContext(), TAG, "Permission " + permissions[i] + " granted");
                    } else {
                        Utils.LogI(getApplicationContext(), TAG, "Permission " + permissions[i] + " denied");
                        accepted = false;
                    }
                }
            } else {
                // Permissions denied
                accepted = false;
                for (String permission : permissions) {
                    Utils.LogI(getApplicationContext(), TAG, "Permission " + permission + " denied");
                }
            }

            // Unchecking persists false for the auto-update key. If the change listener is
            // registered, it sees false and makes no new request.
            if (!accepted) {
                // If not accepted automatic summits database update is not allowed
                if (this.settingsFragment != null) {
                    this.settingsFragment.uncheckSotaDbAutoUpdate();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the settings menu, which holds the help item handled below.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_action_settings_help) {
            // Opens the help screen on the settings page bundled in the app's assets, passed under
            // the "url" extra.
            Intent intent = new Intent(SettingsActivity.this, HelpActivity.class);
            intent.putExtra("url", "file:///android_asset/help/Settings.html");
            startActivity(intent);

            return true;
        }
        // Any other menu item falls back to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static and public, so the system can recreate the fragment on its own after a configuration
     * change or process restart.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Matched in onActivityResult to recognise the ringtone picker's answer.
         */
        private static final int REQUEST_CODE_RINGTONE = 1;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            // Mask the input of the password field
            EditTextPreference editTextPreference = findPreference(KEY_PREF_SOTAWATCH_PASSWORD);
            if (editTextPreference != null)
                editTextPreference.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        }

        /**
         * Called by the activity after a storage permission refusal; the instanceof check also
         * skips a missing preference.
         */
        void uncheckSotaDbAutoUpdate() {
            Preference pref = findPreference(KEY_PREF_SUMMITS_DB_AUTO_UPDATE);
            if (pref instanceof CheckBoxPreference) {
                ((CheckBoxPreference) pref).setChecked(false);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            try {
                // Handle Notification ringtone
                if (preference.getKey() != null && preference.getKey().equals(KEY_PREF_NOTIFICATION_RINGTONE)) {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    // The picker offers both a "default" and a "silent" entry, and the default
                    // entry maps to the system notification sound.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

                    // Three stored states pick the preselected entry: no value gives the system
                    // default, an empty string gives silent, and any other string is parsed as a
                    // ringtone URI.
                    String existingValue = preference.getSharedPreferences().getString(KEY_PREF_NOTIFICATION_RINGTONE, null);
                    if (existingValue != null) {
                        if (existingValue.length() == 0) {
                            // Select "Silent"
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                        } else {
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingValue));
                        }
                    } else {
                        // No ringtone has been selected, set to the default
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                    }

                    // The picked ringtone comes back to this fragment's onActivityResult under
                    // REQUEST_CODE_RINGTONE.
                    startActivityForResult(intent, REQUEST_CODE_RINGTONE);
                    return true;
                }
                // All other preferences are handled by the default implementation
                return super.onPreferenceTreeClick(preference);
            } catch (ActivityNotFoundException e) {
                // Reached when no app on the device can handle the picker intent; returning false
                // reports the click as not handled.
                Utils.LogE(getContext(), TAG, "Activity not found exception: " + e.getMessage());
                return false;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only picker results that carry data are handled; when the picker returns no data,
            // nothing is stored. Other request codes go to the default handling.
            if (requestCode == REQUEST_CODE_RINGTONE && data != null) {
                Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                Preference pref = findPreference(KEY_PREF_NOTIFICATION_RINGTONE);
                if (pref != null) {
                    if (ringtone != null) {
                        // Writing to the preference's SharedPreferences changes the stored
                        // ringtone key. The summary then follows either through the activity's
                        // listener or through the refresh in onResume.
                        pref.getSharedPreferences().edit()
                                .putString(KEY_PREF_NOTIFICATION_RINGTONE, ringtone.toString())
                                .apply();
                    } else {
                        // "Silent" was selected
                        pref.getSharedPreferences().edit()
                                .putString(KEY_PREF_NOTIFICATION_RINGTONE, "")
                                .apply();
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
