/*
 * Fallback parser that accepts any byte payload and turns it into spaced hex text inside a
 * GenericDeviceReading. It stores the reading in the Intent under the app package name plus
 * KEY_GENERIC_DEVICE_READING, ignores the device, and always reports success.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import hk.com.cynerex.android.projects.andesfit.MainApplication;

public class GenericDeviceReadingParser implements IDeviceReadingParser {
    private static final String TAG = GenericDeviceReadingParser.class.getSimpleName();
    public static final String KEY_GENERIC_DEVICE_READING = "." + TAG + ".GenericDeviceReading";

    public static String getDataHex(byte[] data) {
        StringBuilder stringBuilder = new StringBuilder(data.length);

        for (byte by : data) {
            // Each byte becomes two uppercase hex digits and a space, negative bytes included, so
            // {0x0A, (byte)0xFF} gives "0A FF " with a trailing space.
            stringBuilder.append(String.format("%02X ", by));
        }

        return stringBuilder.toString();
    }

    private static GenericDeviceReading makeGenericDeviceReading(byte[] data) {
        GenericDeviceReading reading = new GenericDeviceReading();
        reading.setDataHex(getDataHex(data));

        return reading;
    }

    @Override
    public boolean parseData(BluetoothDevice device, Intent intent, byte[] data) {
        GenericDeviceReading reading = makeGenericDeviceReading(data);
        intent.putExtra(MainApplication.getAppPackageName() + KEY_GENERIC_DEVICE_READING, reading);
        return true;
    }
}
