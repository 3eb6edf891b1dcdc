package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;

/**
 * The class of formatter for energy
 *
 */
public abstract class EnergyFormatter extends AbstractMetricFormatter {
}
