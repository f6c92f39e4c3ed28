/*
 * Renders each row of a nearby-summits list: code and name, a colored points badge, altitude, and
 * distance with bearing. The text color is resolved once from the theme in the constructor and
 * applied to every row. A ViewHolder kept in each row's tag avoids repeated findViewById calls on
 * recycled rows. Distance is formatted from the summit's numeric meters value into metric or
 * imperial units, choosing the smaller or larger unit by size.
 */
package ro.valnedor.sotaspotter.summits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import ro.valnedor.sotaspotter.R;
import ro.valnedor.sotaspotter.common.Utils;

public class FindSummitNearbySummitsArrayAdapter extends ArrayAdapter<String> {

	public static final String TAG = "FindSummitNearbySummitsArrayAdapter";

	private final Context mContext;
	private final List<Summit> mSummits;
	/**
	 * Read once from the theme; it falls back to light gray on the Dark theme and to black
	 * otherwise when textColor is undefined.
	 */
	private final int mTextColor;

	private static class ViewHolder {
		TextView tvSummitReference;
		TextView tvSummitPoints;
		TextView tvSummitAltitude;
		TextView tvSummitDistance;
	}

	public FindSummitNearbySummitsArrayAdapter(Context context, int resource, int textViewResourceId,
			List<String> objects, List<Summit> summits) {
		super(context, resource, textViewResourceId, objects);

		mContext = context;
		mSummits = summits;

		// Get theme color
		int[] attrs = { android.R.attr.textColor };
		TypedArray ta = context.obtainStyledAttributes(Utils.getCurrentThemeId(context), attrs);
		if (Utils.getCurrentThemeId(context) == R.style.Dark) {
			mTextColor = ta.getColor(0, Color.LTGRAY);
		} else {
			mTextColor = ta.getColor(0, Color.BLACK);
		}
		ta.recycle();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.find_summit_nearby_summit_view, null);

			holder = new ViewHolder();
			holder.tvSummitReference = convertView
					.findViewById(R.id.find_summit_nearby_summits_list_summit_reference);
			holder.tvSummitPoints = convertView
					.findViewById(R.id.find_summit_nearby_summits_list_summit_points);
			holder.tvSummitAltitude = convertView
					.findViewById(R.id.find_summit_nearby_summits_list_summit_altitude);
			holder.tvSummitDistance = convertView
					.findViewById(R.id.find_summit_nearby_summits_list_summit_distance_bearing);

			// Storing the holder lets a recycled row reuse its child views in the else branch
			// below.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Rows past the end of mSummits keep their old content rather than throwing.
		if (!mSummits.isEmpty() && (0 <= position) && (position < mSummits.size())) {
			Summit summit = mSummits.get(position);

			holder.tvSummitReference.setText(String.format("[%s] %s", summit.mSummitCode, summit.mSummitName));
			holder.tvSummitReference.setTextColor(mTextColor);

			// The background cast requires the points view to use a GradientDrawable.
			holder.tvSummitPoints.setText(SummitUtils.GetSummitPointsText(mContext, summit, convertView.getResources()));
			((GradientDrawable) holder.tvSummitPoints.getBackground()).setColor(SummitUtils.GetSummitPointsColor(
					mContext, summit));

			switch (Utils.getCurrentUnitsSystem(mContext)) {
			case METRIC:
				holder.tvSummitAltitude.setText(String.format("%s %s", summit.mAltitudeMeters, mContext.getResources()
						.getString(R.string.meters)));
				break;
			case IMPERIAL:
				holder.tvSummitAltitude.setText(String.format("%s %s", summit.mAltitudeFeet, mContext.getResources()
						.getString(R.string.feet)));
				break;
			}
			holder.tvSummitAltitude.setTextColor(mTextColor);

			// Get distance
			String distanceString = "";
			// Locale.US keeps a dot as the decimal separator on every device. Metric example:
			// 850.4 gives "850 m" and 1534.2 gives "1.5 km", the switch at 1000.
			switch (Utils.getCurrentUnitsSystem(mContext)) {
			case METRIC:
				if (summit.mDistance < 1000.0) {
					distanceString = String.format(Locale.US, "%.0f m", summit.mDistance);
				} else {
					distanceString = String.format(Locale.US, "%.1f km", summit.mDistance / 1000);
				}
				break;
			case IMPERIAL:
				// 3.28084 converts meters to feet. For example, 2000 m becomes 6561.68 ft, which
				// is past 5280, so it shows 6561.68 / 5280 as "1.2 mi"; 500 m becomes "1640 ft".
				double distanceFeet = summit.mDistance * 3.28084;
				if (distanceFeet < 5280.0) {
					distanceString = String.format(Locale.US, "%.0f ft", distanceFeet);
				} else {
					distanceString = String.format(Locale.US, "%.1f mi", distanceFeet / 5280);
				}
				break;
			}
			// An unmatched units value leaves distanceString empty, so only the bearing text is
			// shown.
			holder.tvSummitDistance.setText(String.format("%s %s", distanceString, summit.mBearingString));
			holder.tvSummitDistance.setTextColor(mTextColor);
		}

		return convertView;
	}
}
