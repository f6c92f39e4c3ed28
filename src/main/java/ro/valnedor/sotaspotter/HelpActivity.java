/*
 * Shows the bundled HTML help in a WebView: the page named by the "url" intent extra, or the
 * general help page when that extra is absent. mailto links go to a mail app through
 * ACTION_SENDTO, while all other links load inside the WebView. Back steps through the WebView
 * history before leaving the activity.
 */
package ro.valnedor.sotaspotter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

import ro.valnedor.sotaspotter.common.Utils;

public class HelpActivity extends AppCompatActivity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getCurrentThemeId(getApplicationContext()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (mWebView == null) {
            mWebView = findViewById(R.id.helpView);
            // Both overloads are overridden because older platform levels call the String version
            // and newer ones call the WebResourceRequest version; the two apply the same mailto
            // rule.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("mailto:")) {
                        //open the mail app with the mailto link
                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

                        startActivity(i);
                        return true;
                    } else {
                        // show the page in webview
                        return false;
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    if (uri.toString().startsWith("mailto:")) {
                        //open the mail app with the mailto link
                        Intent i = new Intent(Intent.ACTION_SENDTO, uri);

                        startActivity(i);
                        return true;
                    } else {
                        // show the page in webview
                        return false;
                    }
                }
            });
        }
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript and file-URL access are turned on for every page shown here, including any
        // page passed through the "url" extra.
        webSettings.setJavaScriptEnabled(true);

        //Needed to load local resources embedded in the HTML/css file...
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        //Determine if we are opening general help or a specific help page
        if (!getIntent().hasExtra("url")) {
            mWebView.loadUrl("file:///android_asset/help/SOTA Spotter Help.html");
        }
        else {
            if (getIntent().getExtras() != null) {
                // If the extra "url" exists but holds null, requireNonNull throws
                // NullPointerException instead of loading nothing.
                mWebView.loadUrl(Objects.requireNonNull(getIntent().getExtras().getString("url")));
            }
        }

        mFirebaseAnalytics.logEvent("ss_open_help", null);
    }

    //Use webview back navigation if we can
    @Override
    public void onBackPressed() {
        if (mWebView == null) {
            // mWebView is normally already set by onCreate; this lookup only covers the case where
            // it is still null.
            mWebView = findViewById(R.id.helpView);
            mWebView.setWebViewClient(new WebViewClient());
        }
        if(mWebView.canGoBack()){
            mWebView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }
}
