/*
 * Checks the app's health arithmetic and its status colours. It covers the BMI and BMR formulas,
 * the unit conversions, and the band a value falls in for each measurement type, unit, age and
 * sex. Grading goes through an interpreter made for each measurement type. The helpers at the end
 * feed that interpreter pairs of value and expected colour, and always grade for a man.
 */
package hk.com.cynerex.android.projects.andesfit.metric;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import hk.com.cynerex.android.projects.andesfit.HealthStandard;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.measure.type.BloodGlucose;
import hk.com.cynerex.android.projects.andesfit.metric.standard.BloodGlucoseStandard;
import hk.com.cynerex.android.projects.andesfit.metric.standard.LengthStandard;
import hk.com.cynerex.android.projects.andesfit.metric.standard.TemperatureStandard;
import hk.com.cynerex.android.projects.andesfit.metric.standard.WeightStandard;

public class HealthStandardTest {

    /**
     * These are the colour resources that getMeasureValueColorResourceId returns. ABSENT comes
     * back below for a BMI at age 61 and for a zero fat reading.
     */
    private static final int NORMAL = R.color.measure_value_status_normal;
    private static final int WARNING = R.color.measure_value_status_warning;
    private static final int DANGER = R.color.measure_value_status_danger;
    private static final int ABSENT = R.color.measure_value_status_absent;

    @Test
    public void bmiAndBmrFollowTheirFormulas() {
        // 70 / 1.75² = 70 / 3.0625 ≈ 22.86. A height of 0.05 m yields 0, not the 28000 the formula
        // would give.
        assertEquals(22.86f, HealthStandard.evaluateBMI(70f, 1.75f), 0.01f);
        assertEquals(0f, HealthStandard.evaluateBMI(70f, 0.05f), 0f);
        // The BMI takes its height in metres (1.75), while the BMR takes it in centimetres (175)
        // along with the age in years.
        assertEquals(1696f, HealthStandard.evaluateBMRForMale(70f, 175f, 30), 0.5f);
        assertEquals(1387f, HealthStandard.evaluateBMRForFemale(60f, 165f, 30), 0.5f);
    }

    @Test
    public void unitConversionsRoundTrip() {
        // Worked pairs: 37 × 9/5 + 32 = 98.6 °F; (212 − 32) × 5/9 = 100 °C; 90 mg/dL / 18 = 5
        // mmol/L; 25.4 cm / 2.54 = 10 in; 10 kg ≈ 22.046 lb; 1 st ≈ 6.35 kg.
        assertEquals(98.6f, TemperatureStandard.celsiusToFahrenheit(37f), 0.01f);
        assertEquals(100f, TemperatureStandard.fahrenheitToCelsius(212f), 0.01f);
        assertEquals(5f, BloodGlucoseStandard.mgPerDLToMmolPerL(90f), 0.001f);
        assertEquals(10f, LengthStandard.cmToInch(25.4f), 0.001f);
        assertEquals(22.046f, WeightStandard.kgToPound(10f), 0.001f);
        assertEquals(6.35f, WeightStandard.stoneToKG(1f), 0.01f);
        // A value converted to pounds and back must land within 0.001 kg of where it started.
        assertEquals(70f, WeightStandard.poundToKG(WeightStandard.kgToPound(70f)), 0.001f);
    }

    @Test
    public void bloodPressureOxygenGlucoseAndCholesterolBands() {
        // A band's lower edge belongs to the higher band: 120 is already a warning and 140 is
        // danger.
        assertGrades(MeasurementType.SYS, 30, MeasurementUnit.MMHG, 119.9f, NORMAL, 120f, WARNING, 140f, DANGER);
        // The same kind of reading given in kPa is graded normal, even at 200.
        assertGrades(MeasurementType.SYS, 30, MeasurementUnit.KPA, 200f, NORMAL);
        assertGrades(MeasurementType.DIA, 30, MeasurementUnit.MMHG, 79.9f, NORMAL, 80f, WARNING, 89f, DANGER);
        // Oxygen runs the other way: low values are danger, and normal starts at 95 %.
        assertGrades(MeasurementType.SPO2, 30, MeasurementUnit.PERCENTAGE, 89.9f, DANGER, 94.9f, WARNING, 95f, NORMAL);
        // One glucose interpreter is kept and its profile switched, so the bands below follow
        // whichever profile was set last.
        BloodGlucose glucose = (BloodGlucose) MeasurementType.makeMeasurementInterpreter(MeasurementType.GLUCOSE);
        glucose.setGlucoseProfile(BloodGlucose.GlucoseProfile.PRE_MEAL);
        // 130 itself is still a warning and only 130.1 is danger, so the upper edge of the warning
        // band is inclusive.
        assertGrades(glucose, 30, MeasurementUnit.MG_PER_DL, 99.9f, NORMAL, 130f, WARNING, 130.1f, DANGER);
        // 7.5 mmol/L × 18 = 135 mg/dL, which is past the 130.1 where pre-meal danger begins.
        assertGrades(glucose, 30, MeasurementUnit.MMOL_PER_L, 7.5f, DANGER);
        glucose.setGlucoseProfile(BloodGlucose.GlucoseProfile.POST_MEAL);
        // After a meal the bands sit higher: 135 is normal, and danger starts just above 180.
        assertGrades(glucose, 30, MeasurementUnit.MG_PER_DL, 135f, NORMAL, 180f, WARNING, 180.1f, DANGER);
        assertGrades(MeasurementType.CHOLESTEROL, 30, MeasurementUnit.MG_PER_DL, 199.9f, NORMAL, 240f, WARNING, 240.1f, DANGER);
        assertGrades(MeasurementType.CHOLESTEROL, 30, MeasurementUnit.MMOL_PER_L, 5.2f, WARNING);
    }

