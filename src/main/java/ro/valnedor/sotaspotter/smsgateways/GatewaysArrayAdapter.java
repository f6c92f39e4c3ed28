/*
 * Binds each SMS gateway to a row showing its name, number and a radio-style icon that marks the
 * active gateway. The constructor reloads GatewayUtils' lists and maps each name to its index for
 * stable ids; getView reads the Gateway at the same position from the shared list. The active
 * gateway lives in default SharedPreferences under the active_sms_gateway_* keys. Tapping an icon
 * writes all seven fields and redraws, and binding the last row clears them if the stored name
 * matches no gateway.
 */
package ro.valnedor.sotaspotter.smsgateways;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ro.valnedor.sotaspotter.R;
import ro.valnedor.sotaspotter.common.Utils;

class GatewaysArrayAdapter extends ArrayAdapter<String>
{
    private static final String TAG = "GatewaysArrayAdapter";

    /**
     * Keys are gateway names, so duplicate names collapse to the index of the last one.
     */
    private final HashMap<String, Integer> mIdMap = new HashMap<>();
    private final List<Object> mGateways;

    GatewaysArrayAdapter(Context context, int resource, int textViewResourceId, List<String> gatewayNames, List<Object> gateways)
    {
        super(context, resource, textViewResourceId, gatewayNames);

        // Reloads the shared names list that was just passed to super, so the rows reflect the
        // database; the map below must be built after this call.
        GatewayUtils.loadGateways(getContext());

        synchronized (GatewayUtils.mGatewayNames)
        {
            Utils.LogD(context, TAG, "Gateway names: " + gatewayNames);
            for (int i = 0; i < gatewayNames.size(); i++)
            {
                mIdMap.put(gatewayNames.get(i), i);
            }
        }

        synchronized (GatewayUtils.mGateways)
        {
            Utils.LogD(context, TAG, "Gateways: " + gateways.toString());
            mGateways = gateways;
        }
    }

    @Override
    public long getItemId(int position)
    {
        // Positions outside the map's size return -1; inside, the id is the index stored for that
        // row's name, e.g. names ["A","B"] give ids 0 and 1.
        if ((position >= 0) && (position < mIdMap.size()))
        {
            String item = getItem(position);
            return mIdMap.get(item);
        }
        else
        {
            return -1;
        }
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids come from names, which change only when the lists are reloaded.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // super.getView puts the name string into textViewSmsGatewayNumber, the text view id
        // GatewaysActivity passes; the lines below overwrite both text views from the Gateway
        // itself.
        View view = super.getView(position, convertView, parent);

        ImageView selectionStatusIcon = view.findViewById(R.id.imageViewSmsGatewaySelectionStatus);

        Gateway gateway = (Gateway) mGateways.get(position);

        TextView tvGatewayName = view.findViewById(R.id.textViewSmsGatewayName);
        tvGatewayName.setText(gateway.getName());

        TextView tvGatewayNumber = view.findViewById(R.id.textViewSmsGatewayNumber);
        tvGatewayNumber.setText(gateway.getNumber());

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // Checked only when the name equals the stored active name; the number and other stored
        // fields are not compared.
        if (gateway.getName().equals(sp.getString("active_sms_gateway_name", ""))) {
            selectionStatusIcon.setImageResource(R.drawable.ic_baseline_radio_button_checked_24px);
        } else {
            selectionStatusIcon.setImageResource(R.drawable.ic_baseline_radio_button_unchecked_24px);
        }
        // position is captured per bind, so a recycled view gets a fresh listener pointing at its
        // new row.
        selectionStatusIcon.setOnClickListener(v -> {

            // Set this gateway as active
            Gateway tappedGateway = (Gateway) mGateways.get(position);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("active_sms_gateway_name", tappedGateway.getName());
            editor.putString("active_sms_gateway_number", tappedGateway.getNumber());
            editor.putString("active_sms_gateway_country", tappedGateway.getCountry());
            editor.putString("active_sms_gateway_carrier", tappedGateway.getCarrier());
            editor.putString("active_sms_gateway_info", tappedGateway.getInfo());
            editor.putString("active_sms_gateway_url", tappedGateway.getUrl());
            editor.putString("active_sms_gateway_format", tappedGateway.getFormat());
            editor.apply();

            // Redraws every row so the previously checked icon turns unchecked.
            notifyDataSetChanged();
        });

        boolean foundActiveGw = false;
        // This check runs only when the last row is bound, i.e. when the list is scrolled to its
        // end or short enough to show it whole.
        if (position == mGateways.size() - 1) {

            // Check whether the active gateway is still in the list
            for (int i = 0; i < mGateways.size(); i++) {
                Gateway gatewayItem = (Gateway) mGateways.get(i);
                if (gatewayItem.getName().equals(sp.getString("active_sms_gateway_name", ""))) {
                    foundActiveGw = true;
                    break;
                }
            }

            // Removing all seven keys together keeps the stored active gateway either complete or
            // absent.
            if (!foundActiveGw) {
                SharedPreferences.Editor editor = sp.edit();
                editor.remove("active_sms_gateway_name");
                editor.remove("active_sms_gateway_number");
                editor.remove("active_sms_gateway_country");
                editor.remove("active_sms_gateway_carrier");
                editor.remove("active_sms_gateway_info");
                editor.remove("active_sms_gateway_url");
                editor.remove("active_sms_gateway_format");
                editor.apply();
            }
        }

        return view;
    }
}
