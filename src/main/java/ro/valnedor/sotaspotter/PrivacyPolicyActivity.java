/*
 * Shows a privacy policy page in a WebView. It loads the URL passed in the "url" extra or, when
 * that extra is absent, a URL from a string resource, and logs an analytics event each time it is
 * created. Back steps through the WebView's history and closes the activity once no earlier page
 * remains.
 */
package ro.valnedor.sotaspotter;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

import ro.valnedor.sotaspotter.common.Utils;

public class PrivacyPolicyActivity extends AppCompatActivity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(
                Utils.getCurrentThemeId(getApplicationContext()));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        FirebaseAnalytics firebaseAnalytics =
                FirebaseAnalytics.getInstance(this);

        if (mWebView == null) {
            mWebView = findViewById(R.id.privacy_policy_view);
            // A plain WebViewClient keeps followed links loading inside this view instead of
            // handing them to an outside browser.
            mWebView.setWebViewClient(new WebViewClient());
        }
        if (getIntent().hasExtra("url")) {
            if (getIntent().getExtras() != null)
                mWebView.loadUrl(Objects.requireNonNull(getIntent().getExtras().getString("url")));
        } else {
            mWebView.loadUrl(getString(R.string.about_privacy_policy_url));
        }

        firebaseAnalytics.logEvent("ss_read_privacy_policy", null);
    }

    @Override
    public void onBackPressed() {
        if (mWebView == null) {
            mWebView = findViewById(R.id.privacy_policy_view);
            mWebView.setWebViewClient(new WebViewClient());
        }
        if (mWebView.canGoBack()) mWebView.goBack();
        else super.onBackPressed();
    }
}