    @Test
    public void bandsThatFollowAgeAndSex() {
        MeasurementType body = MeasurementType.TEMPERATURE_BODY;
        // At 30, 37.6 °C is normal and danger starts at 39.5 °C. 103.1 °F is (103.1 − 32) × 5/9 =
        // 39.5 °C, so it is graded as danger too.
        assertGrades(body, 30, MeasurementUnit.DEGREE_CELSIUS, 37.6f, NORMAL, 39.4f, WARNING, 39.5f, DANGER);
        assertGrades(body, 30, MeasurementUnit.DEGREE_FAHRENHEIT, 103.1f, DANGER);
        // Age moves the bands. At 1 year, 38.1 °C is already danger. At 70, the 37.6 °C that was
        // normal at 30 is danger.
        assertGrades(body, 1, MeasurementUnit.DEGREE_CELSIUS, 36.3f, NORMAL, 38.1f, DANGER);
        assertGrades(body, 70, MeasurementUnit.DEGREE_CELSIUS, 35.7f, NORMAL, 37.6f, DANGER);
        assertGrades(MeasurementType.BMI, 30, MeasurementUnit.KG_PER_M2, 18.4f, WARNING, 23f, NORMAL, 23.1f, DANGER);
        // At 61 the BMI gets no band.
        assertGrades(MeasurementType.BMI, 61, MeasurementUnit.KG_PER_M2, 23f, ABSENT);
        // A fat reading of 0 is graded ABSENT, not as a low value.
        assertGrades(MeasurementType.FAT, 30, MeasurementUnit.PERCENTAGE, 7.9f, DANGER, 19f, NORMAL, 25f, WARNING, 0f, ABSENT);
        // Graded for a woman (false), 20.9 % fat is danger.
        assertEquals(DANGER, MeasurementType.makeMeasurementInterpreter(MeasurementType.FAT)
                .getMeasureValueColorResourceId(30, false, MeasurementUnit.PERCENTAGE, 20.9f));
        // weight is graded in kg whatever the unit it was taken in
        assertEquals(R.drawable.weighing_scale_ic_measure_type_plain_history_row_high_warning,
                MeasurementType.makeMeasurementInterpreter(MeasurementType.WEIGHT).getMeasureValueIconResourceId(
                        30, true, new MeasureValue(null, MeasurementUnit.STONE.ordinal(), 11.1f)));
    }

    /**
     * Makes the interpreter for the type and hands it to the overload below.
     */
    private static void assertGrades(MeasurementType type, int age, MeasurementUnit unit, Object... valuesAndColours) {
        assertGrades(MeasurementType.makeMeasurementInterpreter(type), age, unit, valuesAndColours);
    }

    /** Each value, followed by the colour it must get, graded for a man of the given age. */
    private static void assertGrades(AbstractMeasurementInterpreter interpreter, int age, MeasurementUnit unit,
                                     Object... valuesAndColours) {
        // Values and colours come in pairs, so an odd count indexes past the end. Each value must
        // be a float literal, because the cast to Float fails for a boxed Integer or Double.
        for (int i = 0; i < valuesAndColours.length; i += 2) {
            // The value goes into the failure message, so the failing pair can be told apart.
            assertEquals("value " + valuesAndColours[i], valuesAndColours[i + 1],
                    interpreter.getMeasureValueColorResourceId(age, true, unit, (Float) valuesAndColours[i]));
        }
    }
}
