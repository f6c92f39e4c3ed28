/*
 * Lets the user fill in a SOTA spot (call sign, association, region, summit, frequency, mode and
 * comments) and send it over the Internet with the stored SOTAwatch3 credentials or through the
 * active SMS gateway. Each send runs in a background task whose result comes back as a broadcast.
 * onPause saves the form fields to shared preferences and onResume restores them, after which
 * intent extras can prefill a summit or load an existing spot for editing. A location button
 * checks permission, waits for a fix and loads nearby summits from the database; when the nearest
 * one is within 100 m, its reference fills the summit fields. A single BroadcastReceiver handles
 * all three completion actions and drives the progress dialogs and the closing of the screen.
 */
package ro.valnedor.sotaspotter;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Objects;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.db.SotaDatabaseHelper;
import ro.valnedor.sotaspotter.dbtasks.LoadSummitsNearbyTask;
import ro.valnedor.sotaspotter.permissions.Permissions;
import ro.valnedor.sotaspotter.sendtasks.SendSpotViaInternetTask;
import ro.valnedor.sotaspotter.sendtasks.SendSpotViaSmsTask;
import ro.valnedor.sotaspotter.smsgateways.GatewaysActivity;
import ro.valnedor.sotaspotter.summits.Summit;
import ro.valnedor.sotaspotter.summits.SummitUtils;

public class SendSpotActivity extends AppCompatActivity implements LocationListener
{
	private static final String TAG = "SendSpotActivity";

	/**
	 * Preference keys for the last send method used. Each send method writes both of them, and
	 * onResume reads them to decide which radio button to check.
	 */
	private static final String KEY_SEND_SPOT_VIA_INTERNET = "send_spot_via_internet";
	private static final String KEY_SEND_SPOT_VIA_SMS_GATEWAY = "send_spot_via_sms_gateway";
	/**
	 * Keys under which onPause stores the form fields and onResume restores them. Frequency is
	 * stored as a float and mode as the spinner position.
	 */
	private static final String KEY_SEND_SPOT_REMEMBER_SPOTTED_CALL = "send_spot_remember_spotted_call";
	private static final String KEY_SEND_SPOT_REMEMBER_ASSOCIATION = "send_spot_remember_association";
	private static final String KEY_SEND_SPOT_REMEMBER_REGION = "send_spot_remember_region";
	private static final String KEY_SEND_SPOT_REMEMBER_SUMMIT = "send_spot_remember_summit";
	private static final String KEY_SEND_SPOT_REMEMBER_FREQUENCY = "send_spot_remember_frequency";
	private static final String KEY_SEND_SPOT_REMEMBER_MODE = "send_spot_remember_mode";
	private static final String KEY_SEND_SPOT_REMEMBER_COMMENTS = "send_spot_remember_comments";

	/**
	 * Built by createSendingSpotProgressDialog, shown when a send starts and hidden by the
	 * receiver when the task's completion broadcast arrives.
	 */
	private ProgressDialog sendingSpotProgressDialog = null;
	/**
	 * Holds the three action names added in onCreate and is used for every registerReceiver call
	 * in this activity.
	 */
	private final IntentFilter intentFilter = new IntentFilter();
	/**
	 * Static, so the helper is fetched once per process and reused by later instances of this
	 * activity. It is handed to LoadSummitsNearbyTask for each location fix.
	 */
	private static SotaDatabaseHelper sotaDbHelper;
	private LocationManager locationManager;
	private String provider;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Null for a new spot. When editing, onResume sets it from the "id" extra, and SpotData
	 * carries it to the internet task as the first argument.
	 */
	private String spotId;
	private SharedPreferences preferences = null;
	/**
	 * True between onResume and onPause. onProviderDisabled prompts the user only while it is
	 * true.
	 */
	private boolean activityVisible = false;
	private ProgressDialog progressDialogDB = null;
	private ProgressDialog progressDialogLocation = null;

