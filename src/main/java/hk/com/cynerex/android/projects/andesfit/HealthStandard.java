/*
 * Holds fixed reference values as float constants for classifying body readings: BMI bands, body
 * weight, blood oxygen, temperature by age group, blood pressure, blood glucose before and after
 * meals, cholesterol, and body fat by sex and age. It also holds three static formulas that
 * compute BMI and a male or female basal metabolic rate. The class keeps no state. Nothing in it
 * compares a reading against a threshold, so the strict or inclusive meaning carried by each
 * constant's name has to be honoured wherever that comparison is written.
 */
package hk.com.cynerex.android.projects.andesfit;

public class HealthStandard {

	/**
	 * Input floors in kilograms and metres; evaluateBMI applies its own literal height check
	 * rather than reading these.
	 */
	public static final float MIN_BODY_WEIGHT_IN_KG = 0.0f;
	public static final float MIN_BODY_HEIGHT_IN_METRE = 0.2f;
	
	/**
	 * The BMI bounds rise strictly, 18.5 < 23 < 25 < 30, so each one closes one band and opens the
	 * next. By the naming, a BMI of exactly 23 still counts as normal, while exactly 18.5 is
	 * already outside skinny.
	 */
	public static final float THRESHOLD_BMI_SKINNY_UPPER_BOUND = (float)18.5;
	public static final float THRESHOLD_BMI_NORMAL_UPPER_BOUND_INCLUSIVE = (float)23;
	public static final float THRESHOLD_BMI_OVERWEIGHT_UPPER_BOUND_INCLUSIVE = (float)25;
	public static final float THRESHOLD_BMI_OBESE_I_UPPER_BOUND_INCLUSIVE = (float)30;
	
	public static final float THRESHOLD_BMI_AGE_YOUTH = (float)18.0;
	public static final float THRESHOLD_BMI_AGE_ELDERLY = (float)60.0;
	
	public static final float THRESHOLD_BODY_WEIGHT_IN_KG_LOW_WARNING_UPPER_BOUND = (float)50.0;
	public static final float THRESHOLD_BODY_WEIGHT_IN_KG_NORMAL_UPPER_BOUND = (float)70.0;
	
	/**
	 * SpO2 percentages: below 90 is the danger band and below 95 the warning band, so the danger
	 * bound is the lower of the pair.
	 */
	public static final float THRESHOLD_OXYGEN_SATURATION_LEVEL_IN_SPO2_LOW_DANGER_UPPER_BOUND = (float)90.0;
	public static final float THRESHOLD_OXYGEN_SATURATION_LEVEL_IN_SPO2_LOW_WARNING_UPPER_BOUND = (float)95.0;
	
	/**
	 * Temperature bounds come in a warning/danger pair for each age group (up to 2, 10 and 65,
	 * then 65 and over), with the warning value below the danger value. Each double literal is
	 * narrowed to float, so 36.4 is stored as the nearest float.
	 */
	public static final float THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_2_FEVER_DANGER_UPPER_BOUND_INCLUSIVE = (float)38.0;
	public static final float THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_2_FEVER_WARNING_UPPER_BOUND = (float)36.4;
	
	public static final float THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_10_FEVER_DANGER_UPPER_BOUND_INCLUSIVE = (float)37.8;
	public static final float THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_10_FEVER_WARNING_UPPER_BOUND = (float)36.1;
	
	public static final float THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_65_FEVER_DANGER_UPPER_BOUND_INCLUSIVE = (float)39.4;
	public static final float THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_65_FEVER_WARNING_UPPER_BOUND = (float)37.7;
			
	public static final float THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_65_UP_FEVER_DANGER_UPPER_BOUND_INCLUSIVE = (float)37.5;
	public static final float THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_65_UP_FEVER_WARNING_UPPER_BOUND = (float)35.8;

	/**
	 * Systolic and diastolic each have three ascending bounds (optimal, normal, warning); a
	 * systolic of 130 lies above 120 but below 140, so it falls in the normal band.
	 */
	public static final float THRESHOLD_SYSTOLIC_IN_MMHG_OPTIMAL_UPPER_BOUND = (float)120.0;
	public static final float THRESHOLD_SYSTOLIC_IN_MMHG_NORMAL_UPPER_BOUND = (float)140.0;
	public static final float THRESHOLD_SYSTOLIC_IN_MMHG_WARNING_UPPER_BOUND = (float)180.0;
	
	public static final float THRESHOLD_DIASTOLIC_IN_MMHG_OPTIMAL_UPPER_BOUND = (float)80.0;
	public static final float THRESHOLD_DIASTOLIC_IN_MMHG_NORMAL_UPPER_BOUND = (float)89.0;
	public static final float THRESHOLD_DIASTOLIC_IN_MMHG_WARNING_UPPER_BOUND = (float)110.0;
	
