/*
 * A plain stand-in for the "SDIC" body composition scale, not a rebuilt device: service 0xFFF0 with
 * 0xFFF1 (results, notifying; the app acknowledges a result by writing to it), 0xFFF2 (commands,
 * written without response; each is acknowledged with a notification on it) and 0xFFF3 (the live
 * weight, notifying). It answers the SyncTime, SetUserInfo and GetResult commands, and once a
 * result was asked for and the weight has settled it sends the body composition the test gave as a
 * 20-byte and a 19-byte result frame.
 */
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SdicScale extends StandInDevice {
    public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String RESULT = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String COMMAND = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String LIVE_WEIGHT = "0000fff3-0000-1000-8000-00805f9b34fb";

    public static final int SYNC_TIME = 0x84;
    public static final int SET_USER_INFO = 0x81;
    public static final int GET_RESULT = 0x82;

    private final List<Integer> commandCodes = new ArrayList<>();
    private boolean resultRequested;
    private int userHeightCm;
    private int readAcknowledgements;

    public SdicScale() {
        super("SDIC", "C0:FF:EE:00:00:03");
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, RESULT, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(service, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(service, LIVE_WEIGHT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    public boolean sendLiveWeight(double kg) {
        return send(LIVE_WEIGHT, weightFrame(kg, 0x00));
    }

    /**
     * The settled weight (flag 0x07); if a result was asked for, the body composition follows in
     * its two result frames.
     */
    public boolean sendSettledWeight(BodyComposition c) {
        boolean sent = send(LIVE_WEIGHT, weightFrame(c.weightKg, 0x07));
        if (sent && resultRequested) {
            byte[] result = new byte[35];
            ChipseaScale.put16(result, 11, BodyComposition.tenths(c.weightKg));
            ChipseaScale.put16(result, 17, BodyComposition.tenths(c.fatPercent));
            result[22] = (byte) BodyComposition.tenths(c.visceralFat);
            ChipseaScale.put16(result, 23, BodyComposition.tenths(c.musclePercent));
            ChipseaScale.put16(result, 25, c.bmr);
            ChipseaScale.put16(result, 27, BodyComposition.tenths(c.boneKg));
            ChipseaScale.put16(result, 29, BodyComposition.tenths(c.waterPercent));
            byte[] first = new byte[20];
            byte[] second = new byte[19];
            first[0] = second[0] = 0x41;
            first[1] = 0x01;
            second[1] = 0x02;
            System.arraycopy(result, 0, first, 2, 18);
            System.arraycopy(result, 18, second, 2, 17);
            sendLater(RESULT, first);
            sendLater(RESULT, second);
        }
        return sent;
    }

    /** The command codes the app wrote to 0xFFF2, in order. */
    public List<Integer> getCommandCodes() {
        return commandCodes;
    }

    /** The height the SetUserInfo command carried. */
    public int getUserHeightCm() {
        return userHeightCm;
    }

    /** How many results the app acknowledged on 0xFFF1. */
    public int getReadAcknowledgements() {
        return readAcknowledgements;
    }

    @Override
    protected void onCommand(UUID characteristic, byte[] value) {
        if (characteristic.equals(UUID.fromString(RESULT)) && value.length == 1 && value[0] == 0x01) {
            readAcknowledgements++;
            return;
        }
        if (!characteristic.equals(UUID.fromString(COMMAND)) || value.length < 3) {
            return;
        }
        int code = value[2] & 0xFF;
        commandCodes.add(code);
        if (code == SET_USER_INFO && value.length >= 9) {
            userHeightCm = ((value[7] & 0xFF) << 8) | (value[8] & 0xFF);
        } else if (code == GET_RESULT) {
            resultRequested = true;
        }
        sendLater(COMMAND, new byte[]{value[0], value[1], value[2], 0x00});
    }

    /** Weight in 0.1 kg as 4 bytes, the settle flag, the unit (0 = kg), a reserved byte. */
    private static byte[] weightFrame(double kg, int flag) {
        int weight = BodyComposition.tenths(kg);
        return new byte[]{(byte) (weight >> 24), (byte) (weight >> 16), (byte) (weight >> 8), (byte) weight,
                (byte) flag, 0x00, 0x00};
    }
}
