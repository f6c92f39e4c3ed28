/*
 * Shows the terms in a WebView and, unless the "omit_timer" extra is set, makes the user wait six
 * seconds before the Accept and Decline buttons work. The countdown is built in onCreate,
 * restarted from a disabled state in every onResume and cancelled in onPause, so leaving and
 * returning starts the wait over. The choice is saved under "terms_and_conditions_accepted" in
 * default shared preferences. With "omit_timer", the page is read-only and the Back key can close
 * it.
 */
package ro.valnedor.sotaspotter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

import ro.valnedor.sotaspotter.common.Utils;

public class TermsAndConditionsActivity extends AppCompatActivity {
    private WebView mWebView;
    private SharedPreferences preferences = null;
    private CountDownTimer timer = null;
    private TextView tvTimer = null;
    private TextView tvAccept = null;
    private TextView tvDecline = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // pick it up.
        setTheme(Utils.getCurrentThemeId(getApplicationContext()));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (mWebView == null) {
            mWebView = findViewById(R.id.terms_and_conditions_view);
            mWebView.setWebViewClient(new WebViewClient());
        }

        // A "url" extra replaces the bundled asset page; requireNonNull throws if the extra is
        // present but holds no string.
        if (getIntent().hasExtra("url")) {
            if (getIntent().getExtras() != null)
                mWebView.loadUrl(Objects.requireNonNull(getIntent().getExtras().getString("url")));
        }
        else {
            mWebView.loadUrl("file:///android_asset/TermsAndConditions.html");
        }

        if (!getIntent().hasExtra("omit_timer")) {
            tvAccept = findViewById(R.id.terms_and_conditions_accept);
            tvDecline = findViewById(R.id.terms_and_conditions_decline);
            tvAccept.setVisibility(View.VISIBLE);
            tvDecline.setVisibility(View.VISIBLE);

            if (timer == null) {
                tvTimer = findViewById(R.id.terms_and_conditions_timer);
                tvTimer.setVisibility(View.VISIBLE);

                // Runs 6000 ms with a tick every 500 ms; the label shows whole seconds rounded up,
                // so 5500 ms left shows 5500/1000+1 = 6 and 400 ms left shows 1, and onFinish
                // clears the label and enables both buttons.
                timer = new CountDownTimer(6000, 500) {
                    public void onTick(long millisUntilFinished) {
                        if (tvTimer != null) {
                            tvTimer.setText(String.valueOf((millisUntilFinished / 1000) + 1));
                        }
                    }
                    public void onFinish() {
                        if (tvTimer != null) {
                            tvTimer.setText("");
                        }
                        if (tvAccept != null) {
                            tvAccept.setEnabled(true);
                        }
                        if (tvDecline != null) {
                            tvDecline.setEnabled(true);
                        }
                    }
                };
            }
        }

        firebaseAnalytics.logEvent("ss_read_terms_and_conditions", null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Buttons are disabled on every resume so the restarted countdown must be waited out each
        // time.
        if (tvAccept != null) {
            tvAccept.setEnabled(false);
        }
        if (tvDecline != null) {
            tvDecline.setEnabled(false);
        }
        if (timer != null) {
            timer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopped here so that the restart in onResume runs the only countdown.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView == null) {
            mWebView = findViewById(R.id.terms_and_conditions_view);
            mWebView.setWebViewClient(new WebViewClient());
        }
        // Back first walks the page's history; on the first page it leaves only in read-only mode,
        // so during acceptance the two buttons are the only way out.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
        else if (getIntent().hasExtra("omit_timer")) {
            super.onBackPressed();
        }
    }

    public void onAcceptClicked(View view) {
        preferences.edit().putBoolean("terms_and_conditions_accepted", true).apply();
        finish();
    }

    public void onDeclineClicked(View view) {
        preferences.edit().putBoolean("terms_and_conditions_accepted", false).apply();
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so declining leaves the app's screens instead of returning to the caller.
        finishAffinity();
    }
}
