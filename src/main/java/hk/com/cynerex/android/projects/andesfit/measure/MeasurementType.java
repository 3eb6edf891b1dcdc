/*
 * Lists the kinds of reading, grouped by device, and builds the interpreter for each.
 * makeMeasurementInterpreter returns a fresh instance on every call. It never returns null: a null
 * input, or any type with no case of its own, gets a GenericMeasurementInterpreter.
 */
package hk.com.cynerex.android.projects.andesfit.measure;

import hk.com.cynerex.android.projects.andesfit.measure.type.BasalMetabolicRate;
import hk.com.cynerex.android.projects.andesfit.measure.type.BloodCholesterol;
import hk.com.cynerex.android.projects.andesfit.measure.type.BloodGlucose;
import hk.com.cynerex.android.projects.andesfit.measure.type.BloodPressureDiastolic;
import hk.com.cynerex.android.projects.andesfit.measure.type.BloodPressureSystolic;
import hk.com.cynerex.android.projects.andesfit.measure.type.BodyFatPercentage;
import hk.com.cynerex.android.projects.andesfit.measure.type.BodyMassIndex;
import hk.com.cynerex.android.projects.andesfit.measure.type.BodyMusclePercentage;
import hk.com.cynerex.android.projects.andesfit.measure.type.BodyWaterPercentage;
import hk.com.cynerex.android.projects.andesfit.measure.type.BodyWeight;
import hk.com.cynerex.android.projects.andesfit.measure.type.BoneWeight;
import hk.com.cynerex.android.projects.andesfit.measure.type.GenericMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.type.OxygenSaturationLevel;
import hk.com.cynerex.android.projects.andesfit.measure.type.PerfusionIndex;
import hk.com.cynerex.android.projects.andesfit.measure.type.PulseRate;
import hk.com.cynerex.android.projects.andesfit.measure.type.ThermometerTemperatureBody;
import hk.com.cynerex.android.projects.andesfit.measure.type.ThermometerTemperatureSurface;

public enum MeasurementType {

	/**
	 * Each group opens with a device-level entry, such as BLOOD_PRESSURE or SCALE, followed by the
	 * readings it yields. Adding a constant mid-list shifts the ordinal() of every later constant.
	 */
	BLOOD_PRESSURE,
	SYS,
	DIA,
	PULSE_BLOOD,

	BLOOD_GLUCOSE_METER,
	GLUCOSE,
	GLUCOSE_PROFILE,
	CHOLESTEROL,

	MEASURE_TAPE,
	BREAST_GIRTH,
	WAIST_GIRTH,
	HIP_GIRTH,
	THIGH_GIRTH,
	THIGH_LENGTH,
	LEG_LENGTH,
	ARM_LENGTH,
	ARM_GIRTH,
	CALF_LENGTH,
	CALF_GIRTH,

	OXIMETER,
	SPO2,
	PULSE,
	PI,

	TEMPERATURE,
	TEMPERATURE_BODY,
	TEMPERATURE_SURFACE,

	TOOTH_BRUSHING,

	SCALE,
	WEIGHT,
	FAT,
	MUSCLE,
	WATER,
	BONE,
	BMR,
	BMI;

	/**
	 * Each case only picks a class, and the null check at the end supplies the fallback. For
	 * example, SYS yields BloodPressureSystolic, while WAIST_GIRTH matches no case and ends up
	 * with the generic interpreter.
	 */
	public static AbstractMeasurementInterpreter makeMeasurementInterpreter(MeasurementType measurementType) {
		AbstractMeasurementInterpreter result = null;
		if(measurementType != null) {
			switch (measurementType) {
			// Leaving result null here on purpose sends BLOOD_PRESSURE to the generic interpreter,
			// just like the default branch.
			case BLOOD_PRESSURE:
				break;
			case SYS:
				result = new BloodPressureSystolic();
				break;
			case DIA:
				result = new BloodPressureDiastolic();
				break;
			// Both pulse entries, one in the oximeter group and one in the blood-pressure group,
			// share a single PulseRate interpreter.
			case PULSE:
			case PULSE_BLOOD:
				result = new PulseRate();
				break;
			case SPO2:
				result = new OxygenSaturationLevel();
				break;
			case PI:
				result = new PerfusionIndex();
				break;

			case CHOLESTEROL:
				result = new BloodCholesterol();
				break;
			case GLUCOSE:
				result = new BloodGlucose();
				break;
			case TEMPERATURE_BODY:
				result = new ThermometerTemperatureBody();
				break;
			case TEMPERATURE_SURFACE:
				result = new ThermometerTemperatureSurface();
				break;
			case WEIGHT:
				result = new BodyWeight();
				break;
			case BONE:
				result = new BoneWeight();
				break;
			case FAT:
				result = new BodyFatPercentage();
				break;
			case WATER:
				result = new BodyWaterPercentage();
				break;
			case MUSCLE:
				result = new BodyMusclePercentage();
				break;
			case BMI:
				result = new BodyMassIndex();
				break;
			case BMR:
				result = new BasalMetabolicRate();
				break;
			default:
				break;
			}
		}
		// This one check covers a null argument, the BLOOD_PRESSURE case and every unlisted type,
		// such as the tape, toothbrush and device-level entries.
		if(result == null) {
			result = new GenericMeasurementInterpreter();
		}
		return result;
	}
}
