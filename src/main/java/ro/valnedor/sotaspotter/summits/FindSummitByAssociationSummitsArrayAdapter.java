/*
 * Renders each summit row of a find-by-association list: code and name, a points badge colored per
 * summit, and altitude in the user's unit system. The constructor resolves one text color from the
 * current theme, and getView applies it to every row it fills. Each inflated row stores a
 * ViewHolder in its tag, so child views are looked up only when a row is first inflated and are
 * reused when the list recycles it.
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

import ro.valnedor.sotaspotter.R;
import ro.valnedor.sotaspotter.common.Utils;

/**
 * The row count comes from the string list given to ArrayAdapter, but row content comes from
 * mSummits at the same index.
 */
public class FindSummitByAssociationSummitsArrayAdapter extends ArrayAdapter<String> {

	public static final String TAG = "FindSummitByAssociationSummitsArrayAdapter";

	private final Context mContext;
	private final List<Summit> mSummits;
	/**
	 * Theme text color read once at construction; if the theme defines no textColor, it falls back
	 * to light gray on the Dark theme and to black otherwise.
	 */
	private final int mTextColor;

	private static class ViewHolder {
		TextView tvSummitReference;
		TextView tvSummitPoints;
		TextView tvSummitAltitude;
	}

	public FindSummitByAssociationSummitsArrayAdapter(Context context, int resource, int textViewResourceId,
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
		// The TypedArray is released here because the color has already been copied into the int
		// field.
		ta.recycle();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflating with a null parent means the list does not supply the layout root's layout
			// parameters.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.find_summit_by_association_summit_view, null);

			holder = new ViewHolder();
			holder.tvSummitReference = convertView
					.findViewById(R.id.find_summit_by_association_summits_list_summit_reference);
			holder.tvSummitPoints = convertView
					.findViewById(R.id.find_summit_by_association_summits_list_summit_points);
			holder.tvSummitAltitude = convertView
					.findViewById(R.id.find_summit_by_association_summits_list_summit_altitude);

			// The cached holder lets recycled rows skip findViewById in the else branch below.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A position outside mSummits leaves the row with whatever it showed before instead of
		// throwing, for example when the string list is longer than mSummits.
		if (!mSummits.isEmpty() && (0 <= position) && (position < mSummits.size())) {
			Summit summit = mSummits.get(position);

			holder.tvSummitReference.setText(String.format("[%s] %s", summit.mSummitCode, summit.mSummitName));
			holder.tvSummitReference.setTextColor(mTextColor);
			// The points view's background must be a GradientDrawable for the cast on the next
			// statement; its fill color is set per summit.
			holder.tvSummitPoints.setText(SummitUtils.GetSummitPointsText(mContext, summit, convertView.getResources()));
			((GradientDrawable) holder.tvSummitPoints.getBackground()).setColor(SummitUtils.GetSummitPointsColor(
					mContext, summit));
			// Altitude comes from Summit as ready-made text and is not converted here; an
			// unmatched units value leaves the recycled row's old altitude text.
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
		}

		return convertView;
	}
}
