/*
 * A plain stand-in for the "Tem BH" / "TEMP" thermometer, not a rebuilt device: the standard Health
 * Thermometer service (0x1809) with its Temperature Measurement characteristic (0x2A1C), which
 * indicates each reading as flags, a 3-byte mantissa with an exponent of -1, and the temperature
 * type.
 */
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class HealthThermometer extends StandInDevice {
    public static final String SERVICE = "00001809-0000-1000-8000-00805f9b34fb";
    public static final String MEASUREMENT = "00002a1c-0000-1000-8000-00805f9b34fb";

    /** Temperature type "ear" of the Health Thermometer profile. */
    private static final int TYPE_EAR = 3;

    public HealthThermometer(String name) {
        super(name, "C0:FF:EE:00:01:01");
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE);
    }

    /** An ear temperature in °C, to one decimal. */
    public boolean sendTemperature(double celsius) {
        int mantissa = BodyComposition.tenths(celsius);
        // Flags: bit 0 clear = Celsius, bit 2 set = the temperature type follows.
        return send(MEASUREMENT, new byte[]{0x04, (byte) mantissa, (byte) (mantissa >> 8), (byte) (mantissa >> 16),
                (byte) 0xFF, TYPE_EAR});
    }
}
