package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;

/**
 * The class of formatter for substance concentration in blood
 *
 */
public abstract class BloodSubstanceConcentrationFormatter extends AbstractMetricFormatter {
}
