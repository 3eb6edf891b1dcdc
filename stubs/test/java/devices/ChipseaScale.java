/*
 * A plain stand-in for the "Chipsea-BLE" body composition scale, not a rebuilt device: service
 * 0xFFF0 with the notifying 0xFFF1 characteristic for its 19-byte frames and the writable 0xFFF2
 * characteristic for the app's time/user command. Once the weight has settled it sends a frame
 * without body composition and waits: the next time/user command it receives (which carries the
 * user's sex, age and height) is answered with the body composition the test gave.
 */
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class ChipseaScale extends StandInDevice {
    public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String MEASUREMENT = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String COMMAND = "0000fff2-0000-1000-8000-00805f9b34fb";

    private BodyComposition pending;
    private int syncCommands;
    private int userHeightCm;

    public ChipseaScale() {
        super("Chipsea-BLE", "C0:FF:EE:00:00:02");
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(service, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    }

    /** A frame of the weight while it still moves. */
    public boolean sendLiveWeight(double kg) {
        return send(MEASUREMENT, frame(0x00, kg, null));
    }

    /**
     * The settled weight, without body composition: the composition follows as the answer to the
     * next time/user command.
     */
    public boolean sendSettledWeight(BodyComposition composition) {
        pending = composition;
        return send(MEASUREMENT, frame(0x01, composition.weightKg, null));
    }

    /** How many time/user commands the app wrote. */
    public int getSyncCommandCount() {
        return syncCommands;
    }

    /** The height the last time/user command carried. */
    public int getUserHeightCm() {
        return userHeightCm;
    }

    @Override
    protected void onCommand(UUID characteristic, byte[] value) {
        // CA 10 0E 01, date and time, 4 reserved bytes, sex, age, height, checksum, 00 00.
        if (!characteristic.equals(UUID.fromString(COMMAND)) || value.length != 20 || (value[0] & 0xFF) != 0xCA) {
            return;
        }
        syncCommands++;
        userHeightCm = value[16] & 0xFF;
        if (pending != null) {
            sendLater(MEASUREMENT, frame(0x01, pending.weightKg, pending));
            pending = null;
        }
    }

    /** Header, lock status, weight, then fat, water, muscle, BMR, visceral fat, bone, checksum. */
    private static byte[] frame(int lock, double kg, BodyComposition c) {
        byte[] frame = new byte[19];
        frame[0] = (byte) 0xCA;
        frame[1] = 0x11;
        frame[4] = (byte) lock;
        put16(frame, 5, BodyComposition.tenths(kg));
        if (c != null) {
            put16(frame, 7, BodyComposition.tenths(c.fatPercent));
            put16(frame, 9, BodyComposition.tenths(c.waterPercent));
            put16(frame, 11, BodyComposition.tenths(c.musclePercent));
            put16(frame, 13, c.bmr);
            put16(frame, 15, BodyComposition.tenths(c.visceralFat));
            frame[17] = (byte) BodyComposition.tenths(c.boneKg);
        }
        for (int i = 1; i < 18; i++) {
            frame[18] ^= frame[i];
        }
        return frame;
    }

    static void put16(byte[] frame, int index, int value) {
        frame[index] = (byte) (value >> 8);
        frame[index + 1] = (byte) value;
    }
}
