/*
 * Decodes thermometer notification bytes into a ThermometerReading and attaches it to the
 * broadcast Intent. The extra's key is the app package name followed by KEY_THERMOMETER_READING.
 * parseData picks a decoder by the device's Bluetooth name. A device named "ClinkBlood" sending
 * 8-byte packets gets a fixed-point decoder. Any other name sending at least 5 bytes gets the
 * flag/mantissa/exponent layout described in the class comment. A decoder returns true only when
 * it has put a reading into the Intent, and false means no extra was added.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.thermometer;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.GenericDeviceReadingParser;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.IDeviceReadingParser;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.TemperatureStandard;

/**
 * 溫度計測量資料解析器
 * <p>
 * 一般格式 (parseFromDeviceType1):
 *      byte 0          Flags: bit 0 - Fahrenheit, bit 2 - Temperature Type present
 *      byte 1 - 3      FLOAT_Mantissa (3 bytes, little-endian)
 *      byte 4          FLOAT_Exponent (1 byte)
 *      byte 5          Temperature Type
 */
public class ThermometerReadingParser implements IDeviceReadingParser {
    private static final String TAG = ThermometerReadingParser.class.getSimpleName();
    /**
     * Only a suffix: the full extra key is MainApplication.getAppPackageName() plus this string,
     * so readers must build the same concatenation.
     */
    public static final String KEY_THERMOMETER_READING = "." + ThermometerReadingParser.class.getSimpleName() + ".ThermometerReading";

    @Override
    public boolean parseData(BluetoothDevice device, Intent broadcast, byte[] data) {
        Log.i(TAG, "Incoming data = " + GenericDeviceReadingParser.getDataHex(data));

        // Devices are told apart only by their Bluetooth name; a null name returns false without
        // parsing.
        String deviceName = device.getName();
        if (deviceName == null) {
            return false;
        }
        // A "ClinkBlood" packet of any length other than 8 returns false; it is not tried against
        // the generic layout.
        switch (deviceName) {
            case "ClinkBlood":
                if (data.length == 8) {
                    return parseFromDeviceType2(device, broadcast, data);
                }
                break;
            default:
                // Five bytes cover the flags, the 3-byte mantissa and the exponent. The optional
                // type byte is checked separately.
                if (data.length >= 5) {
                    return parseFromDeviceType1(device, broadcast, data);
                }
                break;
        }

        return false;
    }

