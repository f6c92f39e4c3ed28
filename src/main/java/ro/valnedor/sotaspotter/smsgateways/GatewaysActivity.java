/*
 * Lists the SMS gateways and lets the user open one or get help. Every onResume builds a new
 * GatewaysArrayAdapter, whose constructor reloads the shared GatewayUtils lists from the database,
 * then hands those same lists to the custom list view. Tapping a row starts
 * GatewayPropertiesActivity with the row index, which that screen uses to read mGateways directly.
 */
package ro.valnedor.sotaspotter.smsgateways;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import ro.valnedor.sotaspotter.HelpActivity;
import ro.valnedor.sotaspotter.R;
import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.firebase.FirebaseEvents;

public class GatewaysActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(Utils.getCurrentThemeId(getApplicationContext()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_gateways_list_view);

        FirebaseAnalytics.getInstance(this).logEvent(FirebaseEvents.SMS_GATEWAYS, null);
    }

    /**
     * Building the adapter here rather than in onCreate reloads the gateways each time the screen
     * comes back into view, e.g. after returning from the properties screen.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        GatewaysArrayAdapter gwsArrayAdapter = new GatewaysArrayAdapter(
                this,
                R.layout.sms_gateway_view,
                R.id.textViewSmsGatewayNumber,
                GatewayUtils.mGatewayNames,
                GatewayUtils.mGateways);
        GatewaysDynamicListView gwsListView = findViewById(R.id.smsgatewayslistview);
        // Each list is handed over while holding its lock, so a reload on another thread cannot
        // change it during the call.
        synchronized (GatewayUtils.mGatewayNames)
        {
            gwsListView.setItemNamesList(GatewayUtils.mGatewayNames);
        }
        synchronized (GatewayUtils.mGateways)
        {
            gwsListView.setItemsList(GatewayUtils.mGateways);
        }
        gwsListView.setAdapter(gwsArrayAdapter);
        gwsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Shown instead of the list when the adapter has no rows.
        gwsListView.setEmptyView(findViewById(R.id.no_gateways));
        gwsListView.setOnItemClickListener((parent, view, position, id) ->
        {
            Intent intent = new Intent(GatewaysActivity.this, GatewayPropertiesActivity.class);
            // The index is valid for GatewayUtils.mGateways only while that list is not reloaded
            // in between.
            intent.putExtra("position", position);
            startActivity(intent);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.smsgateways_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.menu_action_smsgateways_help)
        {
            Intent intent = new Intent(this, HelpActivity.class);
            // Opens the help page bundled in the app's assets through HelpActivity.
            intent.putExtra("url", "file:///android_asset/help/SMSgateways.html");
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
