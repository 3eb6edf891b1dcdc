/*
 * A plain stand-in for the blood glucose and cholesterol meter ("Cynerex GL" / "GLU" / "GLU_01"),
 * not a rebuilt device: service 0xFFF0 with the notifying measurement characteristic 0xFFF4, the
 * command characteristic 0xFFF3 (A3 + date and time + unit sets the clock and the unit, E2 asks
 * for the reading the meter holds) and the handshake characteristic 0xFFF1 (5A 0A ...). A reading
 * goes out as 5 bytes: the unit (0 = mg/dL, 1 = mmol/L in tenths) then glucose and cholesterol,
 * two bytes each; an error shown on the meter goes out as 02 and its two letters.
 */
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class GlucoseMeter extends StandInDevice {
    public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String HANDSHAKE = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String COMMAND = "0000fff3-0000-1000-8000-00805f9b34fb";
    public static final String MEASUREMENT = "0000fff4-0000-1000-8000-00805f9b34fb";

    private Date clock;
    /** 0 = mg/dL, 1 = mmol/L, as the app last set it. */
    private int unit;
    private int handshakes;
    /** The reading the meter holds, in mg/dL: glucose, cholesterol; null if none. */
    private double[] heldReading;

    public GlucoseMeter(String name) {
        super(name, "C0:FF:EE:00:04:01");
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, HANDSHAKE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(service, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        addCharacteristic(service, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** The time the app set the meter's clock to, or null. */
    public Date getClock() {
        return clock;
    }

    public boolean isUnitMmolPerL() {
        return unit == 1;
    }

    public int getHandshakeCount() {
        return handshakes;
    }

    /** A glucose reading taken on the meter before it was connected; sent when the app asks. */
    public void holdGlucoseReading(double mgPerDl) {
        heldReading = new double[]{mgPerDl, 0};
    }

    public boolean sendGlucose(double mgPerDl) {
        return send(MEASUREMENT, reading(mgPerDl, 0));
    }

    public boolean sendCholesterol(double mgPerDl) {
        return send(MEASUREMENT, reading(0, mgPerDl));
    }

    /** A strip read with neither value. */
    public boolean sendEmptyReading() {
        return send(MEASUREMENT, reading(0, 0));
    }

    /** An error the meter shows instead of a value, such as "HI" or "LO". */
    public boolean sendError(String code) {
        return send(MEASUREMENT, new byte[]{0x02, (byte) code.charAt(0), (byte) code.charAt(1), 0x00, 0x00});
    }

    @Override
    protected void onCommand(UUID characteristic, byte[] value) {
        if (characteristic.equals(UUID.fromString(HANDSHAKE)) && value.length == 10 && value[0] == 0x5A) {
            handshakes++;
        } else if (characteristic.equals(UUID.fromString(COMMAND)) && value.length == 8 && (value[0] & 0xFF) == 0xA3) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(2000 + value[1], value[2] - 1, value[3], value[4], value[5], value[6]);
            clock = calendar.getTime();
            unit = value[7];
        } else if (characteristic.equals(UUID.fromString(COMMAND)) && value.length == 1 && (value[0] & 0xFF) == 0xE2
                && heldReading != null) {
            sendLater(MEASUREMENT, reading(heldReading[0], heldReading[1]));
            heldReading = null;
        }
    }

    private byte[] reading(double glucoseMgPerDl, double cholesterolMgPerDl) {
        int glucose;
        int cholesterol;
        if (unit == 1) {
            glucose = BodyComposition.tenths(glucoseMgPerDl / 18.0);
            cholesterol = BodyComposition.tenths(cholesterolMgPerDl / 38.66);
        } else {
            glucose = (int) Math.round(glucoseMgPerDl);
            cholesterol = (int) Math.round(cholesterolMgPerDl);
        }
        return new byte[]{(byte) unit, (byte) (glucose >> 8), (byte) glucose, (byte) (cholesterol >> 8),
                (byte) cholesterol};
    }
}