    /**
     * Reads an 8-byte packet. Bytes 4–5 are a big-endian temperature in hundredths of a degree
     * Celsius. Byte 6 carries status codes in bits 2–4 (mask 0x1C) plus unit bits. On success, the
     * reading always has type Tympanum.
     */
    private boolean parseFromDeviceType2(BluetoothDevice device, Intent broadcast, byte[] data) {
        ThermometerReading thermometerReading = new ThermometerReading();
        thermometerReading.setDeviceInfo(device);
        thermometerReading.setTemperatureType(ThermometerReading.TemperatureType.Tympanum);

        // 4
        // 5 - 體溫值
        // 6 - 狀態位元; 單位: 0 為 celsius, 其他為 fahrenheit

        byte status = data[6];
        // Only codes 0x00, 0x04 and 0x08 change the status. The ambient, EEPROM and sensor codes
        // are only logged, so status stays at its STATUS_NORMAL default and parsing continues.
        switch (status & 0x1C) {
            case 0x00:
                Log.d(TAG, "temperature_status: Normal");
                thermometerReading.setStatus(ThermometerReading.STATUS_NORMAL);
                break;
            case 0x04:
                Log.d(TAG, "temperature_status: Low");
                thermometerReading.setStatus(ThermometerReading.STATUS_LOW);
                break;
            case 0x08:
                Log.d(TAG, "temperture_status: High");
                thermometerReading.setStatus(ThermometerReading.STATUS_HIGH);
                break;
            case 0x0C:
                Log.d(TAG, "temperture_status: Ambient Low");
                break;
            case 0x10:
                Log.d(TAG, "temperture_status: Ambient High");
                break;
            case 0x14:
                Log.d(TAG, "temperture_status: EEPROM");
                break;
            case 0x18:
                Log.d(TAG, "temperture_status: Sensor Error");
                break;
        }

        // This check runs after the switch, so a status byte of 0xBB is logged first (0xBB & 0x1C
        // = 0x18, the "Sensor Error" branch) and then aborts with no extra added. The cast is
        // needed because Java bytes are signed.
        if (status == (byte) 0xBB) {
            return false;
        }

        // Example: bytes 4–5 of 0x0E 0x74 give 0x0E74 = 3700, which becomes 37.00.
        int temperatureRaw = (0xff & data[4]) << 8 | (data[5] & 0xff);
        Log.i(TAG, "temperatureRaw = " + temperatureRaw);
        float temperature = (float) (temperatureRaw / 100.0f);
        // Any nonzero bit of byte 6 outside the status bits selects Fahrenheit, and the Celsius
        // value is then converted.
        if ((data[6] & ~0x1C) == 0) {
            Log.i(TAG, "parseFromDeviceType2: DEGREE_CELSIUS");
            thermometerReading.setUnit(MeasurementUnit.DEGREE_CELSIUS);
        } else {
            Log.i(TAG, "parseFromDeviceType2: DEGREE_FAHRENHEIT");
            thermometerReading.setUnit(MeasurementUnit.DEGREE_FAHRENHEIT);
            temperature = TemperatureStandard.celsiusToFahrenheit(temperature);
        }
        // Truncates toward lower values at one decimal place. For example, 36.57 gives
        // floor(365.7) = 365, then 36.5.
        float mantissa = (float) (Math.floor(10 * temperature) / 10);
        Log.i(TAG, "mantissa = " + mantissa);
        thermometerReading.setTemperature(mantissa);

        // getUnit is non-null here because both branches above set a unit.
        Log.i(TAG, "Parsed ThermometerReading = " + thermometerReading.getTemperature() + " " + thermometerReading.getUnit().toString());
        broadcast.putExtra(MainApplication.getAppPackageName() + KEY_THERMOMETER_READING, thermometerReading);
        return true;
    }

    /**
     * Reads the general layout from the class comment. It always returns true, because parseData
     * has already ensured at least 5 bytes.
     */
    private boolean parseFromDeviceType1(BluetoothDevice device, Intent broadcast, byte[] data) {
        ThermometerReading thermometerReading = new ThermometerReading();
        thermometerReading.setDeviceInfo(device);

        // Flags
        byte flag = data[0];

        // Temperature Unit
        byte unitFlag = (byte) 0x01;
        // Flag bit 0 set means Fahrenheit; clear means Celsius. The value itself is never
        // converted.
        if (unitFlag == (flag & unitFlag)) {
            thermometerReading.setUnit(MeasurementUnit.DEGREE_FAHRENHEIT);
        } else {
            thermometerReading.setUnit(MeasurementUnit.DEGREE_CELSIUS);
        }
        // The type byte is read only when flag bit 2 is set and a sixth byte exists. A value of 2
        // means Forehead and any other value means Tympanum. Otherwise the type stays null.
        if ((flag & (byte) 0x04) > 0x00) {
            if (data.length >= 6) {
                if (data[5] != 2) { //類型
                    thermometerReading.setTemperatureType(ThermometerReading.TemperatureType.Tympanum);
                } else {
                    thermometerReading.setTemperatureType(ThermometerReading.TemperatureType.Forehead);
                }
            }
        }

        // Little-Endian, read from right to left
        byte exponent = data[4];
        int mantissaHighBit = (0xff & data[3]) << 16;
        int mantissaMidBit = (0xff & data[2]) << 8;
        int mantissaLowBit = (0xff & data[1]);
        // Assembled as an unsigned 24-bit value (0 to 16777215). Example: bytes 1–3 of 0x72 0x01
        // 0x00 give 0x000172 = 370.
        int mantissa = mantissaHighBit | mantissaMidBit | mantissaLowBit;

        // Continuing the example, exponent -1 gives 10^-1 × 370 = 37.0.
        float temperature = (float) Math.pow(10f, (double) exponent) * mantissa;
        thermometerReading.setTemperature(temperature);

        broadcast.putExtra(MainApplication.getAppPackageName() + KEY_THERMOMETER_READING, thermometerReading);
        return true;
    }
}
