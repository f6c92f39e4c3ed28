/*
 * Builds the about screen: it applies the saved theme, shows the installed version name after the
 * app title, makes the URL and disclaimer text tappable, and logs an analytics event on each open.
 * Two handlers open the terms and privacy screens, each with one extra.
 */
package ro.valnedor.sotaspotter;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import ro.valnedor.sotaspotter.common.Utils;

public class AboutActivity extends AppCompatActivity {

    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the views inflated
        // there keep the default theme.
        setTheme(Utils.getCurrentThemeId(getApplicationContext()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Utils.LogE(this.getApplicationContext(), TAG, "Name not found exception: " + e.getMessage());
        }
        // If the package lookup fails, the error is logged and the version is empty, so the title
        // just ends with a trailing space.
        String version = pInfo != null ? pInfo.versionName : "";

        TextView tv = findViewById(R.id.about_app_name_and_version);
        // This appends the version to the layout's text, so "App" and "1.0" become "App 1.0".
        tv.setText(String.format("%s %s", tv.getText(), version));
        // ALL links web addresses, emails and phone numbers, while the disclaimer below only links
        // web URLs.
        Linkify.addLinks((TextView) findViewById(R.id.about_url), Linkify.ALL);
        Linkify.addLinks((TextView) findViewById(R.id.about_disclaimer), Linkify.WEB_URLS);

        firebaseAnalytics.logEvent("ss_open_about", null);
    }

    public void onTermsAndConditionsClicked(View v) {
        Intent intent = new Intent(this, TermsAndConditionsActivity.class);
        intent.putExtra("omit_timer", true);
        startActivity(intent);
    }

    public void onPrivacyPolicyClicked(View v) {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        intent.putExtra("url", getString(R.string.about_privacy_policy_url));
        startActivity(intent);
    }
}
