package hk.com.cynerex.android.projects.andesfit;

import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * App-wide constants.
 */
public class AppConstant {

	/**
	 * The units a new profile starts with, one per unit family. Callers store the ordinal as the
	 * unit id and send the name to the server.
	 */
	public static class DefaultPreferredUnit {
		public static final MeasurementUnit WEIGHT = MeasurementUnit.KG;
		public static final MeasurementUnit LENGTH = MeasurementUnit.CM;
		public static final MeasurementUnit TEMPERATURE = MeasurementUnit.DEGREE_CELSIUS;
		/**
		 * Each family starts on one unit. Reordering MeasurementUnit constants changes the
		 * ordinals callers store as unit ids.
		 */
		public static final MeasurementUnit BLOOD_SUBSTANCE_CONCENTRATION = MeasurementUnit.MG_PER_DL;
	}
}
