/*
 * Shows the details of one SMS gateway chosen in the gateway list. The caller passes the row's
 * index as the "position" extra, and onCreate reads the Gateway at that index from the shared
 * GatewayUtils.mGateways list. That list must therefore still hold the entries the index was taken
 * from. Each field is copied into its TextView, the name also becomes the title, and the URL text
 * is linkified; an analytics event is logged whether or not a gateway was found.
 */
package ro.valnedor.sotaspotter.smsgateways;

import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import ro.valnedor.sotaspotter.R;
import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.firebase.FirebaseEvents;

public class GatewayPropertiesActivity extends AppCompatActivity
{
    private static final String TAG = "GatewayPropertiesActivity";

    /**
     * -1 means no usable position was passed; the detail views are then left as laid out.
     */
    private int viewingItemAt = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme(Utils.getCurrentThemeId(getApplicationContext()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_gateway_properties);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (getIntent().getExtras() != null)
        {
            if (getIntent().hasExtra("position"))
            {
                viewingItemAt = getIntent().getExtras().getInt("position");
                Utils.LogD(getApplicationContext(), TAG, "Viewing SMS gateway at position " + viewingItemAt);
            }
        }
        else
        {
            Utils.LogE(getApplicationContext(), TAG, "Extras is null");
        }

        // Missing extras or a missing "position" key keep viewingItemAt at -1 and skip this block.
        if (viewingItemAt > -1)
        {
            Gateway gatewayItem = null;
            try
            {
                // An index past the end, for example after the list was reloaded with fewer rows,
                // is caught below and leaves gatewayItem null, so nothing is filled in.
                gatewayItem = (Gateway) GatewayUtils.mGateways.get(viewingItemAt);
            }
            catch (IndexOutOfBoundsException e)
            {
                Utils.LogE(getApplicationContext(), TAG, "Index Out Of Bounds Exception exception: " + e.toString());
            }
            if (gatewayItem != null)
            {
                TextView name = findViewById(R.id.sms_gw_properties_gw_name_value);
                TextView number = findViewById(R.id.sms_gw_properties_gw_number_value);
                TextView country = findViewById(R.id.sms_gw_properties_gw_country_value);
                TextView carrier = findViewById(R.id.sms_gw_properties_gw_carrier_value);
                TextView url = findViewById(R.id.sms_gw_properties_gw_url_value);
                TextView info = findViewById(R.id.sms_gw_properties_gw_info_value);

                // Each view is null-checked so a layout lacking one of these ids still shows the
                // others.
                if (name != null)
                {
                    name.setText(gatewayItem.getName());
                    setTitle(gatewayItem.getName());
                }
                if (number != null)
                {
                    number.setText(gatewayItem.getNumber());
                }
                if (country != null)
                {
                    country.setText(gatewayItem.getCountry());
                }
                if (carrier != null)
                {
                    carrier.setText(gatewayItem.getCarrier());
                }
                if (url != null)
                {
                    url.setText(gatewayItem.getUrl());
                    // Linkify.ALL turns web, e-mail and phone patterns in the URL text into
                    // tappable links.
                    Linkify.addLinks(url, Linkify.ALL);
                }
                if (info != null)
                {
                    info.setText(gatewayItem.getInfo());
                }
            }
        }

        firebaseAnalytics.logEvent(FirebaseEvents.SMS_GATEWAY_PROPERTIES, null);
    }
}
