package hk.com.cynerex.android.projects.andesfit.metric.standard;

/**
 * The supporting class for converting weight
 *
 */
public class WeightStandard {
    /**
     * kg --> pound
     *
     * @param kg kg
     * @return pound
     */
    public static float kgToPound(float kg) {
        // Example: 10 kg times 2.2046 gives 22.046 pounds.
        return kg * 2.2046f;
    }

    /**
     * kg --> stone
     *
     * @param kg kg
     * @return stone
     */
    public static float kgToStone(float kg) {
        return kg * 0.15747f;
    }


    /**
     * pound -> kg
     *
     * @param pound pound
     * @return kg
     */
    public static float poundToKG(float pound) {
        // Uses the same factor as kgToPound, so a round trip returns the input up to float
        // rounding.
        return pound / 2.2046f;
    }

    /**
     * stone -> kg
     *
     * @param stone stone
     * @return kg
     */
    public static float stoneToKG(float stone) {
        // Uses the same factor as kgToStone; example: 1 stone divided by 0.15747 gives about 6.35
        // kg.
        return stone / 0.15747f;
    }
}