	/**
	 * Pre-meal and post-meal glucose use separate scales in mg/dL. A reading of 120 lands in the
	 * pre-meal warning band (over 100, up to 130) but is normal after a meal (under 140).
	 */
	public static final float THRESHOLD_BLOOD_GLUCOSE_IN_MG_PER_DL_PRE_MEAL_NORMAL_UPPER_BOUND = (float)(100.0);
	public static final float THRESHOLD_BLOOD_GLUCOSE_IN_MG_PER_DL_PRE_MEAL_WARNING_UPPER_BOUND_INCLUSIVE = (float)(130.0);
	public static final float THRESHOLD_BLOOD_GLUCOSE_IN_MG_PER_DL_POST_MEAL_NORMAL_UPPER_BOUND = (float)(140.0);
	public static final float THRESHOLD_BLOOD_GLUCOSE_IN_MG_PER_DL_POST_MEAL_WARNING_UPPER_BOUND_INCLUSIVE = (float)(180.0);
	
	public static final float THRESHOLD_BLOOD_CHOLESTEROL_IN_MG_PER_DL_NORMAL_UPPER_BOUND = (float)(200.0);
	public static final float THRESHOLD_BLOOD_CHOLESTEROL_IN_MG_PER_DL_WARNING_UPPER_BOUND_INCLUSIVE = (float)(240.0);
	
	/**
	 * Body fat has six groups (male and female, ages up to 40, 60 and 79), each with three
	 * ascending bounds; no group is defined above 79.
	 */
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_40_LOW_WARNING_UPPER_BOUND = (float)(8.0);
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_40_NORMAL_UPPER_BOUND_INCLUSIVE = (float)(19.0);
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_40_HIGH_WARNING_UPPER_BOUND_INCLUSIVE = (float)(25.0);
	
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_60_LOW_WARNING_UPPER_BOUND = (float)(11.0);
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_60_NORMAL_UPPER_BOUND_INCLUSIVE = (float)(22.0);
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_60_HIGH_WARNING_UPPER_BOUND_INCLUSIVE = (float)(27.0);
	
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_79_LOW_WARNING_UPPER_BOUND = (float)(13.0);
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_79_NORMAL_UPPER_BOUND_INCLUSIVE = (float)(25.0);
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_79_HIGH_WARNING_UPPER_BOUND_INCLUSIVE = (float)(30.0);
	
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_40_LOW_WARNING_UPPER_BOUND = (float)(21.0);
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_40_NORMAL_UPPER_BOUND_INCLUSIVE = (float)(33.0);
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_40_HIGH_WARNING_UPPER_BOUND_INCLUSIVE = (float)(39.0);
	
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_60_LOW_WARNING_UPPER_BOUND = (float)(23.0);
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_60_NORMAL_UPPER_BOUND_INCLUSIVE = (float)(35.0);
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_60_HIGH_WARNING_UPPER_BOUND_INCLUSIVE = (float)(40.0);
	
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_79_LOW_WARNING_UPPER_BOUND = (float)(24.0);
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_79_NORMAL_UPPER_BOUND_INCLUSIVE = (float)(36.0);
	public static final float THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_79_HIGH_WARNING_UPPER_BOUND_INCLUSIVE = (float)(42.0);
	
	// Weight in kg divided by the square of height in metres; 0 for implausibly small heights
	public static float evaluateBMI(float bodyWeightKg, float bodyHeightM) {
		// A height of exactly 0.1 still divides, while NaN or negative heights fail the comparison
		// and give 0. Weight is not checked, so a negative weight gives a negative BMI. For
		// example, 70 kg at 1.75 m gives 70 / 1.75 / 1.75 ≈ 22.86.
		if (bodyHeightM >= 0.1) {
			return bodyWeightKg / bodyHeightM / bodyHeightM;
		}
		return 0.0f;
	}
	
	/**
	 * Height is in centimetres here, unlike evaluateBMI which takes metres. For 70 kg, 175 cm and
	 * age 30: 959 + 875 − 204 + 66 = 1696. No input is range-checked.
	 */
	public static float evaluateBMRForMale(float bodyWeightKg, float bodyHeightCm, int age) {
		return 13.7f * bodyWeightKg + 5.0f * bodyHeightCm - 6.8f * age + 66.0f; 
	}
	
	/**
	 * Same linear shape as the male formula with different coefficients; 60 kg, 165 cm and age 30
	 * give 576 + 297 − 141 + 655 = 1387.
	 */
	public static float evaluateBMRForFemale(float bodyWeightKg, float bodyHeightCm, int age) {
		return 9.6f * bodyWeightKg + 1.8f * bodyHeightCm - 4.7f * age + 655.0f;
	}
}
