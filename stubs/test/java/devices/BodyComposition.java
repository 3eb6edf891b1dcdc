/*
 * Part of the stand-in devices (see StandInDevice): the values a stand-in scale encodes into its
 * body composition frames, as a test gives them.
 */
package devices;

public final class BodyComposition {
    public final double weightKg;
    public final double fatPercent;
    public final double boneKg;
    public final double musclePercent;
    public final double waterPercent;
    public final int bmr;
    public final double visceralFat;

    public BodyComposition(double weightKg, double fatPercent, double boneKg, double musclePercent,
                           double waterPercent, int bmr, double visceralFat) {
        this.weightKg = weightKg;
        this.fatPercent = fatPercent;
        this.boneKg = boneKg;
        this.musclePercent = musclePercent;
        this.waterPercent = waterPercent;
        this.bmr = bmr;
        this.visceralFat = visceralFat;
    }

    /** The value in tenths, as the scales send it. */
    static int tenths(double value) {
        return (int) Math.round(value * 10);
    }
}
