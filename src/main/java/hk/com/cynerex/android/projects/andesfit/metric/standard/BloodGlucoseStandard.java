package hk.com.cynerex.android.projects.andesfit.metric.standard;

/**
 * The supporting class for converting blood glucose concentration
 *
 */
public class BloodGlucoseStandard {
    /**
     * The conversion method for converting mg/dL to mmol/L
     */
    public static float mgPerDLToMmolPerL(float mgPerDL) {
        // Example: 90 mg/dL divided by 18 gives 5.0 mmol/L.
        return mgPerDL / 18f;
    }

    /**
     * The conversion method for converting mmol/L to mg/dL
     */
    public static float mmolPerLToMgPerDL(float mmolPerL) {
        return mmolPerL * 18.0f;
    }
}
