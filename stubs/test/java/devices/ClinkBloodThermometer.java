/*
 * A plain stand-in for the "ClinkBlood" thermometer, not a rebuilt device: vendor service 0xFC00
 * with the notifying characteristic 0xFCA1, sending 8-byte frames with the temperature in
 * hundredths of a degree Celsius and the display unit (0 = Celsius, otherwise Fahrenheit).
 */
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class ClinkBloodThermometer extends StandInDevice {
    public static final String SERVICE = "0000fc00-0000-1000-8000-00805f9b34fb";
    public static final String MEASUREMENT = "0000fca1-0000-1000-8000-00805f9b34fb";

    public ClinkBloodThermometer() {
        super("ClinkBlood", "C0:FF:EE:00:01:02");
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** A reading in °C, shown by the thermometer in Fahrenheit when asked. */
    public boolean sendTemperature(double celsius, boolean showsFahrenheit) {
        int hundredths = (int) Math.round(celsius * 100);
        byte[] frame = {(byte) 0xFE, (byte) 0xFD, 0x1A, 0x00, (byte) (hundredths >> 8), (byte) hundredths,
                (byte) (showsFahrenheit ? 0x01 : 0x00), 0x00};
        for (int i = 0; i < 7; i++) {
            frame[7] += frame[i];
        }
        return send(MEASUREMENT, frame);
    }
}
