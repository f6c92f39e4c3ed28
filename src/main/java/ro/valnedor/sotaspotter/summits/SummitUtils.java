/*
 * Turns a summit's points value, held as a string, into display text, a color and that color's
 * hue. The text and color methods parse the string the same way and switch on the number. Each
 * Summit overload only passes the summit's mPoints to the string version, and the hue is derived
 * from the color.
 */
package ro.valnedor.sotaspotter.summits;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import java.util.ArrayList;

import ro.valnedor.sotaspotter.R;
import ro.valnedor.sotaspotter.common.Utils;

public class SummitUtils {
  private static final String TAG = "SummitUtils";

  public static final ArrayList<String> mSummitCodeNames = new ArrayList<String>();
  public static final ArrayList<Summit> mSummits = new ArrayList<Summit>();

  public static String GetSummitPointsText(Context context, String points, Resources resources) {
    int pointsNumeric = 0;

    try {
      pointsNumeric = Integer.parseInt(points);
    } catch (NumberFormatException exception) {
      // A value that is not an integer is logged and leaves pointsNumeric at 0, so it falls to the
      // unknown text, as do "0" or "11", which parse but match no case.
      Utils.LogE(context, TAG, "Number format exception for " + points + ": " + exception.getMessage());
    }

    switch (pointsNumeric) {
      case 1:
        return String.format(resources.getString(R.string.points_one), points);
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
        // The formats get the original string, not the parsed number, so "07" takes this branch
        // and is shown as "07".
        return String.format(resources.getString(R.string.points_many), points);
      default:
        return resources.getString(R.string.points_unknown);
    }
  }

  static String GetSummitPointsText(Context context, Summit summit, Resources resources) {
    return GetSummitPointsText(context, summit.mPoints, resources);
  }

  public static int GetSummitPointsColor(Context context, String points) {
    int pointsNumeric = 0;

    try {
      pointsNumeric = Integer.parseInt(points);
    } catch (NumberFormatException exception) {
      Utils.LogE(context, TAG, "Number format exception for " + points + ": " + exception.getMessage());
    }

    // The colors step evenly, each channel by a fixed amount, from a yellow-green at 1 to a red at
    // 10. Values that cannot be parsed or are out of range fall through to the grey below.
    switch (pointsNumeric) {
      case 1:
        return Color.rgb(0x99, 0xCC, 0x00);
      case 2:
        return Color.rgb(0xA4, 0xBC, 0x07);
      case 3:
        return Color.rgb(0xAF, 0xAD, 0x0F);
      case 4:
        return Color.rgb(0xBB, 0x9E, 0x16);
      case 5:
        return Color.rgb(0xC6, 0x8F, 0x1E);
      case 6:
        return Color.rgb(0xD1, 0x80, 0x25);
      case 7:
        return Color.rgb(0xDD, 0x71, 0x2D);
      case 8:
        return Color.rgb(0xE8, 0x62, 0x34);
      case 9:
        return Color.rgb(0xF3, 0x53, 0x3C);
      case 10:
        return Color.rgb(0xFF, 0x44, 0x44);
    }

    return Color.rgb(0xA3, 0xA3, 0xA3);
  }

  static int GetSummitPointsColor(Context context, Summit summit) {
    return GetSummitPointsColor(context, summit.mPoints);
  }

  public static float GetSummitPointsColorHue(Context context, String points) {
    float[] hsv = new float[3];

    Color.colorToHSV(GetSummitPointsColor(context, points), hsv);

    // hsv[0] is the hue in degrees, from 0 to 360. For "1", 0x99CC00 gives 120 + 60 × (0 − 153) /
    // 204 = 75, and for "10", 0xFF4444 gives 0.
    return hsv[0];
  }

  static float GetSummitPointsColorHue(Context context, Summit summit) {
    return GetSummitPointsColorHue(context, summit.mPoints);
  }
}