	/**
	 * Handles the completion broadcasts of both send tasks and of the nearby-summit load. It is
	 * registered in onResume and when the location button is used, and unregistered in onPause.
	 */
	private final BroadcastReceiver intentReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context intentReceiverContext, Intent intent)
		{
			Utils.LogD(intentReceiverContext, TAG, "Intent received: " + intent.getAction());

			Button sendButton = findViewById(R.id.send_spot_button_send);

			// A broadcast without an action makes requireNonNull throw here.
			switch(Objects.requireNonNull(intent.getAction()))
			{
				case "ro.valnedor.sotaspotter.sendspotviainternet.request.completed":
				{
					Utils.LogD(intentReceiverContext, TAG, "  " + "ro.valnedor.sotaspotter.sendspotviainternet.request.completed");

					if(sendingSpotProgressDialog != null)
					{
						sendingSpotProgressDialog.hide();
					}

					// An "error" extra carries a message string that is shown in a snackbar, and
					// the form stays open. Without that extra the spot counts as posted and the
					// activity closes.
					if(intent.getExtras() != null && intent.getExtras().containsKey("error"))
					{
						String error = (String)intent.getExtras().get("error");

						Utils.LogE(intentReceiverContext, TAG, "Error posting spot: " + error);
						Utils.showSnack(sendButton, error);
					}
					else
					{
						finish();
					}

					break;
				}

				case "ro.valnedor.sotaspotter.sendspotviasms.request.completed":
				{
					Utils.LogD(intentReceiverContext, TAG, "  " + "ro.valnedor.sotaspotter.sendspotviasms.request.completed");

					if(sendingSpotProgressDialog != null)
					{
						sendingSpotProgressDialog.hide();
					}

					// Unlike the internet case, the extras bundle must be present; a null bundle
					// throws here.
					Objects.requireNonNull(intent.getExtras());
					// With no "error" key the dialog is hidden and the screen stays open.
					if(intent.getExtras().containsKey("error"))
					{
						SendSpotViaSmsTask.SmsSendError slError = (SendSpotViaSmsTask.SmsSendError)intent.getExtras().get("error");

						if(slError == null)
						{
							Utils.LogE(intentReceiverContext, TAG, "  Unknown error (slError == null)");
							Utils.showSnack(sendButton, getString(R.string.send_spot_error_unknown));
						}
						else
						{
							// Both success values close the activity. Each known failure value
							// maps to its own message, and any other value gets the generic
							// unknown-error text.
							switch(slError)
							{
								case SSE_NO_ERROR:
								case SSE_NO_ERROR_AND_DELIVERED:
									Utils.LogI(intentReceiverContext, TAG, "  No error");
									finish();
									break;

								case SSE_GENERIC_FAILURE:
									Utils.LogE(intentReceiverContext, TAG, "  Generic failure");
									Utils.showSnack(sendButton, getString(R.string.send_spot_via_sms_error_generic_failure));
									break;

								case SSE_RADIO_OFF:
									Utils.LogE(intentReceiverContext, TAG, "  Radio off");
									Utils.showSnack(sendButton, getString(R.string.send_spot_via_sms_error_radio_off));
									break;

								case SSE_NULL_PDU:
									Utils.LogE(intentReceiverContext, TAG, "  No pdu");
									Utils.showSnack(sendButton, getString(R.string.send_spot_via_sms_error_null_pdu));
									break;

								case SSE_NO_SERVICE:
									Utils.LogE(intentReceiverContext, TAG, "  No service");
									Utils.showSnack(sendButton, getString(R.string.send_spot_via_sms_error_no_service));
									break;

								default:
									Utils.LogE(intentReceiverContext, TAG, "  Unknown error");
									Utils.showSnack(sendButton, getString(R.string.send_spot_error_unknown));
									break;
							}
						}
					}

					break;
				}

				case "ro.valnedor.sotaspotter.summits.nearby.loaded":
				{
					Objects.requireNonNull(intent.getExtras());
					if(intent.getExtras().containsKey("summits"))
					{
						//noinspection unchecked
						ArrayList<Summit> summits = (ArrayList<Summit>)intent.getExtras().get("summits");
						if(summits != null)
						{
							// The closest summit is taken from the first entry of
							// SummitUtils.mSummits; the list in the extras is only checked for
							// null.
							if(SummitUtils.mSummits.size() > 0)
							{
								Summit summit = SummitUtils.mSummits.get(0);
								if(summit != null)
								{
									Utils.LogI(getApplicationContext(), TAG, "The closest summit is " + summit.mSummitCode + ", at a distance of " + summit.mDistance + " m");
									// Only a summit within 100 m (the distance is logged in
									// metres) fills the form. For example, "AB/CD-012" splits on
									// "/" into "AB" and "CD-012", and then on "-" into region "CD"
									// and summit "012", which keeps its leading zero as text.
									if(summit.mDistance <= 100)
									{
										String[] associationAndReference = summit.mSummitCode.split("/");
										if(associationAndReference.length >= 2)
										{
											String association = associationAndReference[0];
											String[] regionAndSummit = associationAndReference[1].split("-");
											if(regionAndSummit.length >= 2)
											{
												String region = regionAndSummit[0];
												String summitNumber = regionAndSummit[1];

												EditText etAssociation = findViewById(R.id.send_spot_association);
												EditText etRegion = findViewById(R.id.send_spot_region);
												EditText etSummit = findViewById(R.id.send_spot_summit);

												etAssociation.setText(association);
												etRegion.setText(region);
												etSummit.setText(summitNumber);
											}
											else
											{
												Utils.LogE(getApplicationContext(), TAG, "Invalid summit reference");
											}
										}
										else
										{
											Utils.LogE(getApplicationContext(), TAG, "Invalid summit reference");
										}
									}
									else
									{
										Utils.LogE(getApplicationContext(), TAG, "The nearest summit is too far away");
										Utils.showSnack(sendButton, getString(R.string.send_spot_too_far_from_summit));
									}
								}
							}
							else
							{
								Utils.LogI(getApplicationContext(), TAG, "No summits nearby");
								Utils.showSnack(sendButton, getString(R.string.send_spot_no_summits_nearby));
							}
						}
						else
						{
							Utils.LogE(intentReceiverContext, TAG, "Invalid summits list");
						}
					}

					// Runs whether or not a summit was found, so the wait dialog closes and
					// location updates stop after every load result.
					if(progressDialogDB != null)
					{
						progressDialogDB.hide();
					}

					getLocationManager().removeUpdates(SendSpotActivity.this);

					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Preferences and the theme come first because the theme has to be set before
		// super.onCreate and setContentView for the inflated views to use it.
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		int currentThemeId = Utils.getCurrentThemeId(getApplicationContext());
		setTheme(currentThemeId);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_spot);

		final Button sendButton = findViewById(R.id.send_spot_button_send);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		createSendingSpotProgressDialog();

		// Only these three actions reach the receiver, matching the cases in its switch.
		intentFilter.addAction("ro.valnedor.sotaspotter.sendspotviainternet.request.completed");
		intentFilter.addAction("ro.valnedor.sotaspotter.sendspotviasms.request.completed");
		intentFilter.addAction("ro.valnedor.sotaspotter.summits.nearby.loaded");

		if(sotaDbHelper == null)
		{
			sotaDbHelper = SotaDatabaseHelper.getHelper(getApplicationContext());
		}

		// Only a warning is shown: sending is still allowed when the username or the password is
		// empty.
		String sotaWatchUsername = preferences.getString("edittext_sotawatch_username", "");
		String sotaWatchPassword = preferences.getString("edittext_sotawatch_password", "");

		if(((sotaWatchUsername != null) && sotaWatchUsername.isEmpty()) || ((sotaWatchPassword != null) && sotaWatchPassword.isEmpty()))
		{
			Utils.LogW(getApplicationContext(), TAG, "The SOTAwatch3 username and/or password has not been set");
			Utils.showSnack(sendButton, getString(R.string.send_spot_warning_username_password_not_set));
		}

		setActiveSmsGatewayInfo();

		ImageButton getSummitRef = findViewById(R.id.send_spot_get_summit_ref_button);
		getSummitRef.setOnClickListener(v ->
		{
			// The click stops here when checkAndRequestPermission returns false.
			// onRequestPermissionsResult calls this click again once every requested permission is
			// granted.
			if(!Permissions.checkAndRequestPermission(getApplicationContext(), this, Manifest.permission.ACCESS_FINE_LOCATION, Permissions.PERMISSION_REQUEST_ACCESS_FINE_LOCATION))
				return;

			// Requests fixes at most every 10000 ms with no minimum distance. Each fix arrives in
			// onLocationChanged, and updates stop when nearby summits are loaded or the activity
			// pauses.
			getLocationManager().requestLocationUpdates(getProvider(), 10000, 0, this);

			registerReceiver(intentReceiver, intentFilter);

			// Both dialogs are created lazily. The location dialog is shown now, and the database
			// dialog is shown when a fix arrives.
			createProgressDialogDB();
			createProgressDialogLocation();

			if(mFirebaseAnalytics != null)
			{
				mFirebaseAnalytics.logEvent("ss_find_summits_nearby", null);
			}

			if(progressDialogLocation != null)
			{
				progressDialogLocation.show();
			}
		});

		// Click listener for send spot button
		sendButton.setOnClickListener(v ->
		{
			try
			{
				// SpotData reads and validates the form. A missing field shows a snackbar and
				// throws, and the catch below only logs it, so nothing is sent.
				SpotData spot = new SpotData(spotId);

				RadioGroup rg = findViewById(R.id.send_spot_radio_group_send_via);
				// Gets the index of the checked button within the group: 0 sends via the Internet
				// and 1 via SMS. With no button checked the id is -1, the lookup yields null, the
				// index is -1 and nothing is sent.
				int choice = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));

				switch(choice)
				{
					case 0:
						sendSpotViaInternet(spot);
						break;

					case 1:
						// sendSpotViaSms builds and validates its own SpotData from the form
						// instead of using spot.
						sendSpotViaSms();
						break;
				}
			}
			catch(Exception ex)
			{
				Utils.LogE(getApplicationContext(), TAG, "Exception: " + ex.getMessage());
			}
		});
	}

	/**
	 * Fetched once from the system service and cached for the getters and removeUpdates calls.
	 */
	private LocationManager getLocationManager()
	{
		if(locationManager == null)
		{
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		}

		return locationManager;
	}

	/**
	 * Picks the best provider for an empty Criteria and caches its name. Because enabledOnly is
	 * false, the provider chosen may be one that is currently disabled.
	 */
	private String getProvider()
	{
		if(provider == null)
		{
			Criteria criteria = new Criteria();
			provider = getLocationManager().getBestProvider(criteria, false);
		}

		return provider;
	}

	/**
	 * Not cancelable, so it stays until the nearby-loaded broadcast hides it or onPause dismisses
	 * it.
	 */
	private void createProgressDialogDB()
	{
		if(progressDialogDB == null)
		{
			progressDialogDB = new ProgressDialog(this);
			progressDialogDB.setCancelable(false);
			progressDialogDB.setIndeterminate(true);
			progressDialogDB.setMessage(getString(R.string.please_wait_summits_db));
		}
	}

	/**
	 * Cancelable; cancelling it while waiting for a fix closes the whole activity.
	 */
	private void createProgressDialogLocation()
	{
		if(progressDialogLocation == null)
		{
			progressDialogLocation = new ProgressDialog(this);
			progressDialogLocation.setCancelable(true);
			progressDialogLocation.setIndeterminate(true);
			progressDialogLocation.setMessage(getString(R.string.please_wait_location));
			progressDialogLocation.setOnCancelListener(dialogInterface -> finish());
		}
	}

	/**
	 * Each fix swaps the location dialog for the database dialog and starts a summit search around
	 * its coordinates. The result returns as the nearby-loaded broadcast, whose handler removes
	 * the updates.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		double lat = location.getLatitude();
		double lng = location.getLongitude();

		Utils.LogD(getApplicationContext(), TAG, "Lat: " + lat + ", Lon: " + lng);

		if(progressDialogLocation != null)
		{
			progressDialogLocation.hide();
		}

		if(progressDialogDB != null)
		{
			progressDialogDB.show();
		}

		new LoadSummitsNearbyTask(getApplicationContext()).execute(sotaDbHelper, lat, lng);
	}

	@Override
	public void onProviderEnabled(String s)
	{
	}

	@Override
	public void onProviderDisabled(String s)
	{
		// A disabled provider leads to the location prompt only while the activity is on screen.
		if(activityVisible)
		{
			Utils.promptForLocation(this);
		}
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle)
	{
	}

	/**
	 * Do a few things when the app leaves focus:
	 * - Save the contents of the text fields, so next time app is opened those are restored
	 * - Dismiss the sending spot progress dialog
	 * - Unregister the intent receiver
	 * - Remove updates on location manager
	 * - Dismiss the get summit reference progress dialog
	 * - Dismiss the progress dialog for loading summits
	 */
	@Override
	protected void onPause()
	{
		// Cleared first so that onProviderDisabled no longer prompts from here on.
		activityVisible = false;

		final EditText etSpottedCall = findViewById(R.id.send_spot_spotted_call);
		final EditText etAssociationCode = findViewById(R.id.send_spot_association);
		final EditText etRegion = findViewById(R.id.send_spot_region);
		final EditText etSummit = findViewById(R.id.send_spot_summit);
		final EditText etFrequency = findViewById(R.id.send_spot_frequency);
		final Spinner spnMode = findViewById(R.id.send_spot_mode);
		final EditText etComments = findViewById(R.id.send_spot_comments);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_SEND_SPOT_REMEMBER_SPOTTED_CALL, etSpottedCall.getText().toString());
		editor.putString(KEY_SEND_SPOT_REMEMBER_ASSOCIATION, etAssociationCode.getText().toString());
		editor.putString(KEY_SEND_SPOT_REMEMBER_REGION, etRegion.getText().toString());
		editor.putString(KEY_SEND_SPOT_REMEMBER_SUMMIT, etSummit.getText().toString());
		// Frequency is kept as a float: "14.062" is stored as 14.062f. An empty or non-numeric
		// value is logged and stored as 0, which onResume later shows as "0.0".
		String frequency = etFrequency.getText().toString();

		try
		{
			editor.putFloat(KEY_SEND_SPOT_REMEMBER_FREQUENCY, Float.parseFloat(frequency));
		}
		catch(NumberFormatException nfex)
		{
			Utils.LogE(getApplicationContext(), TAG, "Number format exception: " + nfex.getMessage());
			editor.putFloat(KEY_SEND_SPOT_REMEMBER_FREQUENCY, 0f);
		}

		// Mode is saved by spinner position rather than text, so restoring it depends on the
		// adapter keeping the same order.
		editor.putInt(KEY_SEND_SPOT_REMEMBER_MODE, spnMode.getSelectedItemPosition());
		editor.putString(KEY_SEND_SPOT_REMEMBER_COMMENTS, etComments.getText().toString());
		editor.apply();

		unregisterReceiver(intentReceiver);

		if(sendingSpotProgressDialog != null)
		{
			sendingSpotProgressDialog.dismiss();
		}

		// Stops location updates in case the user leaves before a summit load finishes.
		getLocationManager().removeUpdates(this);

		try
		{
			// Wrapped because unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			unregisterReceiver(intentReceiver);
		}
		catch(IllegalArgumentException ex)
		{
			Utils.LogW(getApplicationContext(), TAG, "Intent receiver not registered");
		}

		if(progressDialogDB != null)
		{
			progressDialogDB.dismiss();
		}

		if(progressDialogLocation != null)
		{
			progressDialogLocation.dismiss();
		}

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		activityVisible = true;

		// Registered for the whole visible period, so results of sends started on this screen are
		// handled while it is in front.
		registerReceiver(intentReceiver, intentFilter);
		createSendingSpotProgressDialog();

		// Fill in the text boxes if values had been selected in the past
		final EditText etSpottedCall = findViewById(R.id.send_spot_spotted_call);
		final EditText etAssociationCode = findViewById(R.id.send_spot_association);
		final EditText etRegion = findViewById(R.id.send_spot_region);
		final EditText etSummit = findViewById(R.id.send_spot_summit);
		final EditText etFrequency = findViewById(R.id.send_spot_frequency);
		final Spinner spnMode = findViewById(R.id.send_spot_mode);
		final EditText etComments = findViewById(R.id.send_spot_comments);

		// Call sign, association and region are upper-cased when their field loses focus. Summit,
		// frequency and comments are left as typed.
		etSpottedCall.setOnFocusChangeListener((view, hasFocus) ->
		{
			if(!hasFocus)
			{
				etSpottedCall.setText(etSpottedCall.getText().toString().toUpperCase());
			}
		});

		etAssociationCode.setOnFocusChangeListener((view, hasFocus) ->
		{
			if(!hasFocus)
			{
				etAssociationCode.setText(etAssociationCode.getText().toString().toUpperCase());
			}
		});

		etRegion.setOnFocusChangeListener((view, hasFocus) ->
		{
			if(!hasFocus)
			{
				etRegion.setText(etRegion.getText().toString().toUpperCase());
			}
		});

		// Position 0 hides the mode label and any other position shows it. With nothing selected
		// the label is hidden too.
		spnMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				TextView modeString = findViewById(R.id.send_spot_mode_label);
				if(i == 0)
				{
					modeString.setVisibility(View.INVISIBLE);
				}
				else
				{
					modeString.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
				TextView modeString = findViewById(R.id.send_spot_mode_label);
				modeString.setVisibility(View.INVISIBLE);
			}
		});

		etSpottedCall.setText(preferences.getString(KEY_SEND_SPOT_REMEMBER_SPOTTED_CALL, ""));
		etAssociationCode.setText(preferences.getString(KEY_SEND_SPOT_REMEMBER_ASSOCIATION, ""));
		etRegion.setText(preferences.getString(KEY_SEND_SPOT_REMEMBER_REGION, ""));
		// The saved summit is restored only when a region was restored as well.
		if(!etRegion.getText().toString().isEmpty())
		{
			etSummit.setText(preferences.getString(KEY_SEND_SPOT_REMEMBER_SUMMIT, ""));
		}
		etFrequency.setText(String.valueOf(preferences.getFloat(KEY_SEND_SPOT_REMEMBER_FREQUENCY, 0.0f)));
		spnMode.setSelection(preferences.getInt(KEY_SEND_SPOT_REMEMBER_MODE, 0));
		etComments.setText(preferences.getString(KEY_SEND_SPOT_REMEMBER_COMMENTS, ""));

		// Reset on each resume, so a spot id survives only when the "editspot" extras below set it
		// again.
		spotId = null;

		// Check which of the radio buttons will be active
		RadioButton rbSpotViaInternet = findViewById(R.id.send_spot_radio_via_internet);
		RadioButton rbSpotViaSmsGateway = findViewById(R.id.send_spot_radio_via_sms_gateway);
		rbSpotViaInternet.setEnabled(true);
		rbSpotViaSmsGateway.setEnabled(true);

		// With no saved choice the Internet button is checked. SMS is checked only when the
		// Internet flag is false and the SMS flag is true; otherwise neither button is checked
		// here.
		if(preferences.getBoolean(KEY_SEND_SPOT_VIA_INTERNET, true))
		{
			rbSpotViaInternet.setChecked(true);
		}
		else
		{
			if(preferences.getBoolean(KEY_SEND_SPOT_VIA_SMS_GATEWAY, false))
			{
				rbSpotViaSmsGateway.setChecked(true);
			}
		}

		Intent intent = getIntent();
		// A "spotthissummit" extra prefills only the summit fields from "summitcode". A code like
		// "AB/CD-012" must split into exactly two parts at each step, or the fields of that step
		// keep their restored values.
		if(intent.hasExtra("spotthissummit"))
		{
			String summitCode = intent.getStringExtra("summitcode");
			if(summitCode != null)
			{
				String[] tokens = summitCode.split("/");
				if(tokens.length == 2)
				{
					etAssociationCode.setText(tokens[0]);

					String[] subtokens = tokens[1].split("-");
					if(subtokens.length == 2)
					{
						etRegion.setText(subtokens[0]);
						etSummit.setText(subtokens[1]);
					}
				}
			}
		}
		else if(intent.hasExtra("editspot"))
		{
			// In edit mode the summit code comes without the association, for example "CD-012".
			// The id extra is kept in spotId for the internet task.
			setTitle(R.string.title_activity_edit_spot);

			spotId = intent.getStringExtra("id");

			String callSign = intent.getStringExtra("callsign");
			if(callSign != null)
			{
				etSpottedCall.setText(callSign);
			}

			etAssociationCode.setText(intent.getStringExtra("associationcode"));

			String summitCode = intent.getStringExtra("summitcode");
			if(summitCode != null)
			{
				String[] subtokens = summitCode.split("-");
				if(subtokens.length == 2)
				{
					etRegion.setText(subtokens[0]);
					etSummit.setText(subtokens[1]);
				}
			}

			String frequency = intent.getStringExtra("frequency");
			if(frequency != null)
			{
				etFrequency.setText(frequency);
			}

			String mode = intent.getStringExtra("mode");
			if(mode != null)
			{
				// The extra is compared with each adapter item using equals, so it must match an
				// item exactly. If none matches, the mode restored from preferences stays
				// selected.
				for(int i = 0; i < spnMode.getAdapter().getCount(); i++)
				{
					if(spnMode.getAdapter().getItem(i).equals(mode))
					{
						spnMode.setSelection(i);
						break;
					}
				}
			}

			String comments = intent.getStringExtra("comments");
			if(comments != null)
			{
				// Strip the signature
				comments = comments.replace(" [SOTA Spotter]", "");
				etComments.setText(comments);
			}
			else
			{
				Utils.LogE(getApplicationContext(), TAG, "comments is null");
			}

			// Editing works only over the Internet, so both buttons are locked with the Internet
			// option checked.
			rbSpotViaInternet.setEnabled(false);
			rbSpotViaInternet.setChecked(true);
			rbSpotViaSmsGateway.setEnabled(false);
		}

		// Refreshed on every resume, so a gateway picked in GatewaysActivity shows when the user
		// returns.
		setActiveSmsGatewayInfo();

		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the fine-location request code is handled. It counts as complete when the first
		// result is a grant and no later result is a denial.
		boolean requestCompleted = true;

		switch(requestCode)
		{
			case Permissions.PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					for(int i = 0; i < grantResults.length; i++)
					{
						if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
						{
							Utils.LogI(getApplicationContext(), TAG, "Permission " + permissions[i] + " granted");
						}
						else
						{
							Utils.LogI(getApplicationContext(), TAG, "Permission " + permissions[i] + " denied");
							requestCompleted = false;
						}
					}
				}
				else
				{
					for(String permission : permissions)
					{
						Utils.LogI(getApplicationContext(), TAG, "Permission " + permission + " denied");
					}
					requestCompleted = false;
				}

				if(requestCompleted)
				{
					// If the location permissions have been granted, then trigger the click on the "get summit ref" button
					ImageButton getSummitRef = findViewById(R.id.send_spot_get_summit_ref_button);
					// Re-runs the button handler, which now passes the permission check and starts
					// the location request.
					getSummitRef.callOnClick();
				}

				break;
			}
		}
	}

	/**
	 * Creates the dialog only if it is absent, so the call in onResume keeps the dialog built in
	 * onCreate.
	 */
	private void createSendingSpotProgressDialog()
	{
		// Initialize the progress dialog

		if(sendingSpotProgressDialog == null)
		{
			sendingSpotProgressDialog = new ProgressDialog(this);
			sendingSpotProgressDialog.setCancelable(false);
			sendingSpotProgressDialog.setIndeterminate(true);
			sendingSpotProgressDialog.setMessage(getString(R.string.send_spot_sending));
		}
	}

	private void setActiveSmsGatewayInfo()
	{
		// The gateway details are read from preferences; only the name decides whether a gateway
		// counts as selected.
		String gatewayName = preferences.getString("active_sms_gateway_name", "");
		String gatewayNumber = preferences.getString("active_sms_gateway_number", "");
		String gatewayCarrier = preferences.getString("active_sms_gateway_carrier", "");
		String gatewayCountry = preferences.getString("active_sms_gateway_country", "");

		final TextView tv = findViewById(R.id.send_spot_sms_gateway_info);
		// Tapping the info text opens GatewaysActivity to choose a gateway.
		tv.setOnClickListener(v ->
		{
			Intent intent = new Intent(this, GatewaysActivity.class);
			startActivity(intent);
		});

		if((gatewayName == null) || gatewayName.isEmpty())
		{
			tv.setTextColor(Color.RED);
			tv.setText(R.string.send_spot_via_sms_no_gateway_selected);
		}
		else
		{
			tv.setTextColor(Utils.getCurrentThemeTextColor(getApplicationContext()));
			// For example, name "GW", number "123", carrier "Net" and country "XX" show as "GW" on
			// one line and "123 (Net XX)" on the next.
			tv.setText(String.format("%s\n%s (%s %s)", gatewayName, gatewayNumber, gatewayCarrier, gatewayCountry));
		}
	}

	/**
	 * The caller has already validated spot. The summit is sent as region and summit joined by a
	 * dash, so "CD" and "012" give "CD-012", with the association passed separately.
	 */
	private void sendSpotViaInternet(SpotData spot)
	{
		if(sendingSpotProgressDialog != null)
		{
			sendingSpotProgressDialog.show();
		}

		String summit = spot.region + "-" + spot.summit;

		// Save that the spot was sent via the Internet, and not through an SMS gateway,
		// so next time the app is started the default UI setup is for that option to be checked
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(KEY_SEND_SPOT_VIA_INTERNET, true);
		editor.putBoolean(KEY_SEND_SPOT_VIA_SMS_GATEWAY, false);
		editor.apply();

		Utils.LogI(getApplicationContext(), TAG, "Sending spot via internet");

		if(mFirebaseAnalytics != null)
		{
			mFirebaseAnalytics.logEvent("ss_send_spot_via_internet", null);
		}

		SendSpotViaInternetTask sendSpotTask = new SendSpotViaInternetTask(getApplicationContext());
		// The arguments are positional: id, call sign, association, summit, frequency, lowercased
		// mode, comments with the app signature appended, then the SOTAwatch3 username and
		// password. The outcome arrives as the internet completion broadcast.
		sendSpotTask.execute(spot.id, spot.callsign, spot.association, summit, spot.frequency, spot.mode, spot.comments + " [SOTA Spotter]",
				preferences.getString("edittext_sotawatch_username", ""),
				preferences.getString("edittext_sotawatch_password", ""));
	}

	private void sendSpotViaSms()
	{
		if(sendingSpotProgressDialog != null)
		{
			sendingSpotProgressDialog.show();
		}

		try
		{
			// Re-reads and validates the form with no spot id. A validation failure is caught
			// below and only logged.
			SpotData spot = new SpotData(null);
			String summit = spot.region + "-" + spot.summit;

			String gatewayName = preferences.getString("active_sms_gateway_name", "");

			// Only an empty name aborts, hiding the dialog and showing a snackbar; a null name
			// passes this check.
			if(gatewayName != null && gatewayName.isEmpty())
			{
				// Gateway name cannot be empty if sending via SMS
				Utils.LogE(getApplicationContext(), TAG, "No SMS gateway selected");
				Utils.showSnack(findViewById(R.id.send_spot_button_send), getString(R.string.send_spot_via_sms_error_no_gateway_selected));
				if(sendingSpotProgressDialog != null)
				{
					sendingSpotProgressDialog.hide();
				}
			}
			else
			{
				// Save that the spot was sent via an SMS gateway, and not through the Internet,
				// so next time the app is started the default UI setup is for that option to be checked
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(KEY_SEND_SPOT_VIA_INTERNET, false);
				editor.putBoolean(KEY_SEND_SPOT_VIA_SMS_GATEWAY, true);
				editor.apply();

				Utils.LogI(getApplicationContext(), TAG, "Sending spot via SMS");

				if(mFirebaseAnalytics != null)
				{
					mFirebaseAnalytics.logEvent("ss_send_spot_via_sms", null);
				}

				SendSpotViaSmsTask sendSpotViaSmsTask = new SendSpotViaSmsTask(getApplicationContext());
				// Sends the same positional fields as the internet send minus the id, plus the
				// gateway number and message format. Completion comes back as the SMS broadcast
				// carrying an SmsSendError.
				sendSpotViaSmsTask.execute(
						spot.callsign,
						spot.association,
						summit,
						spot.frequency,
						spot.mode,
						spot.comments + " [SOTA Spotter]",
						preferences.getString("edittext_sotawatch_username", ""),
						preferences.getString("edittext_sotawatch_password", ""),
						preferences.getString("active_sms_gateway_number", ""),
						preferences.getString("active_sms_gateway_format", ""));
			}
		}
		catch(Exception ex)
		{
			Utils.LogE(getApplicationContext(), TAG, "Exception: " + ex.getMessage());
		}
	}

	/**
	 * A snapshot of the form taken when it is constructed. The constructor validates the fields in
	 * a fixed order and throws on the first missing one after showing its snackbar, so at most one
	 * message appears.
	 */
	private class SpotData
	{
		final String id;
		final String callsign;
		final String association;
		final String region;
		final String summit;
		final String frequency;
		final String mode;
		final String comments;
		final int selectedModeItemPosition;

		SpotData(String spotId)
		{
			this.id = spotId;

			final EditText etSpottedCall = findViewById(R.id.send_spot_spotted_call);
			final EditText etAssociationCode = findViewById(R.id.send_spot_association);
			final EditText etRegion = findViewById(R.id.send_spot_region);
			final EditText etSummit = findViewById(R.id.send_spot_summit);
			final EditText etFrequency = findViewById(R.id.send_spot_frequency);
			final Spinner spnMode = findViewById(R.id.send_spot_mode);
			final EditText etComments = findViewById(R.id.send_spot_comments);
			final Button sendButton = findViewById(R.id.send_spot_button_send);

			this.callsign = etSpottedCall.getText().toString();
			this.association = etAssociationCode.getText().toString();
			this.region = etRegion.getText().toString();
			this.summit = etSummit.getText().toString();
			this.frequency = etFrequency.getText().toString();
			// The mode text is lowercased here, which is why the check below compares against
			// lowercase "mode".
			this.mode = spnMode.getSelectedItem().toString().toLowerCase();
			this.comments = etComments.getText().toString();
			this.selectedModeItemPosition = spnMode.getSelectedItemPosition();

			// Check that all fields have values; if not, exit
			if(this.callsign.isEmpty())
			{
				Utils.showSnack(sendButton, getString(R.string.send_spot_error_mandatory_call_sign));
				throw new RuntimeException("The call sign field is empty");
			}

			if(this.association.isEmpty())
			{
				Utils.showSnack(sendButton, getString(R.string.send_spot_error_mandatory_association));
				throw new RuntimeException("The association field is empty");
			}

			if(this.region.isEmpty())
			{
				Utils.showSnack(sendButton, getString(R.string.send_spot_error_mandatory_region));
				throw new RuntimeException("The region field is empty");
			}

			if(this.summit.isEmpty())
			{
				Utils.showSnack(sendButton, getString(R.string.send_spot_error_mandatory_summit));
				throw new RuntimeException("The summit field is empty");
			}

			if(this.frequency.isEmpty())
			{
				Utils.showSnack(sendButton, getString(R.string.send_spot_error_mandatory_frequency));
				throw new RuntimeException("The frequency field is empty");
			}

			// A selected item whose text is "Mode", in any letter case, counts as no mode chosen.
			if(this.mode.equals("mode"))
			{
					Utils.showSnack(sendButton, getString(R.string.send_spot_error_mandatory_mode));
				throw new RuntimeException("The mode field is empty");
			}
		}
	}
}
