package hk.com.cynerex.android.projects.andesfit.metric.standard;

/**
 * The supporting class for converting length
 *
 */
public class LengthStandard {
    /**
     * cm --> inch.
     * 1 inch = 2.54 cm
     *
     * @param cm cm
     * @return inch.
     */
    public static float cmToInch(float cm) {
        // Example: 25.4 cm divided by 2.54 gives 10 inches.
        return cm / 2.54f;
    }

    /**
     * inch  -->cm.
     * 1 inch = 2.54 cm
     *
     * @param inch inch
     * @return inch converted to cm
     */
    public static float inchToCm(float inch) {
        return inch * 2.54f;
    }
}
