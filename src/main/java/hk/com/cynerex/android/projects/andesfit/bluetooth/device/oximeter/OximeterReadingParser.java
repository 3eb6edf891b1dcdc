/*
 * Decodes oximeter notifications by their first byte. 0x80 carries plethysmogram samples, 0x81 a
 * pulse, SpO2 and perfusion reading, and 0x82 the device's alert limits, and each is decoded only
 * when the packet length matches exactly. Each decoded object is put on the intent under the app
 * package name followed by the matching EXTRA key. parseData returns true for every packet, even
 * one that was ignored, so callers have to check the intent extras to see what was decoded.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.oximeter;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.IDeviceReadingParser;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.oximeter.response.OximeterAlertLimit;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.oximeter.response.OximeterPlethysmogram;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.oximeter.response.OximeterReading;

public class OximeterReadingParser implements IDeviceReadingParser {
    private static final String TAG = OximeterReadingParser.class
            .getSimpleName();

    public final static String EXTRA_OXIMETER_PLETHYSMOGRAM = "." + TAG + "."
            + OximeterPlethysmogram.class.getSimpleName();
    public final static String EXTRA_OXIMETER_READING = "." + TAG + "." + "EXTRA_OXIMETER_READING";
    public final static String EXTRA_OXIMETER_ALERT_LIMIT = "." + TAG + "." + "EXTRA_OXIMETER_ALERT_LIMIT";

    public OximeterReadingParser() {

    }

    @Override
    public boolean parseData(BluetoothDevice device, Intent actionIntent, byte[] value) {
        // The packet must hold at least one byte, because value[0] is read before any length
        // check.
        switch (value[0]) {
            case (byte) 0x80:
                if (value.length == 11) {
                    parsePlethysmogram(device, actionIntent, value);
                }
                break;
            case (byte) 0x81:
                if (value.length == 4) {
                    parseReading(device, actionIntent, value);
                }
                break;
            case (byte) 0x82:
                if (value.length == 5) {
                    parseAlertLimit(device, actionIntent, value);
                }
                break;
        }

        return true;
    }

    private void parsePlethysmogram(BluetoothDevice device, Intent actionIntent, byte[] value) {

        OximeterPlethysmogram plethysmogram = new OximeterPlethysmogram();
        plethysmogram.setDeviceInfo(device);

        // An 11-byte packet yields ten samples, taken from bytes 1 to 10 in order.
        for(int index = 1; index < value.length; index++) {
            // 0x7f marks an invalid point and is stored as -1, which keeps it apart from real
            // samples in the range 0 to 255.
            if (0x7f == value[index]) {
                // Pulse wave not valid
                plethysmogram.addValues(-1);
            } else {
                plethysmogram.addValues(value[index] & 0xFF);
            }
        }

        actionIntent.putExtra(
                MainApplication.getAppPackageName() + EXTRA_OXIMETER_PLETHYSMOGRAM,
                plethysmogram);
    }

    private void parseReading(BluetoothDevice device, Intent actionIntent, byte[] value) {

        OximeterReading oximeterReading = new OximeterReading();
        oximeterReading.setDeviceInfo(device);
        // The pulse rate is byte 1 and SpO2 is byte 2, both read as unsigned values.
        oximeterReading.setPulseRate(value[1] & 0xFF);
        oximeterReading.setOxygenSaturationLevel
                (value[2] == (byte) 0x7f? (byte) 0x7f: value[2] & 0xFF);
        // The perfusion index is sent in tenths, so a byte of 25 gives 2.5.
        if (value[3] == 0x00) {
            oximeterReading.setPerfusionIndex(0.0);
        } else {
            oximeterReading.setPerfusionIndex((value[3] & 0xFF) * 0.1);
        }

        actionIntent.putExtra(
                MainApplication.getAppPackageName() + EXTRA_OXIMETER_READING,
                oximeterReading);
    }

    private void parseAlertLimit(BluetoothDevice device, Intent actionIntent, byte[] value) {
        OximeterAlertLimit oximeterAlertLimit = new OximeterAlertLimit();
        oximeterAlertLimit.setDeviceInfo(device);
        // The four limits come back in the same order in which setAlertLimit sends them: SpO2
        // upper, SpO2 lower, pulse upper, pulse lower.
        oximeterAlertLimit.setOxygenSaturationUpperLimit(value[1] & 0xFF);
        oximeterAlertLimit.setOxygenSaturationLowerLimit(value[2] & 0xFF);
        oximeterAlertLimit.setPulseRateUpperLimit(value[3] & 0xFF);
        oximeterAlertLimit.setPulseRateLowerLimit(value[4] & 0xFF);

        actionIntent.putExtra(
                MainApplication.getAppPackageName() + EXTRA_OXIMETER_ALERT_LIMIT,
                oximeterAlertLimit);
    }
}
