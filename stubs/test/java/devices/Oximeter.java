/*
 * A plain stand-in for the pulse oximeter ("Medical" / "OXI" / "My Oximeter"), not a rebuilt
 * device: service CDEACB80-… with the notifying measurement characteristic CDEACB81-… and the
 * writable command characteristic CDEACB82-…. It keeps the alert limits the app sets (02, SpO2
 * high, SpO2 low, pulse high, pulse low) and confirms them with an 82 frame; a reading goes out as
 * 81, pulse rate, SpO2, perfusion index in tenths; a reading without a finger is 81 FF 7F 00.
 */
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class Oximeter extends StandInDevice {
    public static final String SERVICE = "cdeacb80-5235-4c07-8846-93a37ee6b86d";
    public static final String MEASUREMENT = "cdeacb81-5235-4c07-8846-93a37ee6b86d";
    public static final String COMMAND = "cdeacb82-5235-4c07-8846-93a37ee6b86d";

    /** SpO2 high, SpO2 low, pulse high, pulse low, as last set by the app; null before. */
    private int[] alertLimits;

    public Oximeter(String name) {
        super(name, "C0:FF:EE:00:03:01");
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(service, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    public int[] getAlertLimits() {
        return alertLimits;
    }

    public boolean sendReading(int oxygenSaturation, int pulseRate, double perfusionIndex) {
        return send(MEASUREMENT, new byte[]{(byte) 0x81, (byte) pulseRate, (byte) oxygenSaturation,
                (byte) BodyComposition.tenths(perfusionIndex)});
    }

    /** What the oximeter sends once the finger is taken out. */
    public boolean sendNoFinger() {
        return send(MEASUREMENT, new byte[]{(byte) 0x81, (byte) 0xFF, 0x7F, 0x00});
    }

    @Override
    protected void onCommand(UUID characteristic, byte[] value) {
        if (value.length == 5 && value[0] == 0x02) {
            alertLimits = new int[]{value[1] & 0xFF, value[2] & 0xFF, value[3] & 0xFF, value[4] & 0xFF};
            byte[] confirmation = value.clone();
            confirmation[0] = (byte) 0x82;
            sendLater(MEASUREMENT, confirmation);
        }
    }
}
