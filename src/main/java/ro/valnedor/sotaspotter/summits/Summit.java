/*
 * Mutable record of one summit, filled in elsewhere; the list adapters read it directly.
 */
package ro.valnedor.sotaspotter.summits;

public class Summit {
	public String mSummitCode;
	public String mSummitName;
	public String mPoints;
	public String mBonusPoints;
	public String mActivationCall;
	public String mActivationCount;
	public String mActivationDate;
	public String mAltitudeMeters;
	public String mAltitudeFeet;
	public String mLatitude;
	public String mLongitude;
	/**
	 * The nearby adapter treats this value as meters when formatting distance.
	 */
	public double mDistance;
	public String mAssociationName;
	public String mRegionName;
	public double mBearing;
	public String mBearingString;
}
