/*
 * Decodes notifications from the blood glucose meter into a BloodGlucoseMeterReading stored in the
 * Intent under the app package name plus EXTRA_BLOOD_GLUCOSE_METER_READING. The device name
 * selects the meter family, and the payload length picks the layout. Five bytes use the
 * status/glucose/cholesterol layout, and twelve bytes use the layout with glucose at bytes 9 and
 * 10. Other names or lengths return false and leave the Intent untouched.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodGlucoseMeter;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.IDeviceReadingParser;

public class BloodGlucoseMeterReadingParser implements IDeviceReadingParser {
    private static final String TAG = BloodGlucoseMeterReadingParser.class.getSimpleName();

    public static final String EXTRA_BLOOD_GLUCOSE_METER_READING = "." + TAG + ".BloodGlucoseMeterReading";

    @Override
    public boolean parseData(BluetoothDevice device, Intent intent, byte[] data) {
        switch (device.getName()) {
            case "GLU":
            case "GLU_01":
            case "Cynerex GL":
                if (data.length == 5) {
                    return parseFromDeviceType1(device, intent, data);
                } else if (data.length == 12) {
                    return parseFromDeviceType2(device, intent, data);
                }
                break;
        }
        return false;
    }

    /**
     * Data structure:
     * [status][glucose_high][glucose_low][cholesterol_high][cholesterol_low]
     * High byte precedes Low byte
     * status: 0 = mg/dL (values not divided),
     * 1 = mmol/L (values divided by 10),
     * other = error, with the error code in bytes 1 and 2 as characters
     */
    private boolean parseFromDeviceType1(BluetoothDevice device, Intent intent, byte[] data) {
        BloodGlucoseMeterReading reading = new BloodGlucoseMeterReading();
        reading.setDeviceInfo(device);

        // An error status still counts as handled. The reading carries only the error decoded from
        // bytes 1 and 2 as two characters, and the method returns true without setting any values.
        switch (data[0]) {
            case 0:
                reading.setUnit(0);
                break;
            case 1:
                reading.setUnit(1);
                break;
            default:
                reading.setError(BloodGlucoseMeterReading.Error.fromCode(String.format("%c%c", data[1], data[2])));
                intent.putExtra(MainApplication.getAppPackageName() + EXTRA_BLOOD_GLUCOSE_METER_READING, reading);
                return true;
        }

        // Masking with 0xFF stops sign extension, so bytes 0x01 0x2C give 300. In mmol/L mode,
        // bytes 0x00 0x3C give 60 * 0.1 = 6.0.
        int glucose = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        if (reading.getUnit() == 0) {
            reading.setGlucose(glucose);
        } else {
            reading.setGlucose(glucose * 0.1f);
        }

        int cholesterol  = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
        if (reading.getUnit() == 0) {
            reading.setCholesterol(cholesterol);
        } else {
            reading.setCholesterol(cholesterol * 0.1f);
        }

        intent.putExtra(MainApplication.getAppPackageName() + EXTRA_BLOOD_GLUCOSE_METER_READING, reading);

        return true;
    }

    private boolean parseFromDeviceType2(BluetoothDevice device, Intent intent, byte[] data) {
        BloodGlucoseMeterReading reading = new BloodGlucoseMeterReading();
        reading.setDeviceInfo(device);

        // This layout has no unit byte, so values are always taken as mg/dL.
        reading.setUnit(0);

        // Glucose is stored little-endian in bytes 9 and 10
        byte glucoseHigh = data[10];
        byte glucoseLow = data[9];
        // For example, data[9] = 0x6E and data[10] = 0x00 give 0x006E = 110.
        int glucose = ((glucoseHigh & 0xFF) << 8) | (glucoseLow & 0xFF);
        if (reading.getUnit() == 0) {
            reading.setGlucose(glucose);
        } else {
            reading.setGlucose(glucose * 0.1f);
        }
        Log.i(TAG, String.format("glucoseOctet = %02X %02X = %.1f", glucoseHigh, glucoseLow, reading.getGlucose()));

        // The 12-byte layout carries no cholesterol value, so it is reported as 0.
        reading.setCholesterol(0);

        intent.putExtra(MainApplication.getAppPackageName() + EXTRA_BLOOD_GLUCOSE_METER_READING, reading);

        return true;
    }
}
