/*
 * A plain stand-in for the "ClinkBlood" blood pressure meter, not a rebuilt device: a vendor service
 * (00005970-…) with the writable command characteristic 01005970-… and the notifying measurement
 * characteristic 02005970-…. The app's start command (04 00 A0 A4) starts the measurement the test
 * prepared: 6-byte cuff pressure frames (two header bytes, B7, the pressure in two bytes) and then
 * the 8-byte reading (flags, three unused bytes, systolic, diastolic, pulse, a checksum).
 */
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

public class ClinkBloodPressureMeter extends StandInDevice {
    public static final String SERVICE = "00005970-6d75-4753-5053-676e6f6c7553";
    public static final String COMMAND = "01005970-6d75-4753-5053-676e6f6c7553";
    public static final String MEASUREMENT = "02005970-6d75-4753-5053-676e6f6c7553";

    private static final byte[] START = {0x04, 0x00, (byte) 0xA0, (byte) 0xA4};

    private int[] cuffPressures;
    private int systolic;
    private int diastolic;
    private int pulse;

    public ClinkBloodPressureMeter() {
        super("ClinkBlood", "C0:FF:EE:00:02:02");
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        addCharacteristic(service, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** The measurement the meter runs when the app starts it. */
    public void prepareMeasurement(int[] cuffPressures, int systolic, int diastolic, int pulse) {
        this.cuffPressures = cuffPressures;
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulse = pulse;
    }

    @Override
    protected void onCommand(UUID characteristic, byte[] value) {
        if (!Arrays.equals(START, value) || cuffPressures == null) {
            return;
        }
        for (int pressure : cuffPressures) {
            sendLater(MEASUREMENT, withChecksum(new byte[]{(byte) 0xFD, (byte) 0xFD, (byte) 0xB7,
                    (byte) (pressure >> 8), (byte) pressure, 0}));
        }
        sendLater(MEASUREMENT, withChecksum(new byte[]{0x00, (byte) 0xFD, (byte) 0xFC, 0x00,
                (byte) systolic, (byte) diastolic, (byte) pulse, 0}));
        cuffPressures = null;
    }

    private static byte[] withChecksum(byte[] frame) {
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }
}
