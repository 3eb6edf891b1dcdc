/*
 * Feeds hex-encoded frames to each device parser and checks the readings they put in the intent.
 * Every accepted frame goes through parse(), which tags the intent with a characteristic UUID,
 * requires parseData to take it, and returns a copy rebuilt from a Parcel. A reading only passes
 * if it survives parceling. read() and flag() then look extras up under the app package name plus
 * the parser's key. Refused frames call parseData directly and expect false. In the SDIC test the
 * scale parser's output depends on earlier frames, so frames there must go in order to one
 * instance.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.IDeviceReadingParser;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodGlucoseMeter.BloodGlucoseMeterReading;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodGlucoseMeter.BloodGlucoseMeterReadingParser;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodPressureMeter.BloodPressureMeterPumpingProgress;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodPressureMeter.BloodPressureMeterReading;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodPressureMeter.BloodPressureMeterReadingParser;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.oximeter.OximeterReadingParser;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.oximeter.response.OximeterAlertLimit;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.oximeter.response.OximeterPlethysmogram;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.oximeter.response.OximeterReading;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.thermometer.ThermometerReading;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.thermometer.ThermometerReadingParser;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.weighingScale.BMIScaleReading;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.weighingScale.FatScaleReading;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.weighingScale.WeighingScaleReadingParser;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.util.StringUtils;

/**
 * The device parsers on byte frames as BluetoothLeService hands them over; each reading is taken
 * from the broadcast intent after a Parcel round trip, as on its way to the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceReadingParserTest {

    /**
     * 16-bit characteristic ids expanded on the Bluetooth base UUID; parse() stores one under
     * CHARACTERISTIC_UUID so the parser knows which characteristic a frame came from, and other
     * devices get null.
     */
    private static final String SDIC_RESULT = "0000fff1-0000-1000-8000-00805f9b34fb";
    private static final String SDIC_COMMAND = "0000fff2-0000-1000-8000-00805f9b34fb";
    private static final String SDIC_IMMEDIATE = "0000fff3-0000-1000-8000-00805f9b34fb";
    /**
     * Bare parser keys; read() prefixes the package name before the lookup.
     */
    private static final String BMI = WeighingScaleReadingParser.KEY_BMI_SCALE_READING;
    private static final String FAT = WeighingScaleReadingParser.KEY_FAT_SCALE_READING;

    @Test
    public void classicScaleFrames() {
        // Each test builds its own parser, so any state held between frames does not cross tests.
        WeighingScaleReadingParser parser = new WeighingScaleReadingParser();
        BMIScaleReading locked = read(parse(parser, "Cynerex Scales", null, "CB0002BC"), BMI);
        // The device name handed in is expected back on the reading as its last field.
        assertArrayEquals(new Object[] {true, MeasurementUnit.KG, 70.0, "Cynerex Scales"},
                new Object[] {locked.isFinalValue(), locked.getUnit(), locked.getWeight(), locked.getDeviceName()});
        BMIScaleReading live = read(parse(parser, "SCALES", null, "CA0200B4"), BMI);
        assertArrayEquals(new Object[] {false, MeasurementUnit.STONE, 18.0},
                new Object[] {live.isFinalValue(), live.getUnit(), live.getWeight()});

        FatScaleReading fat = read(parse(parser, "SCALES", null, "CF009EAF02BC00C81E020D5A022606A4"), FAT);
        assertArrayEquals(new Object[] {true, FatScaleReading.GENDER_MALE, 30, 175.0},
                new Object[] {fat.isFinalValue(), fat.getGender(), fat.getAge(), fat.getBodyHeightInCm()});
        assertBodyComposition(fat);
        // The 0.0 height and the fat-percentage error flag show that a frame whose fat analysis
        // failed still yields a reading instead of being refused.
        FatScaleReading noFat = read(parse(parser, "SCALES", null, "C0001E3C02BCFF001E020D5A022606A4"), FAT);
        assertArrayEquals(new Object[] {false, FatScaleReading.GENDER_FEMALE, 0.0, true}, new Object[] {
                noFat.isFinalValue(), noFat.getGender(), noFat.getBodyHeightInCm(), noFat.isHasFatPercentageError()});
        // The accepted 4-byte frame with one extra 00 byte is refused; parse() cannot be used here
        // because it asserts acceptance.
        assertFalse(parser.parseData(device("SCALES"), new Intent(), bytes("CB0002BC00")));
    }

    @Test
    public void chipseaFrames() {
        WeighingScaleReadingParser parser = new WeighingScaleReadingParser();
        // A different frame layout held to the same body composition values as the classic fat
        // frame.
        FatScaleReading fat = read(parse(parser, "Chipsea-BLE", null, "000000000102BC00C80226020D06A4005A1E00"), FAT);
        assertTrue(fat.isFinalValue());
        assertBodyComposition(fat);
        // The explicit <BMIScaleReading> is needed because read's T is inferred from its target,
        // and with none isFinalValue() would be looked up on Object; the frame is padded with
        // twelve zero bytes to the 19 bytes of the fat frame above.
        assertFalse(this.<BMIScaleReading>read(parse(parser, "Chipsea-BLE", null, "00000000000190" + "00".repeat(12)), BMI).isFinalValue());
    }

    /** SDIC: commands acknowledged on fff2; a settled weight on fff3, then the result in two chunks on fff1. */
    @Test
    public void sdicSettledWeightThenChunkedResult() {
        WeighingScaleReadingParser parser = new WeighingScaleReadingParser();
        // An acknowledgement on the command characteristic comes back as a boolean flag, not a
        // reading.
        assertTrue(flag(parse(parser, "SDIC", SDIC_COMMAND, "00"), WeighingScaleReadingParser.KEY_SA85T_WRITE_SUCCESS));
        // Two result chunks of 20 and 19 bytes; the fat reading comes only from chunk2 after
        // chunk1, and only after a settled weight.
        String chunk1 = "0000" + "00".repeat(11) + "02BC" + "00".repeat(5);
        String chunk2 = "0000" + "C8" + "000000" + "5A" + "020D" + "06A4" + "001E" + "0226" + "00000000";

        // not settled: a live weight, and the result that follows is not taken
        BMIScaleReading live = read(parse(parser, "SDIC", SDIC_IMMEDIATE, "000001F4030000"), BMI);
        assertArrayEquals(new Object[] {false, 50.0}, new Object[] {live.isFinalValue(), live.getWeight()});
        // Sent so that chunk2 arrives in sequence; the null below therefore comes from the
        // unsettled weight before them.
        parse(parser, "SDIC", SDIC_RESULT, chunk1);
        assertNull(read(parse(parser, "SDIC", SDIC_RESULT, chunk2), FAT));

        // A settled weight is read under the intermediate-complete key rather than the BMI key.
        BMIScaleReading settled = read(parse(parser, "SDIC", SDIC_IMMEDIATE, "000002BC070000"),
                WeighingScaleReadingParser.KEY_SA85T_INTERMEDIATE_COMPLETE);
        assertEquals(70.0, settled.getWeight(), 0.001);
        // After the settled weight the first chunk raises KEY_SA85T_READ_SUCCESS but carries no
        // fat reading yet.
        Intent first = parse(parser, "SDIC", SDIC_RESULT, chunk1);
        assertTrue(flag(first, WeighingScaleReadingParser.KEY_SA85T_READ_SUCCESS));
        assertNull(read(first, FAT));
        FatScaleReading result = read(parse(parser, "SDIC", SDIC_RESULT, chunk2), FAT);
        assertTrue(result.isFinalValue());
        assertBodyComposition(result);
    }

    @Test
    public void thermometerFrames() {
        ThermometerReadingParser parser = new ThermometerReadingParser();
        String key = ThermometerReadingParser.KEY_THERMOMETER_READING;
        // The expected arrays hold boxed Float values compared with equals, so the parsed
        // temperature must match the float literal exactly, with no tolerance.
        ThermometerReading forehead = read(parse(parser, "Tem BH", null, "046F0100FF02"), key);
        assertArrayEquals(new Object[] {MeasurementUnit.DEGREE_CELSIUS, 36.7f, ThermometerReading.TemperatureType.Forehead},
                new Object[] {forehead.getUnit(), forehead.getTemperature(), forehead.getTemperatureType()});
        ThermometerReading ear = read(parse(parser, "TEMP", null, "05DA0300FF01"), key);
        assertArrayEquals(new Object[] {MeasurementUnit.DEGREE_FAHRENHEIT, 98.6f, ThermometerReading.TemperatureType.Tympanum},
                new Object[] {ear.getUnit(), ear.getTemperature(), ear.getTemperatureType()});

        // ClinkBlood: hundredths of a degree, cut down to one decimal; an error status is not taken
        ThermometerReading clink = read(parse(parser, "ClinkBlood", null, "000000000E720000"), key);
        assertArrayEquals(new Object[] {MeasurementUnit.DEGREE_CELSIUS, 36.9f, ThermometerReading.STATUS_NORMAL},
                new Object[] {clink.getUnit(), clink.getTemperature(), clink.getStatus()});
        // The frame above with its seventh byte set to BB is refused.
        assertFalse(parser.parseData(device("ClinkBlood"), new Intent(), bytes("000000000E72BB00")));
        // a status bit is not the unit: a low reading stays in Celsius
        ThermometerReading low = read(parse(parser, "ClinkBlood", null, "000000000D4C0400"), key);
        assertArrayEquals(new Object[] {MeasurementUnit.DEGREE_CELSIUS, 34.0f, ThermometerReading.STATUS_LOW},
                new Object[] {low.getUnit(), low.getTemperature(), low.getStatus()});
        // a device that gives no name is not taken, and the parser carries on
        assertFalse(parser.parseData(device(null), new Intent(), bytes("046F0100FF02")));
    }

    @Test
    public void bloodPressureMeterFrames() {
        BloodPressureMeterReadingParser parser = new BloodPressureMeterReadingParser();
        String key = BloodPressureMeterReadingParser.EXTRA_BLOOD_PRESSURE_METER_READING;
        String pump = BloodPressureMeterReadingParser.EXTRA_BLOOD_PRESSURE_METER_PUMPING_PROGRESS;
        // A 2-byte frame yields pumping progress under the pump key; the type witness is needed
        // since getPressure() is called straight on read's result.
        assertEquals(200, this.<BloodPressureMeterPumpingProgress>read(parse(parser, "Cynerex BP", null, "20C8"), pump).getPressure());
        BloodPressureMeterReading full = read(parse(parser, "BPM", null, "1D007800500058004801000C"), key);
        // All seven fields are widened to float in one array, so a single exact comparison (delta
        // 0) covers them.
        assertArrayEquals(new float[] {1, 120, 80, 88, 72, 1, 12}, new float[] {full.getUnit(), full.getSystolic(),
                full.getDiastolic(), full.getMap(), full.getPulseRate(), full.getUserId(), full.getMeasurementStatus()}, 0f);

        // This device's result is expected with unit 0, and its MAP is not checked.
        BloodPressureMeterReading clink = read(parse(parser, "ClinkBlood", null, "0000000078504800"), key);
        assertArrayEquals(new float[] {0, 120, 80, 72},
                new float[] {clink.getUnit(), clink.getSystolic(), clink.getDiastolic(), clink.getPulseRate()}, 0f);
        assertEquals(150, this.<BloodPressureMeterPumpingProgress>read(parse(parser, "ClinkBlood", null, "AA55B7009600"), pump).getPressure());
        // The accepted progress frame with its third byte lowered by one is refused.
        assertFalse(parser.parseData(device("ClinkBlood"), new Intent(), bytes("AA55B6009600")));
    }

    @Test
    public void oximeterFrames() {
        OximeterReadingParser parser = new OximeterReadingParser();
        OximeterReading reading = read(parse(parser, "Oximeter", null, "81486219"), OximeterReadingParser.EXTRA_OXIMETER_READING);
        assertArrayEquals(new double[] {72, 98, 2.5},
                new double[] {reading.getPulseRate(), reading.getOxygenSaturationLevel(), reading.getPerfusionIndex()}, 0.001);
        OximeterPlethysmogram wave = read(parse(parser, "Oximeter", null, "8010207FC84050607030FF"),
                OximeterReadingParser.EXTRA_OXIMETER_PLETHYSMOGRAM);
        // The frame's eleven bytes give ten samples, the third being the
        // INVALID_PLETHYSMOGRAM_VALUE marker; values compare as boxed Integers.
        assertArrayEquals(new Object[] {16, 32, OximeterPlethysmogram.INVALID_PLETHYSMOGRAM_VALUE, 200, 64, 80, 96, 112, 48, 255},
                wave.getValues().toArray());
        OximeterAlertLimit limit = read(parse(parser, "Oximeter", null, "825F5A7832"), OximeterReadingParser.EXTRA_OXIMETER_ALERT_LIMIT);
        assertArrayEquals(new int[] {95, 90, 120, 50}, new int[] {limit.getOxygenSaturationUpperLimit(),
                limit.getOxygenSaturationLowerLimit(), limit.getPulseRateUpperLimit(), limit.getPulseRateLowerLimit()});
    }

    @Test
    public void glucoseMeterFrames() {
        BloodGlucoseMeterReadingParser parser = new BloodGlucoseMeterReadingParser();
        String key = BloodGlucoseMeterReadingParser.EXTRA_BLOOD_GLUCOSE_METER_READING;
        BloodGlucoseMeterReading mmol = read(parse(parser, "GLU", null, "0100380032"), key);
        assertArrayEquals(new float[] {1, 5.6f, 5.0f}, new float[] {mmol.getUnit(), mmol.getGlucose(), mmol.getCholesterol()}, 0.001f);
        assertNull(mmol.getError());
        // A device name with a suffix is still taken, and its frame is read as the HIGH error.
        BloodGlucoseMeterReading error = read(parse(parser, "GLU_01", null, "0248490000"), key);
        assertEquals(BloodGlucoseMeterReading.Error.HIGH, error.getError());
        // A 12-byte frame of another layout, expected as 300 with unit 0.
        BloodGlucoseMeterReading type2 = read(parse(parser, "Cynerex GL", null, "00".repeat(9) + "2C0100"), key);
        assertArrayEquals(new float[] {0, 300}, new float[] {type2.getUnit(), type2.getGlucose()}, 0f);
        // An unaccepted name is refused even with the frame the GLU device had taken.
        assertFalse(parser.parseData(device("Other GL"), new Intent(), bytes("0100380032")));
    }

    /** The body composition every scale frame above carries. */
    private static void assertBodyComposition(FatScaleReading r) {
        assertFalse(r.isHasFatPercentageError());
        // The seven values are compared within 0.001 in one array, basal metabolic rate included.
        assertArrayEquals(new double[] {70.0, 20.0, 3.0, 52.5, 9.0, 55.0, 1700}, new double[] {r.getBodyWeightInKg(),
                r.getFatPercentage(), r.getBoneWeightInKg(), r.getMusclePercentage(), r.getVisceraFatPercentage(),
                r.getWaterPercentage(), r.getBasalMetabolicRate()}, 0.001);
    }

    private static byte[] bytes(String hex) {
        return StringUtils.hexStringToByteArray(hex);
    }

    private static BluetoothDevice device(String name) {
        // Robolectric hands back a device for the fixed address; the shadowed name is what the
        // parsers use to accept or refuse a frame, as the null and unknown-name cases show.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        return device;
    }

    /** The frame parsed (it must be taken) into a broadcast intent, returned after a Parcel round trip. */
    private static Intent parse(IDeviceReadingParser parser, String deviceName, String characteristicUuid, String hex) {
        Intent intent = new Intent();
        intent.putExtra("CHARACTERISTIC_UUID", characteristicUuid);
        // parseData fills the intent's extras in place and returns whether it took the frame.
        assertTrue(parser.parseData(device(deviceName), intent, bytes(hex)));
        // Writing and reading back through a Parcel runs each reading's Parcelable code, so a
        // field that is not parceled comes back wrong and fails its assert.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The copied extras are unparceled on first access with this class loader, which must be
        // able to find the app's reading classes.
        copy.setExtrasClassLoader(DeviceReadingParserTest.class.getClassLoader());
        return copy;
    }

    private static boolean flag(Intent intent, String key) {
        // False when the key is absent, as when a frame sets no flag.
        return intent.getBooleanExtra(MainApplication.getAppPackageName() + key, false);
    }

    @SuppressWarnings("unchecked")
    private <T> T read(Intent intent, String key) {
        // With erasure the cast is unchecked, so a wrong T fails with ClassCastException at the
        // caller; an absent key gives null.
        return (T) intent.getParcelableExtra(MainApplication.getAppPackageName() + key);
    }
}
