package hk.com.cynerex.android.projects.andesfit.metric.standard;

/**
 * The supporting class for converting blood cholesterol concentration
 *
 */
public class BloodCholesterolStandard {
    /**
     * The conversion method for converting mg/dL to mmol/L
     */
    public static float mgPerDLToMmolPerL(float mgPerDL) {
        // Example: 193.3 mg/dL divided by 38.66 gives 5.0 mmol/L.
        return mgPerDL / 38.66f;
    }

    /**
     * The conversion method for converting mmol/L to mg/dL
     */
    public static float mmolPerLToMgPerDL(float mmolPerL) {
        return mmolPerL * 38.66f;
    }
}
