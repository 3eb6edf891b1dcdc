/*
 * Groups the limits for numeric pickers by measurement. Each nested class gives a minimum and
 * maximum and the number of decimal places used to show and edit the value. Most also give the
 * starting value for a manual entry. Every member is a static constant, so nothing here holds
 * state.
 */
package hk.com.cynerex.android.projects.andesfit;

public class NumberPickerParam {

	public static class Diastolic {
		public static final float MIN_VALUE = 0.0f;
		public static final float MAX_VALUE = 299.0f;
		public static final float MANUAL_MEASUREMENT_INITIAL_VALUE_IN_MMHG = 80.0f;
		/**
		 * Zero decimal places means whole numbers, so 0 to 299 covers 300 integer values.
		 */
		public static final int DECIMAL_PLACE_COUNT = 0;
	}
	
	public static class Systolic {
		public static final float MIN_VALUE = 0.0f;
		public static final float MAX_VALUE = 299.0f;
        public static final float MANUAL_MEASUREMENT_INITIAL_VALUE_IN_MMHG = 120.0f;
		public static final int DECIMAL_PLACE_COUNT = 0;
	}

	public static class PulseRate {
		public static final float MIN_VALUE = 0.0f;
		public static final float MAX_VALUE = 299.0f;
		/**
		 * Pulse rate has two starting values depending on the device being entered for: 90 for a
		 * blood pressure meter and 80 for an oximeter.
		 */
		public static final float MANUAL_MEASUREMENT_INITIAL_VALUE_FOR_BLOOD_PRESSURE_METER = 90.0f;
		public static final float MANUAL_MEASUREMENT_INITIAL_VALUE_FOR_OXIMETER = 80.0f;
		public static final int DECIMAL_PLACE_COUNT = 0;
	}
	
	public static class OxygenSaturationLevel {
		public static final float MIN_VALUE = 0.0f;
		public static final float MAX_VALUE = 100.0f;
		public static final float MANUAL_MEASUREMENT_INITIAL_VALUE_IN_PERCENTAGE = 90.0f;
		public static final int DECIMAL_PLACE_COUNT = 0;
	}

	public static class PerfusionIndex {
		public static final float MIN_VALUE = 0.0f;
		public static final float MAX_VALUE = 100.0f;
		public static final float MANUAL_MEASUREMENT_INITIAL_VALUE_IN_PERCENTAGE = 10.0f;
		public static final int DECIMAL_PLACE_COUNT = 0;
	}

	public static class FatRatio {
		public static final float MIN_VALUE = 0.0f;
		public static final float MAX_VALUE = 100.0f;
		public static final float MANUAL_MEASUREMENT_INITIAL_VALUE_IN_PERCENTAGE = 20.5f;
		/**
		 * One decimal place gives steps of 0.1 up to 100.0.
		 */
		public static final int DECIMAL_PLACE_COUNT = 1;
	}
	
	public static class WaterPercentage {
		public static final float MIN_VALUE = 0.0f;
		public static final float MAX_VALUE = 100.0f;
		public static final float MANUAL_MEASUREMENT_INITIAL_VALUE_IN_PERCENTAGE = 10.5f;
		public static final int DECIMAL_PLACE_COUNT = 1;
	}

	public static class MusclePercentage {
		public static final float MIN_VALUE = 0.0f;
		public static final float MAX_VALUE = 100.0f;
		public static final float MANUAL_MEASUREMENT_INITIAL_VALUE_IN_PERCENTAGE = 15.5f;
		public static final int DECIMAL_PLACE_COUNT = 1;
	}
	
	public static class BodyWeight {
		public static final float MIN_VALUE = 0.0f;
		/**
		 * 999.9 is the largest value with three integer digits and one decimal place, matching
		 * DECIMAL_PLACE_COUNT.
		 */
		public static final float MAX_VALUE = 999.9f;
		public static final float MANUAL_MEASUREMENT_INITIAL_VALUE_IN_KG = 70.5f;
		public static final int DECIMAL_PLACE_COUNT = 1;
	}
	
	public static class BoneWeight {
		public static final float MIN_VALUE = 0.0f;
		public static final float MAX_VALUE = 299.9f;
		public static final float MANUAL_MEASUREMENT_INITIAL_VALUE_IN_KG = 20.5f;
		public static final int DECIMAL_PLACE_COUNT = 1;
	}
	
	public static class BodyTemperature {
		public static final float MIN_VALUE = 0.0f;
		public static final float MAX_VALUE = 199.9f;
		/**
		 * This starting value is in Fahrenheit while HealthStandard's temperature bounds are in
		 * Celsius; 92.6 °F converts to (92.6 − 32) × 5 / 9 ≈ 33.7 °C.
		 */
		public static final float MANUAL_MEASUREMENT_INITIAL_VALUE_IN_FAHRENHEIT = 92.6f;
		public static final int DECIMAL_PLACE_COUNT = 1;
	}
	
	public static class BodyHeight {
		/**
		 * Two decimal places give steps of 0.01 up to 299.99. Like BodyWaist, this class has no
		 * manual starting value.
		 */
		public static final float MAX_VALUE = 299.99f;
		public static final float MIN_VALUE = 0.0f;
		public static final int DECIMAL_PLACE_COUNT = 2;
	}
	
	public static class BodyWaist {
		public static final float MIN_VALUE = 0.0f;
		public static final float MAX_VALUE = 60.0f;
		public static final int DECIMAL_PLACE_COUNT = 1;
	}
	
	public static class BloodGlucose {
		public static final float MIN_VALUE = 0.0f;
		/**
		 * Glucose and cholesterol share a starting value of 100 mg/dL but have different maxima.
		 */
		public static final float MAX_VALUE = 699.9f;
		public static final float MANUAL_MEASUREMENT_INITIAL_VALUE_IN_MG_PER_DL = 100.0f;
		public static final int DECIMAL_PLACE_COUNT = 1;
	}
	
	public static class BloodCholesterol {
	    public static final float MIN_VALUE = 0.0f;
	    public static final float MAX_VALUE = 499.9f;
	    public static final float MANUAL_MEASUREMENT_INITIAL_VALUE_IN_MG_PER_DL = 100.0f;
	    public static final int DECIMAL_PLACE_COUNT = 1;
	}
}
