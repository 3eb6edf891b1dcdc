package hk.com.cynerex.android.projects.andesfit.metric;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import hk.com.cynerex.android.projects.andesfit.HealthStandard;
import hk.com.cynerex.android.projects.andesfit.metric.standard.BloodGlucoseStandard;
import hk.com.cynerex.android.projects.andesfit.metric.standard.LengthStandard;
import hk.com.cynerex.android.projects.andesfit.metric.standard.TemperatureStandard;
import hk.com.cynerex.android.projects.andesfit.metric.standard.WeightStandard;

public class HealthStandardTest {

    @Test
    public void bmiAndBmrFollowTheirFormulas() {
        assertEquals(22.86f, HealthStandard.evaluateBMI(70f, 1.75f), 0.01f);
        assertEquals(0f, HealthStandard.evaluateBMI(70f, 0.05f), 0f);
        assertEquals(1696f, HealthStandard.evaluateBMRForMale(70f, 175f, 30), 0.5f);
        assertEquals(1387f, HealthStandard.evaluateBMRForFemale(60f, 165f, 30), 0.5f);
    }

    @Test
    public void unitConversionsRoundTrip() {
        assertEquals(98.6f, TemperatureStandard.celsiusToFahrenheit(37f), 0.01f);
        assertEquals(100f, TemperatureStandard.fahrenheitToCelsius(212f), 0.01f);
        assertEquals(5f, BloodGlucoseStandard.mgPerDLToMmolPerL(90f), 0.001f);
        assertEquals(10f, LengthStandard.cmToInch(25.4f), 0.001f);
        assertEquals(22.046f, WeightStandard.kgToPound(10f), 0.001f);
        assertEquals(6.35f, WeightStandard.stoneToKG(1f), 0.01f);
        assertEquals(70f, WeightStandard.poundToKG(WeightStandard.kgToPound(70f)), 0.001f);
    }
}
