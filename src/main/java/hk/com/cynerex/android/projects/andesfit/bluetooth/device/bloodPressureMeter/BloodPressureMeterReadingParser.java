/*
 * Decodes raw Bluetooth notification bytes from blood pressure meters into reading or
 * pumping-progress objects and attaches them to the caller's intent as extras. parseData chooses a
 * packet format from the device's advertised name and the payload length, then hands off to a
 * private decoder. Each extra key is the app package name followed by one of the EXTRA constants,
 * so receivers must build the key the same way. The return value tells whether the packet matched
 * a known format.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodPressureMeter;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.IDeviceReadingParser;

public class BloodPressureMeterReadingParser implements IDeviceReadingParser {
    private static final String TAG = BloodPressureMeterReadingParser.class
            .getSimpleName();

    /**
     * Key suffix for a finished measurement, in the form
     * ".BloodPressureMeterReadingParser.BloodPressureMeterReading"; the app package name is
     * prepended to it when it is used.
     */
    public final static String EXTRA_BLOOD_PRESSURE_METER_READING = "." + TAG + "."
            + BloodPressureMeterReading.class.getSimpleName();
    public final static String EXTRA_BLOOD_PRESSURE_METER_PUMPING_PROGRESS = "." + TAG + "."
            + BloodPressureMeterPumpingProgress.class.getSimpleName();

    @Override
    public boolean parseData(BluetoothDevice device, Intent actionIntent, byte[] value) {
        switch(device.getName()) {
            case "Cynerex BP":
            case "BPM_01":
            case "BPM":
                // A 2-byte packet is read as pumping progress and a packet of 7 or more bytes as a
                // full reading; 3 to 6 bytes, or any name not listed here, falls through to false.
                if (value.length == 2) {
                    return parseBloodPressureMeterPumpingProgress(device, actionIntent, value);
                } else if (value.length >= 7) {
                    return parseBloodPressureMeterReading(device, actionIntent, value);
                }
                break;
            case "ClinkBlood":
                // For this name only exact lengths are accepted: 8 bytes for a reading and 6 for
                // pumping progress.
                if (value.length == 8) {
                    return parseBloodPressureMeterReadingType2(device, actionIntent, value);
                } else if (value.length == 6) {
                    return parseBloodPressureMeterPumpingProgressType2(device, actionIntent, value);
                }
                break;
        }

        return false;
    }

    private boolean parseBloodPressureMeterPumpingProgress(BluetoothDevice device, Intent actionIntent, byte[] value) {
        // Byte 0 must be the 0x20 marker; any other value leaves the intent untouched and returns
        // false.
        if (0x20 != value[0]) {
            return false;
        }

        BloodPressureMeterPumpingProgress bloodPressureMeterPumpingProgress = new BloodPressureMeterPumpingProgress();
        bloodPressureMeterPumpingProgress.setDeviceInfo(device);
        // Masking with 0xFF reads the byte as unsigned, so 0xA0 gives 160 rather than -96.
        bloodPressureMeterPumpingProgress.setPressure(value[1] & 0xFF);
        actionIntent.putExtra(
                MainApplication.getAppPackageName() + EXTRA_BLOOD_PRESSURE_METER_PUMPING_PROGRESS,
                bloodPressureMeterPumpingProgress);

        return true;
    }

    private boolean parseBloodPressureMeterReading(BluetoothDevice device, Intent actionIntent, byte[] value) {
        int index = 0;
        BloodPressureMeterReading bloodPressureMeterReading = new BloodPressureMeterReading();
        bloodPressureMeterReading.setDeviceInfo(device);

        // In the flags byte, bit 0 selects unit 1 when set and unit 0 otherwise, and bits 2, 3 and
        // 4 announce the optional pulse, user id and status fields.
        byte flags = value[index++];
        if ((flags & 0x01) == 0x01) {
            bloodPressureMeterReading.setUnit(1);
        } else {
            bloodPressureMeterReading.setUnit(0);
        }

        boolean hasPulseRateInfo = ((flags >> 2) & 0x01) > 0;
        boolean hasUserId = ((flags >> 3) & 0x01) > 0;
        boolean hasMeasurementStatus = ((flags >> 4) & 0x01) > 0;

        // Each value is a big-endian 16-bit pair with the high byte first, for example bytes 0x00
        // 0x78 give 120. Java evaluates the operands left to right, so the two index++ calls read
        // consecutive bytes in that order.
        bloodPressureMeterReading.setSystolic
                (((value[index++] & 0xff) << 8) | (value[index++] & 0xff));
        bloodPressureMeterReading.setDiastolic
                (((value[index++] & 0xff) << 8) | (value[index++] & 0xff));
        bloodPressureMeterReading.setMap
                (((value[index++] & 0xff) << 8) | (value[index++] & 0xff));

        // An optional field is read only when its flag is set and enough bytes remain. A 7-byte
        // packet, which covers indices 0 to 6, therefore yields only systolic, diastolic and map
        // even when the flags announce more.
        if (hasPulseRateInfo && value.length > index + 1) {
            bloodPressureMeterReading.setPulseRate
                    (((value[index++] & 0xff) << 8) | (value[index++] & 0xff));
        }

        if (hasUserId && value.length > index) {
            bloodPressureMeterReading.setUserId(value[index++] & 0xff);
        }

        if (hasMeasurementStatus && value.length > index + 1) {
            bloodPressureMeterReading.setMeasurementStatus
                    (((value[index++] & 0xff) << 8) | (value[index++] & 0xff));
        }

        actionIntent.putExtra(
                MainApplication.getAppPackageName() + EXTRA_BLOOD_PRESSURE_METER_READING,
                bloodPressureMeterReading);

        return true;
    }

    private boolean parseBloodPressureMeterReadingType2(BluetoothDevice device, Intent actionIntent, byte[] value) {
        int index = 0;
        BloodPressureMeterReading bloodPressureMeterReading = new BloodPressureMeterReading();
        bloodPressureMeterReading.setDeviceInfo(device);

        // The unit comes from bit 0 just as in the first format; this format has no optional-field
        // flags.
        byte flags = value[index++];
        if ((flags & 0x01) == 0x01) {
            bloodPressureMeterReading.setUnit(1);
        } else {
            bloodPressureMeterReading.setUnit(0);
        }

        // This moves index from 1 to 4. Bytes 4, 5 and 6 are then single unsigned bytes for
        // systolic, diastolic and pulse, and byte 7 is not read.
        index += 3; // skip bytes 1 to 3

        bloodPressureMeterReading.setSystolic(value[index++] & 0xFF);
        bloodPressureMeterReading.setDiastolic(value[index++] & 0xFF);
        bloodPressureMeterReading.setPulseRate(value[index++] & 0xFF);

        actionIntent.putExtra(
                MainApplication.getAppPackageName() + EXTRA_BLOOD_PRESSURE_METER_READING,
                bloodPressureMeterReading);

        return true;
    }

    private boolean parseBloodPressureMeterPumpingProgressType2(BluetoothDevice device, Intent actionIntent, byte[] value) {
        int index = 0;
        BloodPressureMeterReading bloodPressureMeterReading = new BloodPressureMeterReading();
        bloodPressureMeterReading.setDeviceInfo(device);

        index += 2; // skip header bytes

        // The cast is required because the literal 0xB7 is the int 183, while the stored byte
        // reads as -73; without the cast this check would never match.
        if ((byte) 0xB7 != value[index++]) {
            return false;
        }

        BloodPressureMeterPumpingProgress bloodPressureMeterPumpingProgress = new BloodPressureMeterPumpingProgress();
        // Bytes 3 and 4 form a big-endian pressure, for example 0x00 0x96 gives 150; byte 5 is not
        // read.
        bloodPressureMeterPumpingProgress.setPressure
                (((value[index++] & 0xFF)<< 8) | (value[index++] & 0xFF));
        actionIntent.putExtra(
                MainApplication.getAppPackageName() + EXTRA_BLOOD_PRESSURE_METER_PUMPING_PROGRESS,
                bloodPressureMeterPumpingProgress);

        return true;
    }
}
