/*
 * Turns a health reading into the resource ids the UI shows: a status color, text, icons, meter
 * settings and a number format. Subclasses classify a raw value by overriding
 * translateHealthStatus, and the final color methods feed that status into the color mapping. A
 * missing value or unit gives the "absent" color, not the normal one.
 */
package hk.com.cynerex.android.projects.andesfit.measure;

import android.content.res.Resources;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter;

public abstract class AbstractMeasurementInterpreter {

	private static final String TAG = AbstractMeasurementInterpreter.class.getSimpleName();

	public enum HealthStatus {
		LOW_DANGER, LOW_WARNING, NORMAL, HIGH_WARNING, HIGH_DANGER, HIGH_EXTREME;
	}

	/**
	 * Default used unless a subclass overrides it, so every reading comes out NORMAL and is
	 * colored normal.
	 */
	protected HealthStatus translateHealthStatus(int age,
			boolean isMale, MeasurementUnit measurementUnit,
			float rawValue) {
		return HealthStatus.NORMAL; //as a fall-back status
	}

	public abstract int getMeasureValueTextualDescriptionStringResourceId(int age, boolean isMale, MeasureValue measureValue);

	/**
	 * Danger and extreme statuses share one color and both warnings share another. NORMAL reaches
	 * the default branch, while null alone gives the absent color.
	 */
	protected int getMeasureValueColorResourceId(HealthStatus healthStatus) {
		if (healthStatus != null) {
			switch (healthStatus) {
			case LOW_DANGER:
			case HIGH_DANGER:
			case HIGH_EXTREME:
				return R.color.measure_value_status_danger;
			case LOW_WARNING:
			case HIGH_WARNING:
				return R.color.measure_value_status_warning;
			default:
				return R.color.measure_value_status_normal;
			}
		} else {
			return R.color.measure_value_status_absent;
		}
	}

	/**
	 * A null unit skips classification, so translateHealthStatus is never called with a null unit
	 * from here.
	 */
	public final int getMeasureValueColorResourceId(int age, boolean isMale, MeasurementUnit measurementUnit,
			float rawValue) {

		if (measurementUnit != null) {
			HealthStatus healthStatus = translateHealthStatus(age, isMale, measurementUnit, rawValue);
			return getMeasureValueColorResourceId(healthStatus);
		} else {
			return getMeasureValueColorResourceId((HealthStatus) null);
		}
	}

	/**
	 * Unwraps the value into unit and raw number; for example, a reading in a unit classed
	 * HIGH_WARNING gives the warning color.
	 */
	public final int getMeasureValueColorResourceId(int age, boolean isMale, MeasureValue measureValue) {

		if (measureValue != null) {
			return getMeasureValueColorResourceId(age, isMale,
					measureValue.getMeasurementUnit(), measureValue.getRawValue());
		} else {
			return getMeasureValueColorResourceId((HealthStatus) null);
		}
	}

	/**
	 * Uses the value's own color unless a subclass overrides this.
	 */
	public int getMeasureValueProgressBarColorId(int age, boolean isMale,
			MeasurementUnit measurementUnit, float rawValue) {
		return getMeasureValueColorResourceId(age, isMale, measurementUnit,
				rawValue);
	}

	public int getMeasureValueIconResourceId(int age, boolean isMale, MeasureValue measureValue) {
		return R.drawable.ic_launcher;
	}

	public int getMeasureValueTextualIconResourceId(int age, boolean isMale, MeasureValue measureValue) {
		return R.drawable.ic_launcher;
	}

	/**
	 * The null default means callers must handle having no meter settings.
	 */
	public ReadingMeter.MeterParam getMeterParam(Resources resources, int age,
			boolean isMale, MeasurementUnit measurementUnit) {
		return null;
	}
	
	public int getRawMetricValueFormatStringResId() {
		return R.string.metric_value_format;
	}
}
