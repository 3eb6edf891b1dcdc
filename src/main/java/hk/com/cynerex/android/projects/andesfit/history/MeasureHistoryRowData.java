package hk.com.cynerex.android.projects.andesfit.history;

import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;

/**
 * Holds the values for one history row, filled in before the adapter displays it.
 */
public class MeasureHistoryRowData {

	public int measureLocalId;
	public CharSequence reading1Value; // may be SpannableString which can have
										// different color for different part of
										// string
	public CharSequence reading2Value;
	public String readingDate;
	public int iconResId;
	public String reading1Title;
	public String reading2Title;
	/**
	 * Controls whether the row shows the second reading's title and value.
	 */
	public boolean showReading2Layout;
	public int reading1ValueTextColor;
	public int reading2ValueTextColor;
	/**
	 * A null value gives the normal reading text size.
	 */
	public MeasurementType majorMeasurementType; // used to decide if a smaller reading text size is used
}
