/*
 * Checks each unit's formatter, whether it is built from the unit's ordinal or from the enum
 * value. The formatter must report that unit and append the right symbol. ENUM, and the ordinal
 * just after it, both yield a formatter with no unit.
 */
package hk.com.cynerex.android.projects.andesfit.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import hk.com.cynerex.android.projects.andesfit.AppTestCase;

/** The unit formatters: one per unit, by enum and by stored unit id, each showing its own unit after the value. */
public class MetricFormatterTest extends AppTestCase {

    @Test
    public void everyUnitFormatsWithItsOwnSymbol() {
        // The array is indexed by ordinal, so it must follow the order in which MeasurementUnit
        // declares its values. A new unit needs its symbol inserted at the same position.
        String[] symbols = {"cm", "inch", "kg", "lb", "st", "°C", "°F", "kPa", "mmHg", "mg/dL", "mmol/L",
                "kcal", "%", "bpm", "min", "kg/m²", "kcal/day"};
        for (MeasurementUnit unit : MeasurementUnit.values()) {
            // ENUM is skipped here and checked after the loop, where its formatter has no unit.
            if (unit == MeasurementUnit.ENUM) {
                continue;
            }
            AbstractMetricFormatter formatter = MeasurementUnit.makeMetricFormatter(unit.ordinal());
            assertEquals(unit, formatter.getUnit());
            assertEquals(unit, MeasurementUnit.makeMetricFormatter(unit).getUnit());
            assertEquals("12.5 " + symbols[unit.ordinal()], formatter.format("12.5").toString());
        }
        assertNull(MeasurementUnit.makeMetricFormatter(MeasurementUnit.ENUM.ordinal() + 1).getUnit());
        assertNull(MeasurementUnit.makeMetricFormatter(MeasurementUnit.ENUM).getUnit());
    }
}
