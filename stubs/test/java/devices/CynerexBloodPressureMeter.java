/*
 * A plain stand-in for the "Cynerex BP" / "BPM" / "BPM_01" blood pressure meter, not a rebuilt
 * device: service 0xFFF0 with the writable command characteristic 0xFFF3 (the app sets the meter's
 * clock with FD FD FA 09, date and time, 0D 0A) and the notifying measurement characteristic
 * 0xFFF4, which sends the cuff pressure while pumping (20, pressure) and then the reading (flags,
 * systolic, diastolic, mean arterial pressure and pulse, two bytes each, high byte first).
 */
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class CynerexBloodPressureMeter extends StandInDevice {
    public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String COMMAND = "0000fff3-0000-1000-8000-00805f9b34fb";
    public static final String MEASUREMENT = "0000fff4-0000-1000-8000-00805f9b34fb";

    private Date clock;

    public CynerexBloodPressureMeter(String name) {
        super(name, "C0:FF:EE:00:02:01");
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(service, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** The time the app set the meter's clock to, or null. */
    public Date getClock() {
        return clock;
    }

    public boolean sendCuffPressure(int mmHg) {
        return send(MEASUREMENT, new byte[]{0x20, (byte) mmHg});
    }

    /** A reading in mmHg with the pulse rate. */
    public boolean sendReading(int systolic, int diastolic, int pulse) {
        int map = (systolic + 2 * diastolic) / 3;
        return send(MEASUREMENT, new byte[]{0x04, (byte) (systolic >> 8), (byte) systolic,
                (byte) (diastolic >> 8), (byte) diastolic, (byte) (map >> 8), (byte) map,
                (byte) (pulse >> 8), (byte) pulse});
    }

    @Override
    protected void onCommand(UUID characteristic, byte[] value) {
        if (value.length == 12 && (value[0] & 0xFF) == 0xFD && (value[2] & 0xFF) == 0xFA && value[3] == 0x09) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(2000 + value[4], value[5] - 1, value[6], value[7], value[8], value[9]);
            clock = calendar.getTime();
        }
    }
}
